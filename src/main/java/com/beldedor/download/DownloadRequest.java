/*
 * Holds one download's source url, expected md5, target path, retry count and listener.
 */
package com.beldedor.download;

public class DownloadRequest {

    public String url;
    public String md5;
    public String pkgName;
    public String savePath;
    public long size;
    public int retryCount;//下载失败的重试次数
    public DownloadQueue.DownloadListener listener;
}
