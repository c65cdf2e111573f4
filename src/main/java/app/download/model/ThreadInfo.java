/*
 * Holds one download thread's byte range, start to end, and how many bytes of it are finished,
 * tied to a URL.
 */
package app.download.model;

// 下载线程信息：负责的字节范围与已完成的字节数
public class ThreadInfo {
    public int id;
    public String url;
    public int start;
    public int end;
    public int finished;

    public ThreadInfo(int id, String url, int start, int end, int finished) {
        this.id = id;
        this.url = url;
        this.start = start;
        this.end = end;
        this.finished = finished;
    }
}
