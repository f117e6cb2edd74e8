/*
 * Mutable local record of one download: the file and uploader device it belongs to, its name,
 * path, hash and link, progress as downloaded blocks out of blocksCount, a completion value and an
 * update time.
 */
package ru.zenvaro.megashare.models.local;

public class DownloadInfo {
    private int download_id = 0;
    private int uploaderDevice_id = 0;
    private int file_id = 0;
    private String filename = "";
    private String filenameWithPath = "";
    private String md5HashOfFile = "";
    /**
     * No setter compares downloadedBlocks with blocksCount, so keeping the first at or below the
     * second is left to callers.
     */
    private int blocksCount = 0;
    private int downloadedBlocks = 0;
    /**
     * An int rather than a boolean, and setComplete stores whatever value it is given.
     */
    private int complete = 0;
    /**
     * A long, so it can hold values beyond the int range, such as millisecond times; it stays 0
     * until setUpdateTime is called.
     */
    private long updateTime = 0;
    /**
     * Every String field starts non-null, and the setters store null as given without replacing
     * it.
     */
    private String megalink = "";

    public int getDownload_id() {
        return download_id;
    }

    public void setDownload_id(int download_id) {
        this.download_id = download_id;
    }

    public int getUploaderDevice_id() {
        return uploaderDevice_id;
    }

    public void setUploaderDevice_id(int uploaderDevice_id) {
        this.uploaderDevice_id = uploaderDevice_id;
    }

    public int getFile_id() {
        return file_id;
    }

    public void setFile_id(int file_id) {
        this.file_id = file_id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilenameWithPath() {
        return filenameWithPath;
    }

    public void setFilenameWithPath(String filenameWithPath) {
        this.filenameWithPath = filenameWithPath;
    }

    public String getMd5HashOfFile() {
        return md5HashOfFile;
    }

    public void setMd5HashOfFile(String md5HashOfFile) {
        this.md5HashOfFile = md5HashOfFile;
    }

    public int getBlocksCount() {
        return blocksCount;
    }

    public void setBlocksCount(int blocksCount) {
        this.blocksCount = blocksCount;
    }

    public int getDownloadedBlocks() {
        return downloadedBlocks;
    }

    public void setDownloadedBlocks(int downloadedBlocks) {
        this.downloadedBlocks = downloadedBlocks;
    }

    public int getComplete() {
        return complete;
    }

    public void setComplete(int complete) {
        this.complete = complete;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getMegalink() {
        return megalink;
    }

    public void setMegalink(String megalink) {
        this.megalink = megalink;
    }
}
