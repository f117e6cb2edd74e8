/*
 * Keeps the app's local SQLite record of shared directories, shared files and downloads, and
 * answers the lookups and updates that sync and download code asks for. One writable handle is
 * opened in the constructor and kept in a static field, and every method apart from onCreate and
 * onUpgrade goes through it, so an instance must be constructed before any of them runs. Shared
 * rows are inserted with an id of 0 and later receive server ids through setIdsForFile or
 * setIdsForDir, matched by hash and full path; rows still at 0 are the unsynced ones the
 * removeUnsynced methods target. Download rows carry a block counter and a complete flag that
 * updateDownload, setDownloadingError and setDownloadingComplete move along, and clearDB empties
 * all three tables only after the server accepts its own clearing.
 */
package ru.zenvaro.megashare.managers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.arasthel.asyncjob.AsyncJob;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;

import ru.zenvaro.megashare.R;
import ru.zenvaro.megashare.ThisApp;
import ru.zenvaro.megashare.models.global.SimpleSyncDirModel;
import ru.zenvaro.megashare.models.global.SimpleSyncFileModel;
import ru.zenvaro.megashare.models.global.SyncDirModel;
import ru.zenvaro.megashare.models.global.SyncFileModel;
import ru.zenvaro.megashare.models.local.DownloadInfo;
import ru.zenvaro.megashare.models.output.SimpleCommand;

