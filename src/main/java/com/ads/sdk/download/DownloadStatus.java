/*
 * Holds the outcome of one download: a status code, the source URL, the file name and path, a
 * progress value and a success flag. A new instance starts as STATUS_ERROR and not successful,
 * with empty strings and zero progress. Status and success are separate fields that are set
 * independently, so a caller must know which one the producer fills in.
 */
package com.ads.sdk.download;

public class DownloadStatus {

    public static final int STATUS_OK = 100;
    public static final int STATUS_ERROR = 101;

    private int status = STATUS_ERROR;
    private String url = "";
    private String fileName = "";
    private String filePath = "";
    private int progress = 0;
    private boolean success = false;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }



    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
