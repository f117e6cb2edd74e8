/*
 * Builds sync descriptions of the files and folders a user shares, records new ones in the local
 * database, and sends them with removals to the server as one JSON "syncSharedData" message. A
 * user share runs shareFilesByUser, then updateSharedDataWithNewFiles, then analizeShareingObject
 * per item, then synchronizeSharedDataByUser, then syncWithServer. The automatic path runs from
 * the timer through synchronizeSharedData, which rebuilds the shared tree from the database,
 * queues vanished objects for removal, walks each root directory again and calls syncWithServer.
 * Both paths fill the same four lists and two counters, which syncWithServer serialises, and they
 * share the syncRuning flag that a request sets and a response or the break timer clears. Server
 * ids come back in the response and are written into the database rows created during the walk.
 */
package ru.zenvaro.megashare.managers;

import android.support.annotation.Nullable;
import android.widget.Toast;

import com.arasthel.asyncjob.AsyncJob;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import ru.zenvaro.megashare.R;
import ru.zenvaro.megashare.ThisApp;
import ru.zenvaro.megashare.models.global.SimpleSyncDirModel;
import ru.zenvaro.megashare.models.global.SimpleSyncFileModel;
import ru.zenvaro.megashare.models.global.SyncDirModel;
import ru.zenvaro.megashare.models.global.SyncFileModel;
import ru.zenvaro.megashare.models.input.ObjectsIds;
import ru.zenvaro.megashare.models.output.SyncSharedData;

/**
 * Keeps per-instance run state; only the auto sync timer is static, so creating a new instance
 * cancels the schedule of the previous one.
 */
public class ShareManager {

    /**
     * Set true by syncWithServer when a request goes out and set false by the response or by the
     * break timer after 120000 ms.
     */
    private Boolean syncRuning = false;
    /**
     * Static, so one schedule exists no matter how many instances are created; startAutoSyncTimer
     * cancels the previous one before starting its own.
     */
    private static Timer autoSyncTimer;
    /**
     * Pending task that clears syncRuning if no response arrives; replaced on each send and
     * cancelled by the response.
     */
    private Timer breakSyncFlagTimer;

    /**
     * totalFilesCount is computed by the file manager from the list being synced, while
     * readyFilesCount grows by one for each file or directory model built; both go to
     * onProgressChanged.
     */
    int totalFilesCount = 0;
    int readyFilesCount = 0;

    /**
     * These four lists are the payload of syncWithServer; each run gives the two sync lists new
     * instances, and only synchronizeSharedData gives the two removal lists new ones.
     */
    private ArrayList<SyncFileModel> arrayOfFilesForSync = new ArrayList<>();
    private ArrayList<SyncDirModel> arrayOfDirsForSync = new ArrayList<>();
    private ArrayList<SimpleSyncFileModel> arrayOfFilesForRemove = new ArrayList<>();
    private ArrayList<SimpleSyncDirModel> arrayOfDirsForRemove = new ArrayList<>();

    private ShareUpdatingWithFilesListener shareUpdatingWithFilesListener;

    /**
     * Progress is reported with "Sharing" once per processed object and with "SendingSharedInfo"
     * just before sending; onUpdated follows an "OK" response, and onError follows a busy flag, a
     * missing connection or any other status.
     */
    public interface ShareUpdatingWithFilesListener {
        void onUpdated();

        void onError(String errorText, List<File> selectedFiles);

        void onProgressChanged(int totalFiles, int readyFiles, String progressFor);
    }

