package ru.zenvaro.megashare.models.global;

//модель для получения из базы только id и пути к файлам и директориям
public class SimpleSyncFileModel {
	/**
	 * The file counterpart of SimpleSyncDirModel, so isDir defaults to "0" here.
	 */
	public String isDir = "0";
	public String file_id = "0";
	public String filenameWithPath = "";
	public String parentDir_id = "0";
	
}
