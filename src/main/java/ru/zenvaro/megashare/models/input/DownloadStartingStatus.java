/*
 * Read-only answer on whether a download may begin, with its download and file ids; fields that
 * are never filled stay false or 0.
 */
package ru.zenvaro.megashare.models.input;

public class DownloadStartingStatus {
    private int download_id = 0;
    private boolean canStartDownload = false;
    private int file_id = 0;

    public int getDownload_id() {
        return download_id;
    }

    public boolean isCanStartDownload() {
        return canStartDownload;
    }

    public int getFile_id() {
        return file_id;
    }

}
