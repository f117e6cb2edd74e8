/*
 * Read-only description of a found file with its sizes, rating counts, owner ids and online flags;
 * there are no setters, and nothing in the class assigns the fields beyond their initial values.
 */
package ru.zenvaro.megashare.models.input;

public class FoundedFile {
    private String file_id = "0";
    private String filename = "";
    private String desc = "";
    private String md5HashOfFile = "";
    private String megalink = "";
    /**
     * Sizes are kept as text, defaulting to "0.0", so callers must parse them before doing
     * arithmetic.
     */
    private String fileSize_Mb = "0.0";
    private String fileSize_Gb = "0.0";
    private String likesCount = "0";
    private String dislikesCount = "0";
    private String device_id = "0";
    private String user_id = "0";
    private int osType = 0;
    private int isOnline = 0;
    private int fileBlocksCount = 0;
    private boolean isFTCOnline = false;

    public String getFile_id() {
        return file_id;
    }

    public String getFilename() {
        return filename;
    }

    public String getDesc() {
        // This is the only getter that replaces null with an empty string; every other String
        // getter returns its field as stored, null included.
        return desc == null ? "" : desc;
    }

    public String getMd5HashOfFile() {
        return md5HashOfFile;
    }

    public String getMegalink() {
        return megalink;
    }

    public String getFileSize_Mb() {
        return fileSize_Mb;
    }

    public String getFileSize_Gb() {
        return fileSize_Gb;
    }

    public String getLikesCount() {
        return likesCount;
    }

    public String getDislikesCount() {
        return dislikesCount;
    }

    public String getDevice_id() {
        return device_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public int getOsType() {
        return osType;
    }

    /**
     * Returns the int flag itself rather than a boolean, unlike isFTCOnline.
     */
    public int isOnline() {
        return isOnline;
    }

    public int getFileBlocksCount() {
        return fileBlocksCount;
    }

    public boolean isFTCOnline() {
        return isFTCOnline;
    }

}
