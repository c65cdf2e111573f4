/*
 * Describes one file to download: its URL, name, total length, bytes finished and target path. It
 * is Serializable so it can travel as an Intent extra.
 */
package app.download.model;

import java.io.Serializable;

// 下载文件信息，作为Intent参数传给下载服务
public class FileInfo implements Serializable {
    public int id;
    public String url;
    public String fileName;
    public long length;
    public int finished;
    public String filePath;

    public FileInfo(int id, String url, String fileName, long length, int finished, String filePath) {
        this.id = id;
        this.url = url;
        this.fileName = fileName;
        this.length = length;
        this.finished = finished;
        this.filePath = filePath;
    }
}
