/*
 * Immutable description of one config file: its local file name, its local directory and the
 * remote URL it is downloaded from. All three are fixed in the constructor and exposed only
 * through getters.
 */
package com.melleria.config.task;

/**
 * 一个配置文件：本地文件名、本地目录、远程下载地址
 */
public class ConfigTask {
    private String fileName;
    private String filePath;
    private String downloadUrl;

    public ConfigTask(String fileName, String filePath, String downloadUrl) {
        this.fileName = fileName;
        this.filePath = filePath;
        this.downloadUrl = downloadUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
