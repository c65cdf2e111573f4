/*
 * Downloads a file in byte ranges, one ChunkThread per range, each sending an HTTP Range request
 * and writing what arrives into the shared target file at that range's offset. Resuming works
 * through MainActivity.threadDao: each thread records itself, then starts at start plus finished.
 * All threads of one manager add to the same downloadedBytes counter, which drives throttled
 * "ACTION_UPDATE" broadcasts carrying a "finished" percentage and the url. Setting paused makes
 * running threads save progress and stop. On exceptions a thread saves progress and broadcasts
 * "failed".
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.download.model.FileInfo;
import app.download.model.ThreadInfo;
import app.file.open.FileOpener;

import com.dorvera.app.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadManager {
    /**
     * Running byte total for the whole file across every thread of this manager, including bytes
     * finished before a resume; progress percentages are computed from it against task.length.
     */
    public int downloadedBytes = 0;
    /**
     * Volatile so a value set from another thread is seen by the read loop, which checks it after
     * every buffer it writes.
     */
    public volatile boolean paused = false;
    public Context context;
    public FileInfo task;

    public DownloadManager(Context context, FileInfo task) {
        this.context = context;
        this.task = task;
    }

    public class ChunkThread extends Thread {
        public ThreadInfo threadInfo;
        public ChunkThread(ThreadInfo threadInfo) {
            this.threadInfo = threadInfo;
        }

        public void run() {
            // Insert download information of this thread into the database
            boolean isExists = MainActivity.threadDao.isExists(threadInfo.url, threadInfo.id);
            if (!isExists) {
                MainActivity.threadDao.insertThread(threadInfo);
            }

            // Downloading part
            HttpURLConnection conn = null;
            RandomAccessFile raf = null;
            InputStream is = null;
            try {
                URL url = new URL(threadInfo.url);
                conn = (HttpURLConnection) url.openConnection();
                // A stall longer than 3000 ms on a read throws, which sends the thread down the
                // catch path that saves progress and reports failure.
                conn.setReadTimeout(3000);
                conn.setRequestMethod("GET");
                // Resume point: with start 0, finished 1024 and end 4095, the header becomes
                // "bytes=1024-4095" and the file is written from offset 1024.
                int start = threadInfo.start + threadInfo.finished;

                // Set the start and end positions for partial download
                conn.setRequestProperty("Range", "bytes=" + start + "-" + threadInfo.end);
                File file = new File(task.filePath, task.fileName);
                // "rwd" writes content to storage synchronously on each write and creates the file
                // if absent; each thread opens its own handle and seeks to its own offset.
                raf = new RandomAccessFile(file, "rwd");
                raf.seek(start);
                Intent intent = new Intent("ACTION_UPDATE");
                // Adds bytes saved by an earlier run so the percentage covers the whole file, not
                // just this session.
                downloadedBytes += threadInfo.finished;

                // Status code 206 indicates partial download
                if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                    is = conn.getInputStream();
                    byte[] buffer = new byte[4096];
                    int len = -1;
                    long time = System.currentTimeMillis();
                    while ((len = is.read(buffer)) != -1) {
                        // Write to the file
                        raf.write(buffer, 0, len);

                        // Progress reporting
                        downloadedBytes += len;
                        // Throttles broadcasts to at most one per 500 ms. With 2500 of 10000 bytes
                        // done, the extra is (int)(0.25 * 100) = 25.
                        if (System.currentTimeMillis() - time > 500) {
                            time = System.currentTimeMillis();
                            intent.putExtra("finished", (int)(((float)(downloadedBytes) / task.length) * 100));
                            intent.putExtra("url", threadInfo.url);
                            Log.i("download %",""+(int)(((float)(downloadedBytes) / task.length) * 100));
                            context.sendBroadcast(intent);
                        }
                        // Checked after each written buffer, so a pause stops within one 4096-byte
                        // read; the saved value is the shared total, stored under this thread's
                        // url and id.
                        if (paused) {
                            // Save progress when paused
                            MainActivity.threadDao.updateFinished(threadInfo.url, threadInfo.id, downloadedBytes);
                            Log.i("下载暂停","finished---->" + downloadedBytes);
                            return;
                        }
                    }

                    // Download complete
                    intent.putExtra("finished",100);
                    intent.putExtra("url", threadInfo.url);
                    context.sendBroadcast(intent);
                    MainActivity.threadDao.deleteThread(threadInfo.url);
                    FileOpener.openFile(context,file);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // 下载出错：保存进度，并通知界面下载已中断
                MainActivity.threadDao.updateFinished(threadInfo.url, threadInfo.id, downloadedBytes);
                Intent failed = new Intent("ACTION_UPDATE");
                failed.putExtra("url", threadInfo.url);
                failed.putExtra("failed", true);
                context.sendBroadcast(failed);
            } finally {
                // Runs on success, pause, failure and the non-206 case alike, releasing the
                // connection, stream and file handle.
                try {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    if (is != null) {
                        is.close();
                    }
                    if (raf != null) {
                        raf.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