    /**
     * The downloads directory is created in the background only for a logged-in user, while the
     * auto sync schedule is started in every case.
     */
    public ShareManager() {
        if (ThisApp.getGlobals().userIsLogged) {
            AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                @Override
                public void doOnBackground() {
                    ThisApp.getFileManager().createDownloadsDirOnSDCard();
                }
            });
        }

        startAutoSyncTimer();
    }

    /**
     * The notification icon goes to 3 before any work, and the listener below sets it back to 1 on
     * success or error; the walk hashes every file, so it runs off the calling thread.
     */
    public void shareFilesByUser(final List<File> list) {
        ThisApp.getConnectionServiceInstance().setNotifiIcon(3);
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                // This listener only logs and updates the icon; it holds no removal step because a
                // user share builds no removal list.
                updateSharedDataWithNewFiles(list, new ShareUpdatingWithFilesListener() {
                    @Override
                    public void onUpdated() {
                        ThisApp.getLogHelper().logInfo("ShareManager", "Синхронизация успешно завершена!");
                        ThisApp.getConnectionServiceInstance().setNotifiIcon(1);
                    }

                    @Override
                    public void onError(String errorText, List<File> selectedFiles) {
                        ThisApp.getLogHelper().logInfo("ShareManager", "Ошибка синхронизации! Error: " + errorText);
                        ThisApp.getConnectionServiceInstance().setNotifiIcon(1);
                    }

                    @Override
                    public void onProgressChanged(int totalFiles, int readyFilesCount, String progressFor) {
                        ThisApp.getLogHelper().logInfo("ShareManager", "Синхронизация. Обработано файлов: " + Integer.toString(readyFilesCount) + " из " + Integer.toString(totalFiles));
                        ThisApp.getConnectionServiceInstance().setNotifiIcon(3);
                    }
                });
            }
        });
    }

    // synchronized (with synchronizeSharedData): a user's share and the auto sync fill the same
    // lists and counters, so one analysis runs at a time.
    public synchronized void updateSharedDataWithNewFiles(List<File> selectedFiles, final ShareUpdatingWithFilesListener listener) {
        // The MD5 cache is cleared before the walk and again after it, so this run does not reuse
        // hashes left by an earlier one.
        ThisApp.getFileManager().clearCashOfFilesMD5();
        // The total is taken from the whole selection before the walk starts, so progress can be
        // reported as a share of it.
        totalFilesCount = ThisApp.getFileManager().getTotalFilesCountFromSelectedFilesList(selectedFiles);
        readyFilesCount = 0;
        // New list instances rather than clear(), so the lists handed to a previous request are
        // left untouched.
        arrayOfFilesForSync = new ArrayList<>();
        arrayOfDirsForSync = new ArrayList<>();

        for (File thisObject : selectedFiles) {
            analizeShareingObject(thisObject, listener);
        }

        ThisApp.getFileManager().clearCashOfFilesMD5();

        // The lists now hold the models for every selected item; this step decides whether they
        // are sent.
        synchronizeSharedDataByUser(selectedFiles, listener);
    }

    /**
     * Produces one model per object: a file becomes a top-level file model, and a directory
     * becomes a tree rooted at the last entry of arrayOfDirsForSync, into which every child is
     * inserted.
     */
    private void analizeShareingObject(File thisObject, @Nullable ShareUpdatingWithFilesListener listener) {
        //блок для каждого шарингового объекта
        if (thisObject.isFile()) {
            // Top-level items are built with withParent false, so their parent ids are looked up
            // in the database from their path.
            SyncFileModel newFileForSync = getNewFileForSync(thisObject, null, false);
            arrayOfFilesForSync.add(newFileForSync);

            // увеличиваем значение счётчика
            readyFilesCount += 1;
            if (listener != null) {
                listener.onProgressChanged(totalFilesCount, readyFilesCount, "Sharing");
            }

        } else {
            // The root directory model is appended first, so arrayOfDirsForSync.get(size - 1)
            // below always refers to this root while its children are inserted.
            SyncDirModel thisDirForSync = getNewDirForSync(thisObject,  null, false);
            arrayOfDirsForSync.add(thisDirForSync);

            // увеличиваем значение счётчика
            readyFilesCount += 1;
            if (listener != null) {
                listener.onProgressChanged(totalFilesCount, readyFilesCount, "Sharing");
            }

            // обрабатываем объекты всех файлов и подпапок, что находятся в основной папке

            ArrayList<ArrayList<File>> childFiles = ThisApp.getFileManager().getListFiles(thisObject);
            // Each entry returned by the file manager is a pair read as index 0 for the parent and
            // index 1 for the child object itself.
            for (ArrayList<File> thisChildFile : childFiles) {
                // Files returned for the root itself are attached directly as children of the root
                // model.
                SyncFileModel newFileForSync = getNewFileForSync(thisChildFile.get(1), thisChildFile.get(0), true);
                arrayOfDirsForSync.get(arrayOfDirsForSync.size() - 1).addNewChildFile(newFileForSync);

                // увеличиваем значение счётчика
                readyFilesCount += 1;
                if (listener != null) {
                    listener.onProgressChanged(totalFilesCount, readyFilesCount, "Sharing");
                }
            }

            ArrayList<ArrayList<File>> childDirs = ThisApp.getFileManager().getListDirs(thisObject);
            for (ArrayList<File> thisChildDir : childDirs) {
                // Nested directories are built with withParent true and their file's parent, so no
                // database parent lookup is made for them.
                SyncDirModel newDirForSync = getNewDirForSync(thisChildDir.get(1), thisChildDir.get(0), true);

                //добавляем подпапку в дерево её родителя

                if (thisChildDir.get(0).getAbsolutePath().replace("'", "\"").equals(thisObject.getAbsolutePath().replace("'", "\""))) {
                    // The child's parent path and the root's path both get quotes replaced in the
                    // same way as stored paths, so a subdirectory of the root is recognised and
                    // attached directly; any deeper one is inserted under the node whose path
                    // matches its parent.
                    arrayOfDirsForSync.get(arrayOfDirsForSync.size() - 1).addNewChildDir(newDirForSync);
                } else {
                    arrayOfDirsForSync.get(arrayOfDirsForSync.size() - 1).addNewChildDirToParent(newDirForSync, arrayOfDirsForSync.get(arrayOfDirsForSync.size() - 1).childs, thisChildDir.get(0).getAbsolutePath().replace("'", "\""));
                }

                // увеличиваем значение счётчика
                readyFilesCount += 1;
                if (listener != null) {
                    listener.onProgressChanged(totalFilesCount, readyFilesCount, "Sharing");
                }

                // добавляем все файлы подпапки
                for (ArrayList<File> thisChildFile : ThisApp.getFileManager().getListFiles(thisChildDir.get(1))) {
                    // Files of a subdirectory are placed under that subdirectory, found in the
                    // root's tree by its quote-replaced absolute path.
                    SyncFileModel newFileForSync = getNewFileForSync(thisChildFile.get(1), thisChildFile.get(0), true);
                    arrayOfDirsForSync.get(arrayOfDirsForSync.size() - 1).addNewChildFileToParent(newFileForSync, arrayOfDirsForSync.get(arrayOfDirsForSync.size() - 1).childs, thisChildDir.get(1).getAbsolutePath().replace("'", "\""));

                    // увеличиваем значение счётчика
                    readyFilesCount += 1;
                    if (listener != null) {
                        listener.onProgressChanged(totalFilesCount, readyFilesCount, "Sharing");
                    }
                }
            }

        }
    }

    /**
     * Builds a file model and decides between "new" and "notSync" from the database, which is
     * matched by MD5 and the quote-replaced path.
     */
    private SyncFileModel getNewFileForSync(File targetFile, @Nullable File parentFile, Boolean withParent) {
        SyncFileModel result = new SyncFileModel();

        // "none" stays when withParent is false or when reading the parent throws, for example for
        // a null parentFile, because the exception is caught and only printed.
        String parentDirName = "none";
        String parentDirFullname = "none";
        if (withParent) {
            try {
                parentDirFullname = parentFile.getAbsolutePath();
                parentDirName = parentFile.getName();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String md5OfFile = ThisApp.getFileManager().fileToMD5(targetFile, true);
        // Single quotes are turned into double quotes in the name and path; the same replaced form
        // is used for database lookups and the stored row.
        String thisFileName = targetFile.getName().replace("'", "\"");
        String thisFileNameWithPath = targetFile.getAbsolutePath().replace("'", "\"");

        // A row left without ids by a sync that was not sent or failed is dropped, so the file
        // goes as "new" again instead of "notSync".
        ThisApp.getDBhelper().removeUnsyncedFileFromDB(md5OfFile, thisFileNameWithPath);
        Boolean fileAlreadyInDB = ThisApp.getDBhelper().areFileExistInDB(md5OfFile, thisFileNameWithPath);

        // A known file is sent as "notSync" with only names, hash and parent names; its ids and
        // sizes are not set on the model.
        if (fileAlreadyInDB) {
            result.filename = thisFileName;
            result.filenameWithPath = thisFileNameWithPath;
            result.md5HashOfFile = md5OfFile;
            result.parentDirName = parentDirName;
            result.parentDirFullname = parentDirFullname;
            result.syncType = "notSync";

        } else {
            // Size fields and block count are filled only for new files, derived from the byte
            // length by the file manager.
            long fileSizeInBytes = targetFile.length();
            float fileSizeInMegabytes = ThisApp.getFileManager().getFileSizeInMbytes(fileSizeInBytes);
            float fileSizeInGigabytes = ThisApp.getFileManager().getFileSizeInGbytes(fileSizeInBytes);
            long byteBlocksCount = ThisApp.getFileManager().getFileBlocksCount(fileSizeInBytes);

            // Order is parent id, first parent id, parent name, parent full path; nested files
            // keep "0" ids here and get theirs from the server response.
            String[] parentsDirsIds = {"0", "0", "none", "none"};

            if (!withParent) {
                // The parent path is the file path without its last element and without a trailing
                // slash: "/sdcard/Docs/a.txt" splits into "", "sdcard", "Docs", "a.txt", and the
                // loop builds "/sdcard/" and then "/sdcard/Docs".
                String[] pathElements = thisFileNameWithPath.split("/");
                String previousPath = "/";

                // A path with a single element, such as "/a.txt", skips the loop, and the lookup
                // is made with "/".
                for (int i = 1; i < pathElements.length - 1; i++) {
                    if (i < pathElements.length - 2) {
                        previousPath = previousPath + pathElements[i] + "/";
                    } else if (i == pathElements.length - 2) {
                        previousPath = previousPath + pathElements[i];
                    }
                }

                parentsDirsIds = ThisApp.getDBhelper().getParentDirIdAndFirstParentIdByFullPath(previousPath);

                // When the parent has an id but no first-parent id, the parent's own id is used as
                // the first parent.
                if (!parentsDirsIds[0].equals("0") && parentsDirsIds[1].equals("0")) {
                    parentsDirsIds[1] = parentsDirsIds[0];
                }

                parentDirName = parentsDirsIds[2];
                parentDirFullname = parentsDirsIds[3];
            }

            result.filename = thisFileName;
            result.filenameWithPath = thisFileNameWithPath;
            result.md5HashOfFile = md5OfFile;

            result.parentDir_id = parentsDirsIds[0];
            result.parentDirName = parentDirName;
            result.parentDirFullname = parentDirFullname;

            result.firstParentDir_id = parentsDirsIds[1];

            result.fileSize_bytes = Long.toString(fileSizeInBytes);
            result.fileSize_Mb = Float.toString(fileSizeInMegabytes);
            result.fileSize_Gb = Float.toString(fileSizeInGigabytes);
            result.blocksCount = Long.toString(byteBlocksCount);
            // "new" models carry sizes and the looked-up parent fields; this is the only branch
            // that writes a row.
            result.syncType = "new";

            // The row is stored before the server answers. The server ids are filled in later by
            // setIdsForFile, matched by MD5 and path; a row that gets none is sent again by the
            // next analysis.
            ThisApp.getDBhelper().appendNewFileToDB(result);
        }

        return result;
    }

    /**
     * Mirrors getNewFileForSync for directories; directories are matched by path only, and a
     * directory hash is computed over the directory by the file manager.
     */
    private SyncDirModel getNewDirForSync(File targetDir, @Nullable File parentDir, Boolean withParent) {
        SyncDirModel result = new SyncDirModel();

        String parentDirName = "none";
        String parentDirFullname = "none";
        if (withParent) {
            try {
                parentDirFullname = parentDir.getAbsolutePath();
                parentDirName = parentDir.getName();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String md5OfDir = ThisApp.getFileManager().dirToMD5(targetDir, true);
        String thisDirName = targetDir.getName().replace("'", "\"");
        String thisDirNameWithPath = targetDir.getAbsolutePath().replace("'", "\"");

        // Rows left without ids by an unanswered or failed sync are dropped first, so such a
        // directory is treated as new again.
        ThisApp.getDBhelper().removeUnsyncedDirFromDB(thisDirNameWithPath);
        String dirAlreadyInDB = ThisApp.getDBhelper().areDirExistInDB(thisDirNameWithPath);

        // areDirExistInDB returns "-1" when the directory is absent (rows without ids were just
        // dropped), otherwise its dir id. Known directories still get their stored hash refreshed,
        // since their content may have changed.
        if (!dirAlreadyInDB.equals("-1")) {
            result.dir_id = dirAlreadyInDB;
            result.dirname = thisDirName;
            result.dirnameWithPath = thisDirNameWithPath;
            result.md5HashOfDir = md5OfDir;
            result.parentDirName = parentDirName;
            result.parentDirFullname = parentDirFullname;
            result.syncType = "notSync";

            // Only the stored hash changes here; the directory keeps its existing row and id.
            ThisApp.getDBhelper().updateMd5HashOfDir(md5OfDir, thisDirNameWithPath);

        } else {
            // A new directory's size is the total the file manager computes for it, converted with
            // the same helpers as file sizes.
            long dirSizeInBytes = ThisApp.getFileManager().getDirSizeInBytes(targetDir);
            float dirSizeInMegabytes = ThisApp.getFileManager().getFileSizeInMbytes(dirSizeInBytes);
            float dirSizeInGigabytes = ThisApp.getFileManager().getFileSizeInGbytes(dirSizeInBytes);

            String[] parentsDirsIds = {"0", "0", "none", "none"};

            // Same parent path derivation as for files, so a top-level directory is linked to a
            // known parent directory when the database has one.
            if (!withParent) {
                String[] pathElements = thisDirNameWithPath.split("/");
                String previousPath = "/";

                for (int i = 1; i < pathElements.length - 1; i++) {
                    if (i < pathElements.length - 2) {
                        previousPath = previousPath + pathElements[i] + "/";
                    } else if (i == pathElements.length - 2) {
                        previousPath = previousPath + pathElements[i];
                    }
                }

                parentsDirsIds = ThisApp.getDBhelper().getParentDirIdAndFirstParentIdByFullPath(previousPath);

                if (!parentsDirsIds[0].equals("0") && parentsDirsIds[1].equals("0")) {
                    parentsDirsIds[1] = parentsDirsIds[0];
                }

                parentDirName = parentsDirsIds[2];
                parentDirFullname = parentsDirsIds[3];
            }

            result.dirname = thisDirName;
            result.dirnameWithPath = thisDirNameWithPath;
            result.md5HashOfDir = md5OfDir;

            result.parentDir_id = parentsDirsIds[0];
            result.parentDirName = parentDirName;
            result.parentDirFullname = parentDirFullname;

            result.firstParentDir_id = parentsDirsIds[1];

            result.dirSize_bytes = Long.toString(dirSizeInBytes);
            result.dirSize_Mb = Float.toString(dirSizeInMegabytes);
            result.dirSize_Gb = Float.toString(dirSizeInGigabytes);
            result.syncType = "new";

            // The row is written before the server answers and gets its ids from setIdsForDir in
            // the response handler.
            ThisApp.getDBhelper().appendNewDirToDB(result);
        }

        return result;
    }

    /**
     * Runs the automatic sync: reads the roots of the shared tree from the database, finds what
     * disappeared on disk, walks the root directories again and sends everything in one request.
     */
    public synchronized void synchronizeSharedData() {
        ThisApp.getConnectionServiceInstance().setNotifiIcon(3);

        // All four lists get new instances, unlike the user path, so removals from a previous run
        // are not sent again.
        ThisApp.getFileManager().clearCashOfFilesMD5();
        arrayOfFilesForSync = new ArrayList<>();
        arrayOfDirsForSync = new ArrayList<>();

        arrayOfDirsForRemove = new ArrayList<>();
        arrayOfFilesForRemove = new ArrayList<>();

        List<File> watchingFiles = new ArrayList<>();

        // The returned entries are treated as roots; each is either a directory or a file model,
        // and any other type is ignored by both loops.
        ArrayList<Object> simpleMainSyncModels = ThisApp.getDBhelper().getSharedSimpleObjects("0");


        ThisApp.getLogHelper().logInfo("ShareManager", "Начинаю построение дерева шары для автосинхронизации...");
        for (Object item : simpleMainSyncModels) {
            if (item instanceof SimpleSyncDirModel) {
                // addChilds(null) must run before findSharedObjectsForRemove, which walks the
                // childs it fills.
                File thisMainDir = new File(((SimpleSyncDirModel) item).dirnameWithPath);

                // заполняем массив файлов для определения общего количества файлов
                watchingFiles.add(thisMainDir);

                ((SimpleSyncDirModel) item).addChilds(null);

            } else if (item instanceof SimpleSyncFileModel) {
                File thisMainFile = new File(((SimpleSyncFileModel) item).filenameWithPath);

                // заполняем массив файлов для определения общего количества файлов
                watchingFiles.add(thisMainFile);
            }
        }


        // Removal detection runs against the tree stored in the database, before the walk below
        // adds new rows for the current disk state.
        for (Object item : simpleMainSyncModels) {
            findSharedObjectsForRemove(item);
        }


        // Top-level files count toward the total, but the walk below only processes root
        // directories, so the count can end below the total.
        totalFilesCount = ThisApp.getFileManager().getTotalFilesCountFromSelectedFilesList(watchingFiles);
        readyFilesCount = 0;


        // Unlike the user listener, this one deletes the queued removals, and it does so only
        // after an "OK" response, so a failed run leaves them to be found again next time.
        final ShareUpdatingWithFilesListener shareUpdatingWithFilesListener = new ShareUpdatingWithFilesListener() {
            @Override
            public void onUpdated() {
                ThisApp.getConnectionServiceInstance().setNotifiIcon(1);
                // удаляем все удалённые файлы из базы шары
                for (SimpleSyncFileModel object : arrayOfFilesForRemove) {
                    // Deletion uses the ids of the database models gathered by
                    // findSharedObjectsForRemove, not paths.
                    ThisApp.getDBhelper().removeFileFromDB(object.file_id);
                    ThisApp.getLogHelper().logInfo("ShareManager", "Файл с ID = " + object.file_id + " удалён из всех баз.");
                }
                // удаляем все удалённые директории из базы шары
                for (SimpleSyncDirModel object : arrayOfDirsForRemove) {
                    ThisApp.getDBhelper().removeDirFromDB(object.dir_id);
                    ThisApp.getLogHelper().logInfo("ShareManager", "Директория с ID = " + object.dir_id + " удалена из всех баз.");
                }

                ThisApp.getLogHelper().logInfo("ShareManager", "Автосинхронизация успешно завершена!");
            }

            @Override
            public void onError(String errorText, List<File> selectedFiles) {
                ThisApp.getLogHelper().logInfo("ShareManager", "Ошибка синхронизации! Error: " + errorText);
                ThisApp.getConnectionServiceInstance().setNotifiIcon(1);
            }

            @Override
            public void onProgressChanged(int totalFiles, int readyFilesCount, String progressFor) {
                ThisApp.getLogHelper().logInfo("ShareManager", "Автосинхронизация. Обработано файлов: " + Integer.toString(readyFilesCount) + " из " + Integer.toString(totalFiles));
                ThisApp.getConnectionServiceInstance().setNotifiIcon(3);
            }
        };

        // Only root directories are walked again; top-level files get no new model and appear in
        // the request only if queued for removal.
        for (Object item : simpleMainSyncModels) {
            if (item instanceof SimpleSyncDirModel) {
                File thisMainDir = new File(((SimpleSyncDirModel) item).dirnameWithPath);
                analizeShareingObject(thisMainDir, shareUpdatingWithFilesListener);
            }
        }

        // When a connection exists the request goes out without checking syncRuning; otherwise the
        // icon is set to 0, a toast is shown and the listener is not called.
        if (ThisApp.isDTCOpened()) {
            syncWithServer(null, shareUpdatingWithFilesListener);

        } else {
            ThisApp.getConnectionServiceInstance().setNotifiIcon(0);
            ThisApp.getHelpFuncs().showLongToastInMainThread(ThisApp.getAppContext().getResources().getString(R.string.cannotSynchronizeSharedData_webError));
        }
    }

    /**
     * Walks a database model recursively and queues every file and directory whose path no longer
     * exists on disk.
     */
    private void findSharedObjectsForRemove(Object currentObject) {
        if (currentObject instanceof SimpleSyncFileModel) {
            if (!ThisApp.getFileManager().areFileOrDirExists(((SimpleSyncFileModel) currentObject).filenameWithPath)) {
                arrayOfFilesForRemove.add((SimpleSyncFileModel) currentObject);
            }

        } else if (currentObject instanceof SimpleSyncDirModel) {
            // Children are checked before the directory itself, so a vanished directory queues its
            // vanished files and subdirectories as well as itself.
            for (Object thisChild : ((SimpleSyncDirModel) currentObject).childs) {
                if (thisChild instanceof SimpleSyncFileModel) {
                    if (!ThisApp.getFileManager().areFileOrDirExists(((SimpleSyncFileModel) thisChild).filenameWithPath)) {
                        arrayOfFilesForRemove.add((SimpleSyncFileModel) thisChild);
                        ThisApp.getLogHelper().logInfo("ShareManager", "Удалить файл с ID = " + ((SimpleSyncFileModel) thisChild).file_id + "...");
                    }
                } else if (thisChild instanceof SimpleSyncDirModel) {
                    findSharedObjectsForRemove(thisChild);
                }
            }

            if (!ThisApp.getFileManager().areFileOrDirExists(((SimpleSyncDirModel) currentObject).dirnameWithPath)) {
                arrayOfDirsForRemove.add((SimpleSyncDirModel) currentObject);
                ThisApp.getLogHelper().logInfo("ShareManager", "Удалить директорию с ID = " + ((SimpleSyncDirModel) currentObject).dir_id + "...");
            }
        }
    }

    /**
     * Decides whether a user share is sent: the busy check comes first, then the connection check,
     * and only when both pass does syncWithServer run.
     */
    private void synchronizeSharedDataByUser(@Nullable final List<File> selectedFiles, final ShareUpdatingWithFilesListener shareListener) {
        // Only this user path checks syncRuning. A second request while one is pending shows a
        // toast and ends in the listener's onError, as a request without a connection does.
        if (syncRuning) {
            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                @Override
                public void doInUIThread() {
                    Toast.makeText(ThisApp.getAppContext(), ThisApp.getAppContext().getResources().getString(R.string.syncAlreadyRunning), Toast.LENGTH_LONG).show();
                }
            });
            if (shareListener != null)
                shareListener.onError(ThisApp.getAppContext().getResources().getString(R.string.syncAlreadyRunning), selectedFiles);

        } else {
            if (ThisApp.isDTCOpened()) {
                syncWithServer(selectedFiles, shareListener);

            } else {
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        Toast.makeText(ThisApp.getAppContext(), ThisApp.getAppContext().getResources().getString(R.string.cannotSynchronizeSharedData_webError), Toast.LENGTH_LONG).show();
                    }
                });
                if (shareListener != null)
                    shareListener.onError(ThisApp.getAppContext().getResources().getString(R.string.cannotSynchronizeSharedData_webError), selectedFiles);
            }
        }
    }

    /**
     * Sends the current lists and handles the reply; selectedFiles is null on the automatic path,
     * and the listener may be null.
     */
    private void syncWithServer(@Nullable final List<File> selectedFiles, @Nullable final ShareUpdatingWithFilesListener shareListener) {
        // Setting the flag and starting the break timer before the send means a lost response
        // blocks user shares for at most 120000 ms.
        syncRuning = true;
        startBreakSyncTimer();

        SyncSharedData syncSharedData = new SyncSharedData();
        syncSharedData.command = "syncSharedData";
        syncSharedData.dbDevice_id = ThisApp.getGlobals().dbDevice_id;
        syncSharedData.filesForSync = arrayOfFilesForSync;
        syncSharedData.dirsForSync = arrayOfDirsForSync;
        syncSharedData.filesForRemove = arrayOfFilesForRemove;
        syncSharedData.dirsForRemove = arrayOfDirsForRemove;

        // toJson turns the lists into a string right away, so a later run that replaces the lists
        // does not change the message already built.
        Gson gson = new Gson();
        String newJSON = gson.toJson(syncSharedData);

        if (shareListener != null) {
            shareListener.onProgressChanged(totalFilesCount, readyFilesCount, "SendingSharedInfo");
            ThisApp.getLogHelper().logInfo("ShareManager", "Отправляю данные на сервер для синхронизации...");
        }

        // The reply arrives through the callback; every response, whatever its status, clears the
        // busy flag and cancels the break timer.
        ThisApp.getConnectionServiceInstance().mainChanel.sendMessage("syncSharedData", newJSON, new DataTransferWSConnector.OnServerResponseListener() {
            @Override
            public void OnResult(String Status, String StatusCode, String Message, String Command, JsonElement Data) {
                syncRuning = false;
                // таймер мог быть уже сброшен ответом на другой запрос
                if (breakSyncFlagTimer != null) {
                    breakSyncFlagTimer.cancel();
                    breakSyncFlagTimer = null;
                }
                ThisApp.getLogHelper().logInfo("ShareManager", "Получил ответ от сервера по синхронизации: " + Message);

                // Any status other than "OK" reports syncError_badResponse, and no ids are stored.
                if (Status.equals("OK")) {
                    Gson gson = new Gson();
                    // Data is read as ObjectsIds; every entry is a map whose keys name the columns
                    // passed to the database setters.
                    ObjectsIds objectsIds = gson.fromJson(Data, ObjectsIds.class);

                    // Ids are matched to the rows written during the walk by hash and path; rows
                    // left without a match are dropped and sent again by the next analysis.
                    for (HashMap<String, String> thisObect : objectsIds.newDirsIds) {
                        ThisApp.getDBhelper().setIdsForDir(thisObect.get("md5HashOfDir"), thisObect.get("dirnameWithPath"), thisObect.get("dir_id"), thisObect.get("parentDir_id"), thisObect.get("firstParentDir_id"));
                    }

                    for (HashMap<String, String> thisObect : objectsIds.newFilesIds) {
                        ThisApp.getDBhelper().setIdsForFile(thisObect.get("md5HashOfFile"), thisObect.get("filenameWithPath"), thisObect.get("file_id"), thisObect.get("parentDir_id"), thisObect.get("firstParentDir_id"));
                    }

                    if (shareListener != null) {
                        shareListener.onUpdated();
                    }

                } else {
                    if (shareListener != null) {
                        // On the automatic path selectedFiles is null, so an empty list is passed
                        // instead and onError always gets a non-null list.
                        if (selectedFiles == null) {
                            shareListener.onError(ThisApp.getAppContext().getResources().getString(R.string.syncError_badResponse), new ArrayList<File>());
                        } else {
                            shareListener.onError(ThisApp.getAppContext().getResources().getString(R.string.syncError_badResponse), selectedFiles);
                        }


                    }
                }
            }
        });
    }

    /**
     * Cancels any pending break task before scheduling a new one, so only the latest request's
     * 120000 ms window can clear syncRuning.
     */
    public void startBreakSyncTimer(){
        if (breakSyncFlagTimer != null) {
            breakSyncFlagTimer.cancel();
            breakSyncFlagTimer = null;
        }
        breakSyncFlagTimer = new Timer();
        breakSyncFlagTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread and only clears the flag; the pending request
                // itself is not cancelled.
                syncRuning = false;
            }
        }, 120000);
    }

    /**
     * Cancels any earlier schedule, then runs the first auto sync 10000 ms after the call and
     * repeats it every two days, which convert turns into 172800000 ms.
     */
    public void startAutoSyncTimer(){
        Calendar targetDate = Calendar.getInstance();
        targetDate.set(Calendar.HOUR_OF_DAY, 11);
        targetDate.set(Calendar.MINUTE, 0);
        targetDate.set(Calendar.SECOND, 0);

        if (autoSyncTimer != null) {
            autoSyncTimer.cancel();
            autoSyncTimer = null;
        }

        autoSyncTimer = new Timer();
        autoSyncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The sync itself goes to a background job, so the Timer thread only hands off the
                // work.
                AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                    @Override
                    public void doOnBackground() {
                        // The auto sync starts only when the connection service exists, its
                        // channel is running and the main channel is identified; each failed check
                        // is logged except a missing service.
                        if (ThisApp.getConnectionServiceInstance() != null) {
                            if (ThisApp.getConnectionServiceInstance().isDTCRunning()) {
                                if (ThisApp.getConnectionServiceInstance().mainChanel.isIdentified) {
                                    ThisApp.getLogHelper().logInfo("ShareManager", "Старт автоматической синхронизации по таймеру...");
                                    synchronizeSharedData();

                                } else {
                                    ThisApp.getLogHelper().logError("ShareManager", "Старт автоматической синхронизации по таймеру не удался: КПД не идентифицирован.");
                                }

                            } else {
                                ThisApp.getLogHelper().logError("ShareManager", "Старт автоматической синхронизации по таймеру не удался: КПД не подключен.");
                            }
                        }
                    }
                });
            }
        }, 10000,  TimeUnit.MILLISECONDS.convert(2L, TimeUnit.DAYS));
    }
}
