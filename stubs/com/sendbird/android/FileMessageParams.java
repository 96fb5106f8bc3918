// Stand-in for the SendBird SDK class FileMessageParams, written from the app's calls.
package com.sendbird.android;

/** What a file message carries; the file must already be uploaded (fileUrl). */
public class FileMessageParams {
    private String fileName;
    private String mimeType;
    private String fileUrl;
    private int fileSize;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }
}
