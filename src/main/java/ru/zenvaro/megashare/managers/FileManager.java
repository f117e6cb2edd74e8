/*
 * Gives file-system helpers for the sharing feature: MD5 of files and whole directory trees,
 * recursive listings and counts, size conversions, and creation of a downloads folder on external
 * storage that is then shared. File hashes can be memoised per absolute path in a public session
 * list, but only when callers pass isShareUpdating as true. All directory walks go through
 * listFilesOf, so an unreadable directory behaves as empty instead of failing. The recursive
 * counters keep their running totals in instance fields, so one count must finish before another
 * starts on the same instance.
 */
package ru.zenvaro.megashare.managers;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.zenvaro.megashare.ThisApp;

public class FileManager {
    /**
     * Each map has the keys "filenameWithPath" and "md5HashOfFile". Entries are only added by
     * fileToMD5 and dropped all at once by clearCashOfFilesMD5.
     */
    public ArrayList<HashMap<String,String>> hashedFilesAtSession = new ArrayList<>();

    /**
     * These are scratch totals for the recursive counters and are reset before each directory is
     * counted.
     */
    private int filesCount = 0;
    private int dirsCount = 0;

    public void createDownloadsDirOnSDCard() {
        String state = Environment.getExternalStorageState();

        // When external storage is not mounted, nothing is created or shared.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            final Timer timer = new Timer();
            // This is a one-shot task after 15 seconds. Cancelling its own timer lets the timer
            // thread end.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel(); //задача разовая: поток таймера завершится после неё
                    String downloadsDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MegaSHARE_downloads";
                    File dir = new File(downloadsDirPath);
                    // mkdir creates only the last path level, and its result is not checked.
                    if (!dir.exists()) {
                        dir.mkdir();
                    }

                    List<File> fileList = new ArrayList<>();
                    fileList.add(dir);
                    // The folder is shared as a one-element list. Only a successful update is
                    // logged; progress and errors are ignored.
                    ThisApp.getShareManager().updateSharedDataWithNewFiles(fileList, new ShareManager.ShareUpdatingWithFilesListener() {
                        @Override
                        public void onUpdated() {
                            ThisApp.getLogHelper().logInfo("ShareManager", "Расшарил базовую директорию закачек!");
                        }

                        @Override
                        public void onProgressChanged(int total, int current, String progressFor) {

                        }

                        @Override
                        public void onError(String errorText, List<File> selectedFiles) {

                        }
                    });
                }
            }, 15000);

        }
    }

    public float getFileSizeInMbytes(long fileSizeInBytes) {
        // For example, 1572864 bytes gives 1.5 and 1000000 bytes gives 0.95 (0.9537 rounded).
        return roundFloatNumber(fileSizeInBytes / 1024f / 1024f, 2);
    } // end getFileSizeInMbytes

    public Float getFileSizeInGbytes(long fileSizeInBytes){
        return roundFloatNumber(fileSizeInBytes / 1024f / 1024f / 1024f, 2);
    } // end getFileSizeInGbytes

    public Float getFileSizeInTbytes(long fileSizeInBytes){
        return roundFloatNumber(fileSizeInBytes / 1024f / 1024f / 1024f / 1024f, 2);
    } // end getFileSizeInTbytes

    public long getFileBlocksCount(long fileSizeInBytes){
        // This is a ceiling division by the 4096-byte block size: 10000 bytes gives 2 blocks with
        // a remainder of 1808, so 3; 8192 gives 2; 0 gives 0.
        long result = (fileSizeInBytes/4096);
        if((fileSizeInBytes%4096) > 0){
            result++;
        }
        return result;
    }

    public String fileToMD5(File file,Boolean isShareUpdating) {
        String result;
        //get md5 hash string of the file
        if(isShareUpdating){
            //try to get md5 from "caching"...
            for (HashMap<String,String> thisCashedMD5:hashedFilesAtSession) {
                // An entry matches by absolute path, and its hash is returned even if the file
                // changed after it was cached. Only clearCashOfFilesMD5 drops entries.
                if(thisCashedMD5.get("filenameWithPath").equals(file.getAbsolutePath()) ){
                    //wow! have md5 of this file at our cashe
                    result = thisCashedMD5.get("md5HashOfFile");
                    return result;
                }
            } //search at cashe

            //cannot get cashed md5, calculate this currently
            result = getMD5OfFile(file.getAbsolutePath());

            //and add result to "caching" (a file that could not be read is read again next time)
            if (result == null) return null;
            HashMap<String,String> newCashedFile = new HashMap<>();
            newCashedFile.put("filenameWithPath", file.getAbsolutePath());
            newCashedFile.put("md5HashOfFile",result);
            hashedFilesAtSession.add(newCashedFile);

        } else {
            result = getMD5OfFile(file.getAbsolutePath());
        }
        return result;
    }

    /**
     * The file is streamed in 1024-byte chunks. Any exception, such as a missing or unreadable
     * file, yields null instead of throwing.
     */
    String getMD5OfFile(String filePath) {
        String returnVal = "";
        InputStream input_ = null;
        try {
            input_ = new FileInputStream(filePath);
            byte[] buffer = new byte[1024];
            MessageDigest md5Hash = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // The loop ends once read returns -1. Reads that return zero bytes add nothing to the
            // digest.
            while (numRead != -1) {
                numRead = input_.read(buffer);
                if (numRead > 0)
                    md5Hash.update(buffer, 0, numRead);
            }
            byte [] md5Bytes = md5Hash.digest();
            returnVal = FileManager.bytesToHexString(md5Bytes);


        } catch (Exception e) {
            returnVal = null;

        } finally {
            if (input_ != null) {
                try {
                    input_.close();
                } catch (Exception e) {
                }
            }
        }
        return returnVal;
    } // end getMD5OfFile()

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking makes the byte unsigned, and single digits are zero-padded: 0x0A becomes
            // "0a" and 0xFF becomes "ff". A 16-byte MD5 gives 32 characters.
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    } // end bytesToHexString()

    public static float roundFloatNumber(float d, int decimalPlace) {
        // эта функция корректно округляет
        float result = 0;
        // Going through Float.toString rounds the shortest decimal form rather than the exact
        // binary value. 1.005f becomes "1.005", which rounds to 1.01, whereas new
        // BigDecimal(1.005f) would be 1.00499... and round to 1.00. The result is converted back
        // to the nearest float.
        BigDecimal bd = new BigDecimal(Float.toString(d));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        result = bd.floatValue();
        return result;
    } // end roundFloatNumber()

    /** возвращает список всех подпапок (всех, включая дочерние субпапки дочерних субпапок и т.д.)
     *
     * @param parentDir - папка, в которой ищем все папки
     * @return - список с массивами-парами:
     * * - первый элемент массива является родительской папкой для второго элемента массива
     *
     */
    public ArrayList<ArrayList<File>> getListDirs(File parentDir) {
        // Each pair is added before recursing, so a parent's pair comes before its children's
        // pairs. The first element is always the immediate parent, not the starting folder.
        ArrayList<ArrayList<File>> inDirs = new ArrayList<ArrayList<File>>();
        File[] files = listFilesOf(parentDir);
        for (File file : files) {
            if (file.isDirectory()) {
                ArrayList<File> thisObject = new ArrayList<File>();
                thisObject.add(parentDir);
                thisObject.add(file);
                inDirs.add(thisObject);
                inDirs.addAll(getListDirs(file));
            }
        }
        return inDirs;
    } // end get ALL (full) dirs list

    public ArrayList<ArrayList<File>> getListFiles_full(File parentDir) {
        // Only files produce pairs, and directories contribute only through recursion. Each pair
        // names the file's own folder as the parent.
        ArrayList<ArrayList<File>> inFiles = new ArrayList<>();
        File[] files = listFilesOf(parentDir);
        for (File file : files) {
            if (file.isDirectory()) {
                inFiles.addAll(getListFiles_full(file));
            } else {
                ArrayList<File> thisObject = new ArrayList<>();
                thisObject.add(parentDir);
                thisObject.add(file);
                inFiles.add(thisObject);
            }
        }
        return inFiles;
    } // end get (full) files list

    //возвращаем ВСЕ файлы, которые ТОЛЬКО ЛЕЖАТ в этой папке. Субпапки - не обрабатываем!
    public ArrayList<ArrayList<File>> getListFiles(File parentDir) {
        // Unlike getListFiles_full, this does not recurse, and directories in parentDir are
        // skipped.
        ArrayList<ArrayList<File>> inFiles = new ArrayList<>();
        File[] files = listFilesOf(parentDir);
        for (File file : files) {
            if (!file.isDirectory()) {
                ArrayList<File> thisObject = new ArrayList<>();
                thisObject.add(parentDir);
                thisObject.add(file);
                inFiles.add(thisObject);
            }
        }
        return inFiles;
    } // end get files list

    /** возвращает общий объем ВСЕХ файлов (включая дочерние файлы дочерних папок и т.д.
     * @param parentDir - заданная папка, весь размер которой считаем
     * @return - возвращаем размер в байтах
     */
    public long getDirSizeInBytes(File parentDir) {
        // Only file lengths are summed, so directories add nothing themselves and an unreadable
        // folder counts as 0.
        long result = 0;
        File[] files = listFilesOf(parentDir);
        for (File file : files) {
            if (file.isDirectory()) {
                result += getDirSizeInBytes(file);
            } else {
                result += file.length();
            }
        }
        return result;
    } // end getDirSizeInBytes()

    public String dirToMD5 (File parentDir,Boolean isShareUpdating){
        // calculate MD5 of each sub-file in it + calculate MD5 of all sub-dirs
        String result = "";
        File[] files = listFilesOf(parentDir);
        for (File file : files) {
            if (file.isDirectory()) {
                result += dirToMD5(file,isShareUpdating);
            } else {
                String md5OfFile = fileToMD5(file,isShareUpdating);
                // Because unreadable files are skipped, a folder whose files all fail to read
                // hashes the same string as an empty folder.
                if (md5OfFile != null) result += "%" + md5OfFile; //add MD5 of this file (one that cannot be read counts as absent)
            }
        } //sub-files and calculate MD5 of this dir
        result = ThisApp.getHelpFuncs().getMD5OfString(result);
        return result;
    }

    public void clearCashOfFilesMD5(){
        // The list is replaced rather than cleared, so any reference a caller still holds to the
        // old list keeps its entries.
        hashedFilesAtSession = new ArrayList<HashMap<String,String>>();
    }

    public int getTotalFilesCountFromSelectedFilesList (List<File> selectedFiles){
        // Every selected entry counts once, and each directory also adds all nested files and
        // folders below it. A folder holding 2 files and a subfolder with 1 file counts 1 + 3 + 1
        // = 5.
        int result = selectedFiles.size();
        for (File thisFile:selectedFiles) {
            if(thisFile.isDirectory()){
                // The shared counters are reset for each directory, because the recursive helpers
                // only increment them.
                filesCount = 0;
                dirsCount = 0;
                getFilesCount_full(thisFile);
                getDirsCount_full(thisFile);
                result += filesCount + dirsCount;
            }
        }
        return result;
    }

    private void getFilesCount_full(File parentDir) {
        File[] files = listFilesOf(parentDir);
        for (File thisFile : files) {
            if (thisFile.isDirectory()) {
                getFilesCount_full(thisFile);
            } else {
                filesCount++;
            }
        }
    } // end getFilesCount_full


    /**
     * Each folder below parentDir is counted once before descending into it.
     */
    private void getDirsCount_full(File parentDir) {    //считаем только дочерние папки ниже родительской, саму родительскую папку не учитываем для счета!
        File[] files = listFilesOf(parentDir);
        for (File file : files) {
            if (file.isDirectory()) {
                dirsCount++;
                getDirsCount_full(file);
            }
        }
    } // end getDirsCount_full

    //папку не прочитать (или её уже нет): она читается как пустая
    private static File[] listFilesOf(File dir) {
        // listFiles returns null for a plain file or on an I/O error. Callers therefore get an
        // empty array and simply stop recursing.
        File[] files = dir.listFiles();
        return files != null ? files : new File[0];
    }

    public boolean areFileOrDirExists(String fullNameWithPath) {
        boolean result = false;
        File object_ = new File(fullNameWithPath);
        // This is true for an existing file or directory alike.
        result = object_.exists(); //check this path is a file/dir that exists
        return result;
    } // end areFileOrDirExists()
}
