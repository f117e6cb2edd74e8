/*
 * Serves a file in numbered blocks and rebuilds a file by appending blocks, with each block
 * carried as Base64 text that is gzip-compressed and Base64-encoded again. Reads keep an open
 * RandomAccessFile per path in a shared list so that consecutive block requests for the same file
 * reuse one handle. A timer started by the constructor runs a background sweep every 15 seconds
 * that closes handles idle for a minute or more. Reads and the sweep lock the same instance
 * monitor. Writes check the target's MD5 against the expected hash before appending.
 */
package ru.zenvaro.megashare.managers;

import android.util.Base64;

import com.arasthel.asyncjob.AsyncJob;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import ru.zenvaro.megashare.ThisApp;

public class FileIOHelper {
    /**
     * Each entry is a map with keys "filePath" (String), "raf" (the open RandomAccessFile) and
     * "lastCall" (Long millis of last use). Entries are added only by getByteBlockFromFile and
     * removed only by the sweep.
     */
    private ArrayList<HashMap<String, Object>> randomAccessFiles = new ArrayList<>();
    private Timer clearChacheTimer;

    public FileIOHelper() {
        // The sweep timer is started from a background job, so the first sweep comes 15 seconds
        // after that job runs.
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                startClearCacheTimer();
            }
        });
    }


    // synchronized: block reads run in parallel background jobs that share the cached files (and
    // their file pointers) with the cleanup job.
    public synchronized void getByteBlockFromFile(String fullPath, int blockSize, long bytesOffset, OnReadCompleteListener listener) throws IOException {
        byte[] block = new byte[blockSize];
        RandomAccessFile raf = null;
        HashMap<String, Object> foundedCashedFile = null;

        //Try to search current file at cashe
        for (HashMap<String, Object> thisFile : randomAccessFiles) {
            // Lookup is a linear scan by exact path string and the first match wins. Two different
            // spellings of the same file get separate handles.
            if (((String) thisFile.get("filePath")).equals(fullPath)) {
                //It is ok, fount it
               foundedCashedFile = thisFile;
               raf = (RandomAccessFile)thisFile.get("raf");
                ThisApp.getLogHelper().logInfo("FileIOHelper", "Открыл файл из КЭША...");

                break;
            }
        }

        File file = new File(fullPath);
        if (raf == null) {
            //Did not find this file at RAM. Create new RAF-file object and cash it
            raf = new RandomAccessFile(file , "r");
            HashMap<String, Object> newFile = new HashMap<>();
            newFile.put("filePath", fullPath);
            newFile.put("raf", raf);
            // The new entry is stamped as used now, so the sweep cannot close it for at least a
            // minute.
            newFile.put("lastCall", System.currentTimeMillis());
            randomAccessFiles.add(newFile);

            ThisApp.getLogHelper().logInfo("FileIOHelper", "Открыл файл первый раз...");

        } else {
            //we got cashed RAF-obj
            int index_ = randomAccessFiles.indexOf(foundedCashedFile); //refresh last access time
            foundedCashedFile.put("lastCall", System.currentTimeMillis());
            randomAccessFiles.set(index_, foundedCashedFile);
        }

        // bytesOffset is a block index, not a byte offset, and the position is 4096 times it.
        // Index 0 goes to byte 0 and index 3 to byte 12288.
        if (bytesOffset == 0) {
            raf.seek(bytesOffset);
        } else {
            raf.seek(4096 * bytesOffset);
        }

        try {
            // readFully throws EOFException when fewer than blockSize bytes remain, which sends
            // the last partial block into the catch.
            raf.readFully(block);

        } catch (Exception e) {
            ThisApp.getLogHelper().logError("FileIOHelper", "Считываю конец файла...");
            //Maybe this reading was @ end of file, so read end of file
            long seek = file.length() - (4096 * bytesOffset);
            block = new byte[(int) seek];
            raf.seek(4096 * bytesOffset);
            raf.readFully(block);
        } //catch

        // The listener is called on the calling thread while this method still holds the instance
        // lock.
        String base64 = Base64.encodeToString(block, Base64.NO_WRAP);
        base64 = compressStringGzip(base64);
        listener.onReadComplete(base64);

    }

    /**
     * An existing file whose MD5 already equals normalMD5 is left alone and reported as unchanged
     * (true). Otherwise the block is appended and the new MD5 is reported with false.
     */
    public void appendByteBlockToFile (String fullPath, String bytesInBase64, String normalMD5, OnWriteCompleteListener listener) throws IOException {

        File file = new File(fullPath);
        if (file.exists()){
            //Check MD5 hash of current file
            String currentMD5 = ThisApp.getFileManager().fileToMD5(file,false);
            if(normalMD5.equals(currentMD5)){
                listener.onWriteComplete(currentMD5,true);
            } else {
                //MD5 hash changed, update file!

                byte[] block = Base64.decode(uncompressStringGzip(bytesInBase64), Base64.NO_WRAP);

                //writing bytes to an output stream in Java
                if (block.length != 4096){
                    ThisApp.getLogHelper().logError("FileIOHelper", "Сохраняю конец файла...");
                }
                // Append mode places the bytes after the current end. Block order in the file is
                // therefore the order of the calls.
                FileOutputStream output = new FileOutputStream (fullPath, true);
                try {
                    output.write(block);
                } finally {
                    output.close();
                }

                String newMD5 = ThisApp.getFileManager().fileToMD5(file,false);
                listener.onWriteComplete(newMD5,false);
            }
        } else {
            //File not exists, create it and write to file
            byte[] block = Base64.decode(uncompressStringGzip(bytesInBase64), Base64.NO_WRAP);

            //writing bytes to an output stream in Java
            if (block.length != 4096){
                ThisApp.getLogHelper().logError("FileIOHelper", "Сохраняю конец файла...");
            }
            // Append mode also creates the missing file, so this first block becomes its start.
            FileOutputStream output = new FileOutputStream (fullPath, true);
            try {
                output.write(block);
            } finally {
                output.close();
            }

            String newMD5 = ThisApp.getFileManager().fileToMD5(file,false);
            listener.onWriteComplete(newMD5,false);
        } //if file exists
    }

    public interface OnWriteCompleteListener {
        public void onWriteComplete(String fileMD5, Boolean isUnchanged);
    }

    /**
     * The output is Base64 of a 4-byte little-endian int holding normalString.length(), followed
     * by the gzip stream of the string's bytes in the default charset.
     */
    public String compressStringGzip(String normalString) throws IOException {
        byte[] blockcopy = ByteBuffer
                .allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(normalString.length())
                .array();
        ByteArrayOutputStream os = new ByteArrayOutputStream(normalString.length());
        GZIPOutputStream gos = new GZIPOutputStream(os) {
            {
                // The instance initializer reaches the protected Deflater field to set compression
                // level 2 instead of the default.
                def.setLevel(2);
            }
        };
        gos.write(normalString.getBytes());
        gos.close();
        os.close();
        byte[] compressed = new byte[os.toByteArray().length+4];
        System.arraycopy(blockcopy, 0, compressed, 0, 4);
        System.arraycopy(os.toByteArray(), 0, compressed, 4, os.toByteArray().length);
        return Base64.encodeToString(compressed, Base64.NO_WRAP);
    }

    public static String uncompressStringGzip(String compressedString) throws IOException {
        byte[] compressedStringInBytes = Base64.decode(compressedString, Base64.NO_WRAP);
        // The 4-byte length prefix is skipped and never read; only the gzip data after it is
        // decompressed.
        ByteArrayInputStream is = new ByteArrayInputStream(compressedStringInBytes, 4, compressedStringInBytes.length-4);
        GZIPInputStream gis = new GZIPInputStream(is, 32);
        StringBuilder string = new StringBuilder();
        byte[] data = new byte[32];
        int bytesRead;
        // The stream is read in 32-byte chunks, and each chunk is turned into a String with the
        // default charset.
        while ((bytesRead = gis.read(data)) != -1) {
            string.append(new String(data, 0, bytesRead));
        }
        gis.close();
        is.close();
        return string.toString();
    }

    /**
     * Any earlier timer is cancelled and replaced, so only one sweep schedule is ever active per
     * instance.
     */
    private void startClearCacheTimer() {
        if (clearChacheTimer == null) {
            clearChacheTimer = new Timer();
        } else {
            clearChacheTimer.cancel();
            clearChacheTimer = null;
            clearChacheTimer = new Timer();
        }

        // The first run comes after 15 seconds and then repeats every 15 seconds. Each run hands
        // its work to a separate background job.
        clearChacheTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                    @Override
                    public void doOnBackground() {
                        long currentTime = System.currentTimeMillis();
                        // This takes the same monitor as getByteBlockFromFile, so a handle is
                        // never closed while a read is using it.
                        synchronized (FileIOHelper.this) {
                            for (Iterator<HashMap<String, Object>> iterator = randomAccessFiles.iterator(); iterator.hasNext(); ) {
                                HashMap<String, Object> value = iterator.next();
                                long timeDiff = currentTime - ((Long) value.get("lastCall"));
                                // toMinutes truncates, so 59999 ms gives 0 and the entry is kept,
                                // while 60000 ms gives 1 and it is closed. With the 15-second
                                // period, an idle handle is closed between 60 and 75 seconds after
                                // its last use.
                                if (TimeUnit.MILLISECONDS.toMinutes(timeDiff) >= 1) {
                                    // The entry is removed through the iterator before closing. A
                                    // failed close is only printed, and the entry stays removed.
                                    iterator.remove();
                                    try {
                                        ((RandomAccessFile) value.get("raf")).close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    ThisApp.getLogHelper().logInfo("FileIOHelper", "УДАЛИЛ файл из КЭША...");
                                }
                            } //iterator
                        }
                    }
                });
            }

        }, 15000, 15000);
    }

    public interface OnReadCompleteListener {
        public void onReadComplete(String base64Block);
    }
}
