/*
 * Holds a command name, a device ID, full models of files and directories to sync, and simple
 * models of files and directories to remove.
 */
package ru.zenvaro.megashare.models.output;

import java.util.ArrayList;

import ru.zenvaro.megashare.models.global.SimpleSyncDirModel;
import ru.zenvaro.megashare.models.global.SimpleSyncFileModel;
import ru.zenvaro.megashare.models.global.SyncDirModel;
import ru.zenvaro.megashare.models.global.SyncFileModel;

public class SyncSharedData {
    public String command;
    public String dbDevice_id;
    public ArrayList<SyncFileModel> filesForSync;
    public ArrayList<SyncDirModel> dirsForSync;
    public ArrayList<SimpleSyncFileModel> filesForRemove;
    public ArrayList<SimpleSyncDirModel> dirsForRemove;
}
