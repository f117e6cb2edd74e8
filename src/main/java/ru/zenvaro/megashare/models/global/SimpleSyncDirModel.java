/*
 * Builds a tree of shared directories and files from the database: addChilds asks the database
 * helper for the children of a directory id, appends them to that directory's childs list, and
 * recurses into each subdirectory until no more children come back.
 */
package ru.zenvaro.megashare.models.global;

import android.support.annotation.Nullable;

import java.util.ArrayList;

import ru.zenvaro.megashare.ThisApp;

//модель для получения из базы только id и пути к файлам и директориям
public class SimpleSyncDirModel {
	public String isDir = "0";
	public String dir_id = "0";
	public String dirnameWithPath = "";
	public String parentDir_id = "0";
	/**
	 * Holds both SimpleSyncDirModel and SimpleSyncFileModel entries, so readers must test each
	 * element with instanceof.
	 */
	public ArrayList<Object> childs = new ArrayList<Object>();
	
	public void addNewChildDir(SimpleSyncDirModel childDir){
		childs.add(childDir);
	}
	
	public void addNewChildFile(SimpleSyncFileModel childFile){
		childs.add(childFile);
	}
	
	public void addChilds(@Nullable SimpleSyncDirModel targetObject){
		
		// With null, this object's own list is filled; each recursive call passes a found
		// subdirectory, so that subdirectory's children go into its list rather than into this
		// one.
		if(targetObject == null){
			
			ArrayList<Object> foundedChilds = ThisApp.getDBhelper().getSharedSimpleObjects(this.dir_id);
			
			//добавляю потомков директории
			for(Object thisChild : foundedChilds){
				if(thisChild instanceof SimpleSyncDirModel){
					addNewChildDir((SimpleSyncDirModel)thisChild);
					ThisApp.getLogHelper().logInfo("SimpleSyncDirModel", "Ищу потомков директории c ID = " + ((SimpleSyncDirModel)thisChild).dir_id);
					addChilds((SimpleSyncDirModel)thisChild);
				}else{
					// Elements of any other type returned by the helper are skipped.
					if(thisChild instanceof SimpleSyncFileModel){
						addNewChildFile((SimpleSyncFileModel)thisChild);
					}
				}
			}
			
		}else{
			ArrayList<Object> foundedChilds = ThisApp.getDBhelper().getSharedSimpleObjects(targetObject.dir_id);
			
			//добавляю потомков директории
			for(Object thisChild : foundedChilds){
				if(thisChild instanceof SimpleSyncDirModel){
					targetObject.addNewChildDir((SimpleSyncDirModel)thisChild);
					ThisApp.getLogHelper().logInfo("SimpleSyncDirModel", "Ищу потомков директории c ID = " + ((SimpleSyncDirModel)thisChild).dir_id);
					addChilds((SimpleSyncDirModel)thisChild);
				}else{
					if(thisChild instanceof SimpleSyncFileModel){
						targetObject.addNewChildFile((SimpleSyncFileModel)thisChild);
					}
				}
			}
		}
		
	}
	
}