/**
 * Класс-помощник работы с локальной базой данных.
 *
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * Schema version handed to SQLiteOpenHelper; onUpgrade is invoked only when this number is
     * raised above the version recorded in an existing database file.
     */
    private static final int DB_VERSION = 1;
    /**
     * Shared by all instances: each constructor call replaces it with the handle from its own
     * helper, and every query and update method reads and writes through whichever handle was
     * stored last.
     */
    private static SQLiteDatabase megashare_db;


    /**
     * Создание экземпляра локального менеджера базы данных.
     *
     * @param context - контекст приложенения.
     */
    public DBHelper(Context context) {
        // Opens or creates the database file named MegaSHARE; the null argument selects the
        // default cursor factory.
        super(context, "MegaSHARE", null, DBHelper.DB_VERSION);
        // getWritableDatabase opens the file immediately, which runs onCreate the first time the
        // file does not exist, so the three tables are in place before any method queries them.
        megashare_db = getWritableDatabase();
    }


    /**
     * Builds the three tables once, when the database file is first created. None has a primary
     * key or unique constraint, so duplicate rows are possible and each lookup filters on its own
     * columns. Column order matters, because appendNewFileToDB, appendNewDirToDB and
     * appendNewDownload insert by position without naming columns.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Twelve columns; dir_id holds 0 until a server id is written, and a parentDir_id of 0
        // marks a top-level directory, which is how setIdsForDir writes it and how
        // getLocalSharedInfo selects it.
        db.execSQL("create table SharedDir (dir_id integer, dirname string, dirnameWithPath string, " +
                "parentDir_id integer, parentDirName string, parentDirFullname string, " +
                "firstParentDir_id integer, md5HashOfDir string, dirSize_bytes integer, dirSize_Mb float, dirSize_Gb float, isPublic integer );");

        // Thirteen columns: the SharedDir layout with file names, plus blocksCount placed just
        // before isPublic.
        db.execSQL("create table SharedFile (file_id integer, filename string, filenameWithPath string, " +
                "parentDir_id integer, parentDirName string, parentDirFullname string, " +
                "firstParentDir_id integer, md5HashOfFile string, fileSize_bytes integer, fileSize_Mb float," +
                " fileSize_Gb float, blocksCount integer, isPublic integer );");

        // Eleven columns per download; complete is set to 1 on finishing and 3 on error by the
        // methods below, getDownloads(false) lists rows where it is 0, and updateTime holds
        // System.currentTimeMillis values used for newest-first ordering.
        db.execSQL("create table Download (download_id integer, uploaderDevice_id integer, file_id integer, " +
                "filename string, filenameWithPath string, md5HashOfFile string, blocksCount integer, " +
                "downloadedBlocks integer, complete integer, updateTime integer, megalink string );");

        ThisApp.getLogHelper().logInfo("DBHelper", "База данных создана.");
    }


    /**
     * Changes no table: for the only handled step, version 1 to 2, it just logs, and while
     * DB_VERSION stays 1 SQLiteOpenHelper does not call it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1 && newVersion ==2){
            ThisApp.getLogHelper().logInfo("DBHelper", "База данных модифицирована до новой версии = "
                    + Integer.toString(newVersion));
        }
    }


    // Проверка наличия файла в базе данных.
    public Boolean areFileExistInDB (String md5HashOfFile, String filenameWithPath){
        // Reports whether any SharedFile row has both this hash and this full path; identical
        // content at another path, or the same path with a different hash, counts as absent. The
        // returned Boolean is never null.
        Boolean result;

        String[] columns_ = { "file_id"};
        Cursor db_cursor = megashare_db.query("SharedFile", columns_, "(md5HashOfFile = ?" +
                " AND filenameWithPath = ?)", new String[]{ md5HashOfFile, filenameWithPath }, null, null, null);

        if (db_cursor.getCount() > 0) {
            // The cursor is closed on each branch before the result is returned.
            db_cursor.close();
            ThisApp.getLogHelper().logInfo("DBHelper", "Файл " + md5HashOfFile + " уже в локальной базе? - ДА.");
            result = true;
        }
        else {
            db_cursor.close();
            ThisApp.getLogHelper().logInfo("DBHelper", "Файл " + md5HashOfFile + " уже в локальной базе? - НЕТ.");
            result = false;
        }

        return result;
    }


    // Проверка наличия директории в базе данных.
    public String areDirExistInDB (String dirnameWithPath){
        // -1 is the not-found marker. A row that exists but has not yet received a server id
        // returns "0", so callers must distinguish "0" from "-1".
        String result = "-1";

        String[] columns_ = { "dir_id"};
        Cursor db_cursor = megashare_db.query("SharedDir", columns_, "(dirnameWithPath = ?)",
                new String[]{ dirnameWithPath }, null, null, null);

        if (db_cursor.getCount() > 0) {
            // Only the first matching row is read; if the same path was inserted twice, the later
            // rows are ignored.
            db_cursor.moveToNext();
            result = Integer.toString(db_cursor.getInt(db_cursor.getColumnIndex("dir_id")));
            db_cursor.close();
            ThisApp.getLogHelper().logInfo("DBHelper", "Директория " + dirnameWithPath + " уже в локальной базе? - ДА.");
        }
        else {
            db_cursor.close();
            ThisApp.getLogHelper().logInfo("DBHelper", "Директория " + dirnameWithPath + " уже в локальной базе? - НЕТ.");
        }

        return result;
    }


    // Получение ID родительской и первой родительской директорий.
    public String[] getParentDirIdAndFirstParentIdByFullPath (String dirnameWithPath){
        // Slots are 0 = dir_id, 1 = firstParentDir_id, 2 = dirname, 3 = dirnameWithPath, all taken
        // from the row stored at the given path itself, not from that row's parent.
        String[] result = new String[4];

        String[] columns_ = { "dir_id", "firstParentDir_id", "dirname", "dirnameWithPath"};
        Cursor db_cursor = megashare_db.query("SharedDir", columns_, "(dirnameWithPath = ?)",
                new String[]{ dirnameWithPath }, null, null, null);

        if (db_cursor.getCount() > 0) {
            db_cursor.moveToNext();
            result[0] = Integer.toString(db_cursor.getInt(db_cursor.getColumnIndex("dir_id")));
            result[1] = Integer.toString(db_cursor.getInt(db_cursor.getColumnIndex("firstParentDir_id")));
            result[2] = db_cursor.getString(db_cursor.getColumnIndex("dirname"));
            result[3] = db_cursor.getString(db_cursor.getColumnIndex("dirnameWithPath"));
            db_cursor.close();
            ThisApp.getLogHelper().logInfo("DBHelper", "Предок " + dirnameWithPath + " НАЙДЕН.");
        }
        else {
            db_cursor.close();
            ThisApp.getLogHelper().logInfo("DBHelper", "Предок " + dirnameWithPath + " НЕ НАЙДЕН.");
            // Not found gives {"0", "0", "none", "none"}; the zeros match the top-level marker, so
            // passing result[0] to setIdsForFile or setIdsForDir stores the entry as having no
            // parent.
            result[0] = "0";
            result[1] = "0";
            result[2] = "none";
            result[3] = "none";
        }

        return result;
    }


    // Проверка на изменение имени файла по его уникальному md5Hash.
    @Deprecated
    public Boolean areFilenameChanged (String md5HashOfFile, String currentFilename){
        // Compares the current name with the name stored under this hash, reading only the first
        // matching row. Returns true only when a row exists and the names differ; with no row it
        // returns false, the same answer as an unchanged name. Example: stored "a.txt", current
        // "b.txt" gives true.
        Boolean result;

        String[] columns_ = { "filename"};
        Cursor db_cursor = megashare_db.query("SharedFile", columns_, "(md5HashOfFile = ?)",
                new String[]{ md5HashOfFile }, null, null, null);

        if (db_cursor.getCount() > 0) {
            db_cursor.moveToNext();
            String dbFilename = db_cursor.getString(db_cursor.getColumnIndex("filename"));
            db_cursor.close();

            // currentFilename must not be null, since equals is called on it.
            if (currentFilename.equals(dbFilename)){
                ThisApp.getLogHelper().logInfo("DBHelper", "Название файла " + md5HashOfFile + " изменилось? - НЕТ.");
                result = false;
            } else {
                ThisApp.getLogHelper().logInfo("DBHelper", "Название файла " + md5HashOfFile + " изменилось? - ДА.");
                result = true;
            }

        } else {
            db_cursor.close();
            ThisApp.getLogHelper().logInfo("DBHelper", "Название файла " + md5HashOfFile + " изменилось? - НЕТ.");
            result = false;
        }

        return result;
    }


    // Проверка на изменение имени файла и расположения по уникальному md5Hash.
    @Deprecated
    public Boolean areFilenameWithPathChanged (String md5HashOfFile, String currentFilenameWithPath){
        // Same rule as areFilenameChanged applied to the full path: content with an unchanged hash
        // moved from /x/a.txt to /y/a.txt yields true, and a hash with no row yields false.
        Boolean result;

        String[] columns_ = { "filenameWithPath"};
        Cursor db_cursor = megashare_db.query("SharedFile", columns_, "(md5HashOfFile = ?)",
                new String[]{ md5HashOfFile }, null, null, null);

        if (db_cursor.getCount() > 0) {
            db_cursor.moveToNext();
            String dbFilenameWithPath = db_cursor.getString(db_cursor.getColumnIndex("filenameWithPath"));
            db_cursor.close();

            if (currentFilenameWithPath.equals(dbFilenameWithPath)){
                ThisApp.getLogHelper().logInfo("DBHelper", "Расположение файла " + md5HashOfFile + " изменилось? - НЕТ.");
                result = false;
            } else {
                ThisApp.getLogHelper().logInfo("DBHelper", "Расположение файла " + md5HashOfFile + " изменилось? - ДА.");
                result = true;
            }

        } else {
            db_cursor.close();
            ThisApp.getLogHelper().logInfo("DBHelper", "Расположение файла " + md5HashOfFile + " изменилось? - НЕТ.");
            result = false;
        }

        return result;
    }


    // Проверка на изменение имени директории по её уникальному md5Hash.
    @Deprecated
    public Boolean areDirnameChanged (String md5HashOfDir, String currentDirname){
        // Looks up the first SharedDir row with this directory hash and reports true only when its
        // dirname differs from currentDirname; an unknown hash reports false.
        Boolean result;

        String[] columns_ = { "dirname"};
        Cursor db_cursor = megashare_db.query("SharedDir", columns_, "(md5HashOfDir = ?)",
                new String[]{ md5HashOfDir }, null, null, null);

        if (db_cursor.getCount() > 0) {
            db_cursor.moveToNext();
            String dbDirname = db_cursor.getString(db_cursor.getColumnIndex("dirname"));
            db_cursor.close();

            if (currentDirname.equals(dbDirname)){
                ThisApp.getLogHelper().logInfo("DBHelper", "Название директории " + md5HashOfDir + " изменилось? - НЕТ.");
                result = false;
            } else {
                ThisApp.getLogHelper().logInfo("DBHelper", "Название директории " + md5HashOfDir + " изменилось? - ДА.");
                result = true;
            }

        } else {
            db_cursor.close();
            ThisApp.getLogHelper().logInfo("DBHelper", "Название директории " + md5HashOfDir + " изменилось? - НЕТ.");
            result = false;
        }

        return result;
    }


    // Проверка на изменение имени директории и расположения по уникальному md5Hash.
    @Deprecated
    public Boolean areDirnameWithPathChanged (String md5HashOfDir, String currentDirnameWithPath){
        // Directory counterpart of areFilenameWithPathChanged: matches on md5HashOfDir, compares
        // dirnameWithPath, and returns false when no row matches.
        Boolean result;

        String[] columns_ = { "dirnameWithPath"};
        Cursor db_cursor = megashare_db.query("SharedDir", columns_, "(md5HashOfDir = ?)",
                new String[]{ md5HashOfDir }, null, null, null);

        if (db_cursor.getCount() > 0) {
            db_cursor.moveToNext();
            String dbDirnameWithPath = db_cursor.getString(db_cursor.getColumnIndex("dirnameWithPath"));
            db_cursor.close();

            if (currentDirnameWithPath.equals(dbDirnameWithPath)){
                ThisApp.getLogHelper().logInfo("DBHelper", "Расположение директории " + md5HashOfDir + " изменилось? - НЕТ.");
                result = false;
            } else {
                ThisApp.getLogHelper().logInfo("DBHelper", "Расположение директории " + md5HashOfDir + " изменилось? - ДА.");
                result = true;
            }

        } else {
            db_cursor.close();
            ThisApp.getLogHelper().logInfo("DBHelper", "Расположение директории " + md5HashOfDir + " изменилось? - НЕТ.");
            result = false;
        }

        return result;
    }


    /**
     * Добавление нового файла.
     *
     * @param newFile - объект добавляемого файла.
     */
    public void appendNewFileToDB (SyncFileModel newFile){

        // Inserts by position in SharedFile column order with file_id fixed at '0'; the column's
        // integer affinity stores it as the number 0, which setIdsForFile later replaces and
        // removeUnsyncedFileFromDB matches. The other values are bound as strings, and
        // String.valueOf turns a null reference into the text "null". No duplicate check is made,
        // so a repeated hash-and-path pair is avoided only by checking areFileExistInDB before the
        // call.
        megashare_db.execSQL("INSERT INTO SharedFile VALUES ('0', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
                new Object[]{
                        String.valueOf(newFile.filename), String.valueOf(newFile.filenameWithPath),
                        String.valueOf(newFile.parentDir_id), String.valueOf(newFile.parentDirName),
                        String.valueOf(newFile.parentDirFullname), String.valueOf(newFile.firstParentDir_id),
                        String.valueOf(newFile.md5HashOfFile), String.valueOf(newFile.fileSize_bytes),
                        String.valueOf(newFile.fileSize_Mb), String.valueOf(newFile.fileSize_Gb),
                        String.valueOf(newFile.blocksCount), String.valueOf(newFile.isPublic) });

        ThisApp.getLogHelper().logInfo("DBHelper", "Файл " + newFile.md5HashOfFile + " добавлен в локальную базу.");
    }


    /**
     * Добавление новой директории.
     *
     * @param newDir - объект добавляемой директории.
     */
    public void appendNewDirToDB (SyncDirModel newDir) {

        // Same pattern for SharedDir: eleven bound values after a dir_id of '0', in table column
        // order, with no duplicate check; until setIdsForDir runs, areDirExistInDB reports this
        // path as "0".
        megashare_db.execSQL("INSERT INTO SharedDir VALUES ('0', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
                new Object[]{
                        String.valueOf(newDir.dirname), String.valueOf(newDir.dirnameWithPath),
                        String.valueOf(newDir.parentDir_id), String.valueOf(newDir.parentDirName),
                        String.valueOf(newDir.parentDirFullname), String.valueOf(newDir.firstParentDir_id),
                        String.valueOf(newDir.md5HashOfDir), String.valueOf(newDir.dirSize_bytes),
                        String.valueOf(newDir.dirSize_Mb), String.valueOf(newDir.dirSize_Gb),
                        String.valueOf(newDir.isPublic) });

        ThisApp.getLogHelper().logInfo("DBHelper", "Директория " + newDir.md5HashOfDir + " добавлена в локальную базу.");
    }


    // установка нового имени файла и нового расположения по уникальному md5Hash
    @Deprecated
    public void setNewFilenameAndPath(String md5HashOfFile, String newFilename, String newFilePath) {
        // Matches on the hash alone, so when identical content is shared at several paths every
        // one of those rows receives the same new name and path.
        megashare_db.execSQL("UPDATE SharedFile SET filename = ?, filenameWithPath = ? WHERE (md5HashOfFile = ?);",
                new Object[]{ String.valueOf(newFilename), String.valueOf(newFilePath), String.valueOf(md5HashOfFile) });

        ThisApp.getLogHelper().logInfo("DBHelper", "Обновлены в локальной базе имя и расположение файла " + md5HashOfFile);
    }


    // установка нового имени директории и нового расположения по уникальному md5Hash
    @Deprecated
    public void setNewDirnameAndPath(String md5HashOfDir, String newDirname, String newDirPath) {
        // Renames every SharedDir row sharing this directory hash, matching on the hash alone.
        megashare_db.execSQL("UPDATE SharedDir SET dirname = ?, dirnameWithPath = ? WHERE (md5HashOfDir = ?);",
                new Object[]{ String.valueOf(newDirname), String.valueOf(newDirPath), String.valueOf(md5HashOfDir) });

        ThisApp.getLogHelper().logInfo("DBHelper", "Обновлены в локальной базе имя и расположение директории " + md5HashOfDir);
    }


    /**
     * Установка идентификаторов для файла.
     *
     * @param md5HashOfFile - уникальный md5HASH файла.
     * @param filenameWithPath - полный путь размещения файла.
     * @param newFile_id - новый id для файла.
     * @param newParentDir_id - новый id родительской директории.
     * @param newFirstParentDir_id - новый id первой родительской директории.
     */
    public void setIdsForFile (String md5HashOfFile, String filenameWithPath, String newFile_id,
                               @Nullable String newParentDir_id, @Nullable String newFirstParentDir_id){

        // Rows are matched by hash and path together, which selects the entry appendNewFileToDB
        // created. A null or "0" parent id takes the else branch, which writes 0 into both parent
        // columns and ignores newFirstParentDir_id. Example: ids ("7", "3", "1") store file_id 7,
        // parent 3, first parent 1; ("7", null, "1") store 7, 0, 0.
        if (newParentDir_id != null && !newParentDir_id.equals("0")) {
            megashare_db.execSQL("UPDATE SharedFile SET file_id = ?, parentDir_id = ?, firstParentDir_id = ?" +
                    " WHERE (md5HashOfFile = ?) AND (filenameWithPath = ?);",
                    new Object[]{ String.valueOf(newFile_id), String.valueOf(newParentDir_id),
                            String.valueOf(newFirstParentDir_id), String.valueOf(md5HashOfFile),
                            String.valueOf(filenameWithPath) });

            ThisApp.getLogHelper().logInfo("DBHelper", "Установлены ID в локальной базе для файла " +
                    md5HashOfFile + " с директорией-предком.");
        } else {
            megashare_db.execSQL("UPDATE SharedFile SET file_id = ?, parentDir_id = '0', " +
                    "firstParentDir_id = '0' WHERE (md5HashOfFile = ?) AND " +
                    "(filenameWithPath = ?);",
                    new Object[]{ String.valueOf(newFile_id), String.valueOf(md5HashOfFile),
                            String.valueOf(filenameWithPath) });

            ThisApp.getLogHelper().logInfo("DBHelper", "Установлены ID в локальной базе для файла " +
                    md5HashOfFile + " без директории-предка.");
        }
    }


    /**
     * Установка идентификаторов для директории.
     *
     * @param md5HashOfDir - уникальный md5HASH директории.
     * @param dirnameWithPath - полный путь размещения директории.
     * @param newDir_id - новый id для директории.
     * @param newParentDir_id - новый id родительской директории.
     * @param newFirstParentDir_id - новый id первой родительской директории.
     */
    public void setIdsForDir (String md5HashOfDir, String dirnameWithPath, String newDir_id,
                              @Nullable String newParentDir_id, @Nullable String newFirstParentDir_id){

        // Same branching as setIdsForFile on SharedDir: a real parent id stores all three ids,
        // while null or "0" stores the new dir_id and resets both parent columns to 0, marking a
        // top-level directory that getLocalSharedInfo includes in its size sums.
        if (newParentDir_id != null && !newParentDir_id.equals("0")) {
            megashare_db.execSQL("UPDATE SharedDir SET dir_id = ?, parentDir_id = ?, firstParentDir_id = ?" +
                    " WHERE (md5HashOfDir = ?) AND (dirnameWithPath = ?);",
                    new Object[]{ String.valueOf(newDir_id), String.valueOf(newParentDir_id),
                            String.valueOf(newFirstParentDir_id), String.valueOf(md5HashOfDir),
                            String.valueOf(dirnameWithPath) });

            ThisApp.getLogHelper().logInfo("DBHelper", "Установлены ID в локальной базе для директории " +
                    md5HashOfDir + " с директорией-предком.");
        } else {
            megashare_db.execSQL("UPDATE SharedDir SET dir_id = ?, " +
                    "parentDir_id = '0', firstParentDir_id = '0' WHERE " +
                    "(md5HashOfDir = ?) AND (dirnameWithPath = ?);",
                    new Object[]{ String.valueOf(newDir_id), String.valueOf(md5HashOfDir),
                            String.valueOf(dirnameWithPath) });

            ThisApp.getLogHelper().logInfo("DBHelper", "Установлены ID в локальной базе для директории " +
                    md5HashOfDir + " без директории-предка.");
        }
    }


    // Обновление md5Hash директории по её полному пути.
    public void updateMd5HashOfDir (String md5HashOfDir, String dirnameWithPath) {

        // Keyed by path rather than hash, since the hash is the value being replaced; every row at
        // that path receives the new hash.
        megashare_db.execSQL("UPDATE SharedDir SET md5HashOfDir = ? WHERE (dirnameWithPath = ?);",
                new Object[]{ String.valueOf(md5HashOfDir), String.valueOf(dirnameWithPath) });

        ThisApp.getLogHelper().logInfo("DBHelper", "Обновлена хэш-сумма для директории " + dirnameWithPath);
    }


    /**
     * Полная очистка таблиц локальной базы данных и синхронизированных данных в облаке MegaSHARE.
     */
    public void clearDB (){
        // Sends the clearSharedData command to the server and empties the local tables only inside
        // the response callback, so local data stays intact whenever the server does not answer
        // with OK.
        SimpleCommand simpleCommand = ThisApp.getHelpFuncs().createSimpleCommand("clearSharedData");
        Gson gson = new Gson();
        // The command object is serialized to JSON with Gson and sent together with the command
        // name.
        String newJSON = gson.toJson(simpleCommand);

        ThisApp.getConnectionServiceInstance().mainChanel.
                sendMessage("clearSharedData", newJSON, new DataTransferWSConnector.OnServerResponseListener() {
            @Override
            public void OnResult(String Status, String StatusCode, final String Message, String Command, JsonElement Data) {
                // Status must equal "OK" exactly; any other value leaves all three tables
                // untouched. Status must not be null, since equals is called on it.
                if (Status.equals("OK")) {
                    // Удаление всех записей из локальной базы данных
                    megashare_db.execSQL("DELETE FROM SharedDir;");
                    // All three tables are emptied, Download included, so download history goes
                    // together with the shared entries.
                    megashare_db.execSQL("DELETE FROM SharedFile;");
                    megashare_db.execSQL("DELETE FROM Download;");
                    ThisApp.getLogHelper().logInfo("DBHelper", "Локальная и серверная базы данных очищены.");
                    ThisApp.getHelpFuncs().showLongToastInMainThread(ThisApp.getAppContext().getResources().getString(R.string.sharedFilesCleared_fragment_sharedData));
                } else {
                    try {
                        // The server's Message is shown through AsyncJob on the main thread, since
                        // a Toast needs a thread with a Looper; Message is declared final so the
                        // anonymous job can capture it. A failure while posting is logged, not
                        // rethrown.
                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                                Toast.makeText(ThisApp.getAppContext(), Message, Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (Exception e){
                        ThisApp.getLogHelper().logError("DBHelper", e.getLocalizedMessage());
                    }
                    ThisApp.getLogHelper().logInfo("DBHelper", "Локальная и серверная базы данных НЕ очищены из-за ошибки на сервере.");
                }
            }
        });
    }


    /**
     * Получение простого списка расшаренных файлов и папок, которые размещены в ней.
     *
     * @param parendDir_id - ID заданной директории.
     */
    public ArrayList<Object> getSharedSimpleObjects (String parendDir_id) {
        // Returns directories first, then files, whose parentDir_id equals the given id, as one
        // mixed list of SimpleSyncDirModel and SimpleSyncFileModel objects, so callers must check
        // each element's type. Passing "0" lists top-level entries; an id with no children gives
        // an empty list.
        ArrayList<Object> result = new ArrayList<>();

        String[] columns_ = { "dir_id", "dirnameWithPath"};
        Cursor db_cursor = megashare_db.query("SharedDir", columns_, "(parentDir_id = ?)",
                new String[]{ parendDir_id }, null, null, null );

        if (db_cursor.getCount() > 0) {
            db_cursor.moveToFirst();

            // moveToNext past the last row leaves the position equal to the count, which ends the
            // loop; with two rows, positions 0 and 1 are read and position 2 stops it.
            while (db_cursor.getPosition() != db_cursor.getCount()) {
                SimpleSyncDirModel simpleSyncDirModel = new SimpleSyncDirModel();
                simpleSyncDirModel.dir_id = Integer.toString(db_cursor.getInt(db_cursor.getColumnIndex("dir_id")));
                simpleSyncDirModel.dirnameWithPath = db_cursor.getString(db_cursor.getColumnIndex("dirnameWithPath"));
                result.add(simpleSyncDirModel);

                db_cursor.moveToNext();
            }
        }
        // Closed after either branch and before the variable is reused for the file query.
        db_cursor.close();


        String[] columns_1 = { "file_id", "filenameWithPath"};
        db_cursor = megashare_db.query("SharedFile", columns_1, "(parentDir_id = ?)",
                new String[]{ parendDir_id }, null, null, null );

        if (db_cursor.getCount() > 0) {
            db_cursor.moveToFirst();

            while (db_cursor.getPosition() != db_cursor.getCount()) {
                SimpleSyncFileModel simpleSyncFileModel = new SimpleSyncFileModel();
                simpleSyncFileModel.file_id = Integer.toString(db_cursor.getInt(db_cursor.getColumnIndex("file_id")));
                simpleSyncFileModel.filenameWithPath = db_cursor.getString(db_cursor.getColumnIndex("filenameWithPath"));
                result.add(simpleSyncFileModel);

                db_cursor.moveToNext();
            }
        }
        db_cursor.close();

        return result;
    }


    /**
     * Удаление информации об указанной директоии из локальной базы данных.
     *
     * @param dir_id - ID удаляемой директории.
     */
    public void removeDirFromDB (String dir_id) {
        // Matches on dir_id alone; passing "0" deletes every directory row still waiting for a
        // server id.
        megashare_db.execSQL("DELETE FROM SharedDir WHERE dir_id = ?;", new Object[]{ String.valueOf(dir_id) });
    }


    /**
     * Удаление информации об указанном файле из локальной базы данных.
     *
     * @param file_id - ID удаляемого файла.
     */
    public void removeFileFromDB (String file_id) {
        // Matches on file_id alone; passing "0" deletes every file row still waiting for a server
        // id.
        megashare_db.execSQL("DELETE FROM SharedFile WHERE file_id = ?;", new Object[]{ String.valueOf(file_id) });
    }


    /**
     * Удаление строк файла, которым сервер ещё не дал ID (синхронизация не прошла): файл снова
     * уйдёт на сервер как новый.
     */
    public void removeUnsyncedFileFromDB (String md5HashOfFile, String filenameWithPath) {
        // The file_id = 0 condition confines deletion to rows never given a server id, so a synced
        // entry with the same hash and path stays.
        megashare_db.execSQL("DELETE FROM SharedFile WHERE file_id = 0 AND md5HashOfFile = ? AND filenameWithPath = ?;",
                new Object[]{ String.valueOf(md5HashOfFile), String.valueOf(filenameWithPath) });
    }


    /**
     * Удаление строк директории, которой сервер ещё не дал ID: она снова уйдёт на сервер как новая.
     */
    public void removeUnsyncedDirFromDB (String dirnameWithPath) {
        // dir_id = 0 limits deletion to rows without a server id; a synced row at the same path is
        // kept.
        megashare_db.execSQL("DELETE FROM SharedDir WHERE dir_id = 0 AND dirnameWithPath = ?;",
                new Object[]{ String.valueOf(dirnameWithPath) });
    }


    /**
     * Получение аггрегированной информации, состоящей из суммарного количества и общего размера расшаренных файлов и папок.
     */
    public HashMap<String, String> getLocalSharedInfo () {
        // Builds a map of four string values: totalSize_Mb and totalSize_Gb summed over top-level
        // rows (parentDir_id 0) of both tables, and dirsTotalCount and filesTotalCount counted
        // over every row.
        HashMap<String, String> result = new HashMap<>();
        float totalSize_Mb = 0;
        float totalSize_Gb = 0;

        String[] columns_ = { "dir_id",
                "dirSize_Mb",
                "dirSize_Gb"};
        // Only top-level directories are summed; nested directory and file rows are left out of
        // the size. Example: a top-level directory of 300 Mb plus a top-level file of 200 Mb gives
        // totalSize_Mb "500.0".
        Cursor db_cursor = megashare_db.query("SharedDir", columns_, "(parentDir_id = ?)",
                new String[]{ "0" }, null, null, null );

        if (db_cursor.getCount() > 0) {
            db_cursor.moveToFirst();

            while (db_cursor.getPosition() != db_cursor.getCount()) {
                totalSize_Mb += db_cursor.getFloat(db_cursor.getColumnIndex("dirSize_Mb"));
                totalSize_Gb += db_cursor.getFloat(db_cursor.getColumnIndex("dirSize_Gb"));
                db_cursor.moveToNext();
            }
        }
        db_cursor.close();


        String[] columns_1 = { "file_id",
                "fileSize_Mb",
                "fileSize_Gb"};
        db_cursor = megashare_db.query("SharedFile", columns_1, "(parentDir_id = ?)",
                new String[]{ "0" }, null, null, null );

        if (db_cursor.getCount() > 0) {
            db_cursor.moveToFirst();

            while (db_cursor.getPosition() != db_cursor.getCount()) {
                totalSize_Mb += db_cursor.getFloat(db_cursor.getColumnIndex("fileSize_Mb"));
                totalSize_Gb += db_cursor.getFloat(db_cursor.getColumnIndex("fileSize_Gb"));
                db_cursor.moveToNext();
            }
        }
        db_cursor.close();


        // Float.toString formats the sums, so values read like "500.0" and can carry float
        // rounding.
        result.put("totalSize_Mb", Float.toString(totalSize_Mb));
        result.put("totalSize_Gb", Float.toString(totalSize_Gb));

        // Counts cover all rows, nested ones and rows still without a server id included, unlike
        // the size sums above.
        int dirsTotalCount = getSharedDirsOrFilesCount(true);
        int filesTotalCount = getSharedDirsOrFilesCount(false);

        result.put("dirsTotalCount", Integer.toString(dirsTotalCount));
        result.put("filesTotalCount", Integer.toString(filesTotalCount));

        return result;
    }


    /**
     * Получение суммарного количества расшаренных файлов или папок.
     *
     * @param needDirsCount - true - возвращает количество расшаренных папок.
     *                      - false - возвращает количество расшаренных файлов.
     */
    private int getSharedDirsOrFilesCount (boolean needDirsCount){
        // count(*) always returns exactly one row, so the value read is the table's row count, 0
        // for an empty table.
        int result = 0;
        Cursor db_cursor;

        if (needDirsCount){
            db_cursor = megashare_db.rawQuery("select count(*) from SharedDir", null);
        } else {
            db_cursor = megashare_db.rawQuery("select count(*) from SharedFile", null);
        }

        if (db_cursor.getCount() > 0) {
            db_cursor.moveToFirst();
            result = db_cursor.getInt(0);
        }
        db_cursor.close();

        return result;
    }


    // Получение полного пути расположения объекта в файловой системе по ID файла.
    public String getFullPathOfFileByID (String file_id) {
        // Returns the path of the first row with this file_id, or "" when there is none; "0" would
        // pick one of the rows still waiting for a server id.
        String result = "";

        String[] columns_ = { "file_id",
                "filenameWithPath"};
        Cursor db_cursor = megashare_db.query("SharedFile", columns_, "(file_id = ?)",
                new String[]{ file_id }, null, null, null );

        if (db_cursor.getCount() > 0) {
            db_cursor.moveToFirst();
            result = db_cursor.getString(db_cursor.getColumnIndex("filenameWithPath"));
        }
        db_cursor.close();

        return result;
    }



    // Получение информации о закачке определённого файла по его download_id.
    public DownloadInfo getDownloadInfoByDownloadID (String download_id) {
        // Never returns null: when no row matches, the freshly constructed DownloadInfo is
        // returned with whatever defaults that class sets, so existence has to be checked with
        // isDownloadExist.
        DownloadInfo downloadInfo = new DownloadInfo();

        String[] columns_ = { "download_id",
                "uploaderDevice_id",
                "file_id",
                "filename",
                "filenameWithPath",
                "md5HashOfFile",
                "blocksCount",
                "downloadedBlocks",
                "complete",
                "updateTime",
                "megalink"};
        Cursor db_cursor = megashare_db.query("Download", columns_, "(download_id = ?)",
                new String[]{ download_id }, null, null, null );

        if (db_cursor.getCount() > 0) {
            db_cursor.moveToFirst();
            downloadInfo.setDownload_id(db_cursor.getInt(db_cursor.getColumnIndex("download_id")));
            downloadInfo.setUploaderDevice_id(db_cursor.getInt(db_cursor.getColumnIndex("uploaderDevice_id")));
            downloadInfo.setFile_id(db_cursor.getInt(db_cursor.getColumnIndex("file_id")));
            downloadInfo.setFilename(db_cursor.getString(db_cursor.getColumnIndex("filename")));
            downloadInfo.setFilenameWithPath(db_cursor.getString(db_cursor.getColumnIndex("filenameWithPath")));
            downloadInfo.setMd5HashOfFile(db_cursor.getString(db_cursor.getColumnIndex("md5HashOfFile")));
            downloadInfo.setBlocksCount(db_cursor.getInt(db_cursor.getColumnIndex("blocksCount")));
            downloadInfo.setDownloadedBlocks(db_cursor.getInt(db_cursor.getColumnIndex("downloadedBlocks")));
            downloadInfo.setComplete(db_cursor.getInt(db_cursor.getColumnIndex("complete")));
            // updateTime is read as a long because it holds milliseconds, which exceed the int
            // range.
            downloadInfo.setUpdateTime(db_cursor.getLong(db_cursor.getColumnIndex("updateTime")));
            downloadInfo.setMegalink(db_cursor.getString(db_cursor.getColumnIndex("megalink")));
        }
        db_cursor.close();

        return downloadInfo;
    }



    // Получение списка закачек
    public ArrayList<DownloadInfo> getDownloads (boolean fullList) {
        // fullList true returns every download; false returns only rows whose complete is 0,
        // leaving out those set to 1 on completion and 3 on error. Both lists are ordered by
        // updateTime, most recent first.
        ArrayList<DownloadInfo> result = new ArrayList<>();

        String[] columns_ = { "download_id",
                "uploaderDevice_id",
                "file_id",
                "filename",
                "filenameWithPath",
                "md5HashOfFile",
                "blocksCount",
                "downloadedBlocks",
                "complete",
                "updateTime",
                "megalink"};

        Cursor db_cursor;

        if (fullList)
            db_cursor = megashare_db.query("Download", columns_, null,
                    null, null, null, "updateTime DESC" );
        else
            db_cursor = megashare_db.query("Download", columns_, "(complete = ?)",
                    new String[]{"0"}, null, null, "updateTime DESC" );

        if (db_cursor.getCount() > 0) {
            db_cursor.moveToFirst();

            // Same position-equals-count loop as getSharedSimpleObjects; each row gets its own
            // DownloadInfo.
            while (db_cursor.getPosition() != db_cursor.getCount()) {
                DownloadInfo downloadInfo = new DownloadInfo();
                downloadInfo.setDownload_id(db_cursor.getInt(db_cursor.getColumnIndex("download_id")));
                downloadInfo.setUploaderDevice_id(db_cursor.getInt(db_cursor.getColumnIndex("uploaderDevice_id")));
                downloadInfo.setFile_id(db_cursor.getInt(db_cursor.getColumnIndex("file_id")));
                downloadInfo.setFilename(db_cursor.getString(db_cursor.getColumnIndex("filename")));
                downloadInfo.setFilenameWithPath(db_cursor.getString(db_cursor.getColumnIndex("filenameWithPath")));
                downloadInfo.setMd5HashOfFile(db_cursor.getString(db_cursor.getColumnIndex("md5HashOfFile")));
                downloadInfo.setBlocksCount(db_cursor.getInt(db_cursor.getColumnIndex("blocksCount")));
                downloadInfo.setDownloadedBlocks(db_cursor.getInt(db_cursor.getColumnIndex("downloadedBlocks")));
                downloadInfo.setComplete(db_cursor.getInt(db_cursor.getColumnIndex("complete")));
                downloadInfo.setUpdateTime(db_cursor.getLong(db_cursor.getColumnIndex("updateTime")));
                downloadInfo.setMegalink(db_cursor.getString(db_cursor.getColumnIndex("megalink")));
                result.add(downloadInfo);

                db_cursor.moveToNext();
            }
        }
        db_cursor.close();

        return result;
    }


    /**
     * Получение общего количества блоков закачиваемого файла.
     *
     * @param download_id - id закачки по которой необходимо получить информацию.
     */
    public int getDownloadingFileTotalBlocksCount (String download_id) {
        // Returns blocksCount of the first matching download, or 0 when the id is unknown;
        // updateDownload uses it to decide completion.
        int result = 0;

        String[] columns_ = { "blocksCount"};

        Cursor db_cursor = megashare_db.query("Download", columns_, "(download_id = ?)",
                new String[]{download_id}, null, null, null );

        if (db_cursor.getCount() > 0) {
            db_cursor.moveToFirst();
            result = db_cursor.getInt(db_cursor.getColumnIndex("blocksCount"));
        }
        db_cursor.close();

        return result;
    }


    /**
     * Проверка активной закачки в базе данных.
     *
     * @param download_id - id закачки, статус которой требуется проверить.
     */
    public boolean isDownloadExist (String download_id){
        // Only the presence of a row matters; the selected column is never read. Any complete
        // value counts, so finished and failed downloads also return true.
        boolean result = false;

        String[] columns_ = { "blocksCount"};

        Cursor db_cursor = megashare_db.query("Download", columns_, "(download_id = ?)",
                new String[]{download_id}, null, null, null );

        if (db_cursor.getCount() > 0) {
            result = true;
        }
        db_cursor.close();

        return result;
    }


    /**
     * Проверка, что суммарный размер расшаренных файлов не меньше 2 Гб.
     */
    public boolean minimumWasShared (){
        // Sums fileSize_bytes over every SharedFile row, nested files included, and returns true
        // when the converted size is at least 2.
        boolean result = false;
        long totalSize = 0;

        Cursor db_cursor = megashare_db.rawQuery("SELECT SUM(fileSize_bytes) FROM SharedFile", null);

        // An aggregate query always yields one row, so this branch always runs; with no files, SUM
        // yields NULL.
        if (db_cursor.getCount() > 0) {
            db_cursor.moveToFirst();
            totalSize = db_cursor.getLong(0);
        }
        db_cursor.close();

        if (ThisApp.getFileManager().getFileSizeInGbytes(totalSize) >= 2){
            result = true;
        }

        return result;
    }


    /**
     * Проверка активной закачки в базе данных.
     *
     * @param file_id - id файла, статус закачки которого требуется проверить.
     */
    public boolean isDownloadExistByFileID (String file_id){
        // Same existence test keyed by file_id: true when any download of that file is recorded,
        // whatever its complete state.
        boolean result = false;

        String[] columns_ = { "blocksCount"};

        Cursor db_cursor = megashare_db.query("Download", columns_, "(file_id = ?)",
                new String[]{file_id}, null, null, null );

        if (db_cursor.getCount() > 0) {
            result = true;
        }
        db_cursor.close();

        return result;
    }


    // Удаление определённой закачки из локальной базы.
    public void removeDownloadFromDB (String download_id) {
        // Deletes every row with this download_id; an unknown id deletes nothing and is still
        // logged.
        megashare_db.execSQL("DELETE FROM Download WHERE download_id = ?;", new Object[]{ String.valueOf(download_id) });
        ThisApp.getLogHelper().logInfo("DBHelper", "Удалена из БД закачка с ID = " + download_id);
    }


    // Удаление всех закачек из локальной базы.
    public void removeAllDownloadFromDB () {
        // Empties only Download, leaving SharedDir, SharedFile and the server untouched, unlike
        // clearDB.
        megashare_db.execSQL("DELETE FROM Download;");
        ThisApp.getLogHelper().logInfo("DBHelper", "Все закачки удалены из локальной базы.");
    }



    // Обновление информации о конкретной закачке в локальной базе.
    public boolean updateDownload (String download_id, String downloadedBlocks) {
        // Stores the new block count and current time, then re-reads blocksCount and marks the
        // download complete when the two match. Example: blocksCount 10 with downloadedBlocks "10"
        // sets complete to 1 and returns true; "9" only records progress and returns false.
        boolean result = false;
        String nowTime = Long.toString(System.currentTimeMillis());

        megashare_db.execSQL("UPDATE Download SET downloadedBlocks = ?, updateTime = ? WHERE (download_id = ?);",
                new Object[]{ String.valueOf(downloadedBlocks), nowTime, String.valueOf(download_id) });
        ThisApp.getLogHelper().logInfo("DBHelper", "Обновлена информация в БД для закачки с ID = " + download_id);

        int downloadingFileTotalBlocksCount = getDownloadingFileTotalBlocksCount(download_id);

        // downloadedBlocks must parse as an int; a non-numeric value throws NumberFormatException
        // here, after the progress update above has already been written.
        if ( downloadingFileTotalBlocksCount == Integer.parseInt(downloadedBlocks) ) {
            megashare_db.execSQL("UPDATE Download SET complete = '1' WHERE (download_id = ?);",
                    new Object[]{ String.valueOf(download_id) });
            ThisApp.getLogHelper().logInfo("DBHelper", "Закачка с ID = " + download_id + " Завершена!!!");
            result = true;
        }

        return result;
    }


    // Установка закачки в состояние ошибки.
    public void setDownloadingError (String download_id) {
        // Marks failure with complete 3, which removes the download from getDownloads(false) but
        // keeps the row, so isDownloadExist still reports it.
        megashare_db.execSQL("UPDATE Download SET complete = '3' WHERE (download_id = ?);",
                new Object[]{ String.valueOf(download_id) });
        ThisApp.getLogHelper().logError("DBHelper", "Закачка с ID = " + download_id + " завершена с ошибкой");
    }


    /**
     * Принудительное завершение закачки.
     *
     * @param download_id - ID завершаемой закачки.
     */
    public void setDownloadingComplete (String download_id, String downloadedBlocksCount) {
        // Sets complete to 1 without comparing against blocksCount, storing the count the caller
        // passes together with the current time.
        String nowTime = Long.toString(System.currentTimeMillis());
        megashare_db.execSQL("UPDATE Download SET complete = '1', downloadedBlocks = ?, updateTime = ?" +
                " WHERE (download_id = ?);",
                new Object[]{ String.valueOf(downloadedBlocksCount), nowTime, String.valueOf(download_id) });
        ThisApp.getLogHelper().logInfo("DBHelper", "Закачка с ID = " + download_id + " завершена досрочно!");
    }


    // Добавление записи о начале скачивании файла
    public void appendNewDownload (DownloadInfo downloadInfo) {
        // Unlike the shared-entry inserts, all eleven values come from the caller, download_id
        // included, in Download column order; no existing row is checked, so a repeated id creates
        // a second row.
        megashare_db.execSQL("INSERT INTO Download VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
                new Object[]{
                        Integer.toString(downloadInfo.getDownload_id()),
                        Integer.toString(downloadInfo.getUploaderDevice_id()),
                        Integer.toString(downloadInfo.getFile_id()),
                        String.valueOf(downloadInfo.getFilename()),
                        String.valueOf(downloadInfo.getFilenameWithPath()),
                        String.valueOf(downloadInfo.getMd5HashOfFile()),
                        Integer.toString(downloadInfo.getBlocksCount()),
                        Integer.toString(downloadInfo.getDownloadedBlocks()),
                        Integer.toString(downloadInfo.getComplete()),
                        Long.toString(downloadInfo.getUpdateTime()),
                        String.valueOf(downloadInfo.getMegalink()) });

        ThisApp.getLogHelper().logInfo("DBHelper", "Закачка файла " + downloadInfo.getFilename() + " добавлена в локальную базу.");
    }


}
