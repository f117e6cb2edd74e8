/*
 * Mutable holder naming a file, two device ids and a count of already downloaded blocks; each
 * getter returns its field unchanged and each setter stores any int without checking its range.
 */
package ru.zenvaro.megashare.models.global;

public class BlockRequest {
    /**
     * All four ints default to 0, so a field that was never set reads the same as one explicitly
     * set to 0.
     */
    private int file_id = 0;
    private int targetDbDevice_id = 0;
    private int downloaderDbDevice_id = 0;
    private int downloadedBlocksCount = 0;

    public int getFile_id() {
        return file_id;
    }

    public void setFile_id(int file_id) {
        this.file_id = file_id;
    }

    public int getTargetDbDevice_id() {
        return targetDbDevice_id;
    }

    public void setTargetDbDevice_id(int targetDbDevice_id) {
        this.targetDbDevice_id = targetDbDevice_id;
    }

    public int getDownloadedBlocksCount() {
        return downloadedBlocksCount;
    }

    public void setDownloadedBlocksCount(int downloadedBlocksCount) {
        this.downloadedBlocksCount = downloadedBlocksCount;
    }

    public int getDownloaderDbDevice_id() {
        return downloaderDbDevice_id;
    }

    public void setDownloaderDbDevice_id(int downloaderDbDevice_id) {
        this.downloaderDbDevice_id = downloaderDbDevice_id;
    }
}
