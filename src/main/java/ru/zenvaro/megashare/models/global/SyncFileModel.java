package ru.zenvaro.megashare.models.global;

public class SyncFileModel {
	//0 = file
	//1 = dir
	public String isDir = "0";
	//song.wav
	public String filename = "";
	//dir\\dir2\\song.wav
	public String filenameWithPath = "";
	public String md5HashOfFile = "";
	//id родительской папки
	public String parentDir_id = "0";
	public String parentDirName = "none";
	public String parentDirFullname = "none";
	//id первой директории хранящейся в базе, если parentDir_id = 0, то это папка верхнего уровня
	//если parentDir_id != 0, то тогда тут будет хранится id самой главной папки в иерархии папок
	public String firstParentDir_id = "0";
	//размер в байтах
	public String fileSize_bytes = "0";
	/**
	 * Sizes are three independent strings. Nothing here derives Mb or Gb from bytes.
	 */
	public String fileSize_Mb = "0";
	public String fileSize_Gb = "0";
	
	/**
	 * A string here, while DownloadInfo and FoundedFile hold the block count as int. Convert when
	 * copying.
	 */
	public String blocksCount = "0";
	
	
	//public owned by this device (1 = true, 0 = false)
	public String isPublic = "1";
	
	//с каждой синхронизацией будет меняться (new, old, removed)
	public String syncType = "";
	
}
