/*
 * Android service that prepares and starts file downloads. On ACTION_START a background thread
 * sends a GET to learn the file size, creates the target directory and file, sizes the file to
 * match, then posts the FileInfo to messageHandler. The handler builds a DownloadManager and
 * starts one chunk thread, resuming from a saved thread record if one exists. ACTION_STOP sets the
 * paused flag of the task stored in taskManager. Preparation failures are broadcast as
 * ACTION_UPDATE with failed set to true.
 */
package com.dorvera.app.download;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import app.download.DownloadManager;
import app.download.model.FileInfo;
import app.download.model.ThreadInfo;

import com.dorvera.app.MainActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DownloadService extends Service {

    // 下载任务管理类
    public DownloadManager taskManager = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 服务被系统重启时可能收到空的Intent
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // 获得Activity传来的参数
        if ("ACTION_START".equals(intent.getAction())) {
            FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
            // 开启线程获取文件长度，再通过Handler创建下载任务
            new DownloadThread(fileInfo).start();
            // 停止下载服务
        } else if ("ACTION_STOP".equals(intent.getAction())) {
            if (taskManager != null) {
                // 将当前的下载任务给暂停
                taskManager.paused = true;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public class DownloadThread extends Thread {
        public FileInfo fileInfo;

        public DownloadThread(FileInfo fileInfo) {
            super();
            this.fileInfo = fileInfo;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            RandomAccessFile raf = null;
            try {
                // 创建下载链接
                URL url = new URL(fileInfo.url);
                connection = (HttpURLConnection) url.openConnection();
                // 设置读取超时
                connection.setReadTimeout(3 * 1000);
                // 设置请求的方法
                connection.setRequestMethod("GET");
                // 获取文件的长度
                long length = -1L;
                // Length stays -1 unless the reply is 200 OK, and getContentLength also gives -1
                // when the size is unknown.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    length = connection.getContentLength();
                }
                if (length <= 0L) {
                    // Ends the thread without broadcasting a failure, so the interface hears
                    // nothing.
                    return;
                }
                File dir = new File(fileInfo.filePath);
                if (!dir.exists()) {
                    boolean dirCreate = dir.mkdirs();
                    Log.d("DORVERA", "创建文件：" + dirCreate);
                }
                // 创建本地文件
                File file = new File(dir, fileInfo.fileName);
                // Mode "rwd" writes file content synchronously to storage.
                raf = new RandomAccessFile(file, "rwd");
                // 设置本地文件的长度
                raf.setLength(length);
                // The length is stored before posting because the handler reads it when no saved
                // record exists.
                fileInfo.length = length;
                // 通知Handler创建下载线程
                messageHandler.obtainMessage(0, fileInfo).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
                // 准备下载出错时通知界面
                sendBroadcast(new Intent("ACTION_UPDATE").putExtra("url", fileInfo.url).putExtra("failed", true));
            } finally {
                try {
                    if (null != raf) {
                        raf.close();
                    }
                    if (null != connection) {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handler，负责接收下载任务，并创建相应的线程处理任务
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                FileInfo fileInfo = (FileInfo) msg.obj;
                // 创建任务下载线程开始处理任务
                taskManager = new DownloadManager(DownloadService.this, fileInfo);
                // Saved records are looked up by URL, so a repeated start for the same URL resumes
                // saved progress.
                ArrayList<ThreadInfo> threadsList = MainActivity.threadDao.loadThreads(taskManager.task.url);
                Thread thread;
                if (threadsList.size() == 0) {
                    // 创建一个开始下载的信息实体类对象
                    ThreadInfo threadInfo = new ThreadInfo(0, taskManager.task.url, 0, (int) taskManager.task.length, 0);
                    thread = taskManager.new ChunkThread(threadInfo);
                } else {
                    Log.i("download", "threads = " + threadsList.size());
                    // Only the first saved record is resumed, even when several exist.
                    thread = taskManager.new ChunkThread(threadsList.get(0));
                }
                thread.start();
            }
        }
    };
}
