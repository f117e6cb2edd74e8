package ru.zenvaro.megashare.models.global;

import java.util.ArrayList;

public class SyncDirModel {
	//0 = file
	//1 = dir
	public String isDir = "1";

	public String dir_id = "0";
	public String dirname = "";
	public String dirnameWithPath = "";
	public String md5HashOfDir = "";
	//id родительской папки
	public String parentDir_id = "0";
	public String parentDirName = "none";
	public String parentDirFullname = "none";
	//id первой директории хранящейся в базе, если parentDir_id = 0, то это папка верхнего уровня
	//если parentDir_id != 0, то тогда тут будет хранится id самой главной папки в иерархии папок
	public String firstParentDir_id = "0";
	//размер в байтах
	public String dirSize_bytes = "0";
	/**
	 * Sizes are kept three times as strings. Nothing here keeps Mb and Gb in step with bytes.
	 */
	public String dirSize_Mb = "0";
	public String dirSize_Gb = "0";
	
	//public owned by this device (1 = true, 0 = false)
	public String isPublic = "1";
	
	//с каждой синхронизацией будет меняться (new, old, removed)
	public String syncType = "";
	
	/**
	 * Holds both SyncDirModel and SyncFileModel, so it is typed Object and needs instanceof
	 * checks.
	 */
	public ArrayList<Object> childs = new ArrayList<Object>();
	
	public void addNewChildDir(SyncDirModel dir){
		childs.add(dir);
	}
	
	public void addNewChildFile(SyncFileModel file){
		childs.add(file);
	}
	
	//рекурсивно ищем в дереве папку с путём, указанным в targetParentDirFullname
	//когда находим то добавляем новую папку в childs
	public void addNewChildDirToParent(SyncDirModel newDir, ArrayList<Object> searchChilds, String targetParentDirFullname){
		
		for(Object thisChild : searchChilds){
			if(thisChild instanceof SyncDirModel){
				
				if(((SyncDirModel)thisChild).dirnameWithPath.equals(targetParentDirFullname)){
					((SyncDirModel)thisChild).childs.add(newDir);
					// The break ends only this level's loop.
					break;
				}else{
					addNewChildDirToParent(newDir, ((SyncDirModel)thisChild).childs, targetParentDirFullname);
				}
				
			}
		}
	}
	
	//рекурсивно ищем в дереве папку с путём, указанным в targetParentDirFullname
	//когда находим то добавляем новый файл в childs
	public void addNewChildFileToParent(SyncFileModel newFile, ArrayList<Object> searchChilds, String targetParentDirFullname){
		
		for(Object thisChild : searchChilds){
			if(thisChild instanceof SyncDirModel){
				
				if(((SyncDirModel)thisChild).dirnameWithPath.equals(targetParentDirFullname)){
					((SyncDirModel)thisChild).childs.add(newFile);
					break;
				}else{
					addNewChildFileToParent(newFile, ((SyncDirModel)thisChild).childs, targetParentDirFullname);
				}
				
			}
		}
	}
}
