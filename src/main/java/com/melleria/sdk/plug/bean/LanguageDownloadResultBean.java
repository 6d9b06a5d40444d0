/*
 * Holds a language file name and its download status string, with a toString for logging.
 */
package com.melleria.sdk.plug.bean;

/**
 * 语言文件下载结果：status "1" 成功，"0" 失败
 */
public class LanguageDownloadResultBean {

    private String fileName;
    private String status;

    public LanguageDownloadResultBean(String fileName, String status) {
        this.fileName = fileName;
        this.status = status;
    }

    public String getFileName() {
        return fileName;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "LanguageDownloadResultBean{fileName='" + fileName + "', status='" + status + "'}";
    }
}
