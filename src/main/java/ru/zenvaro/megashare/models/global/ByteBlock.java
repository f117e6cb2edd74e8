/*
 * Carries one block of file data as Base64 text, together with the ids of the device sending it
 * and the device receiving it.
 */
package ru.zenvaro.megashare.models.global;

public class ByteBlock {
    /**
     * Starts as a non-null string, so the getter returns null only after setBase64Block(null) has
     * been called.
     */
    private String base64Block = "";
    private int uploaderDevice_id = 0;
    private int downloaderDevice_id = 0;

    public String getBase64Block() {
        return base64Block;
    }

    public void setBase64Block(String base64Block) {
        this.base64Block = base64Block;
    }

    public int getUploaderDevice_id() {
        return uploaderDevice_id;
    }

    public void setUploaderDevice_id(int uploaderDevice_id) {
        this.uploaderDevice_id = uploaderDevice_id;
    }

    public int getDownloaderDevice_id() {
        return downloaderDevice_id;
    }

    public void setDownloaderDevice_id(int downloaderDevice_id) {
        this.downloaderDevice_id = downloaderDevice_id;
    }
}
