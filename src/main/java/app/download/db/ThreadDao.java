/*
 * Stores each download thread's byte range and finished count in a SQLite table so an interrupted
 * download can resume. Rows are keyed by URL and thread id. Callers insert a row per thread,
 * update its finished count as bytes arrive, load every row for a URL on resume, and delete them
 * by URL. Each method opens the database through the helper when it is called.
 */
package app.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.download.model.ThreadInfo;

import java.util.ArrayList;

// 下载线程记录的数据库，保存暂停时的进度以便续传
public class ThreadDao extends SQLiteOpenHelper {

    public ThreadDao(Context context) {
        super(context, "download.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created. Nothing here makes url plus thread_id
        // unique, so isExists is how a caller checks before inserting.
        db.execSQL("create table thread_info(_id integer primary key autoincrement, "
                + "thread_id integer, url text, start integer, end integer, finished integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * ThreadInfo.id goes into the thread_id column, while _id is assigned by SQLite.
     */
    public void insertThread(ThreadInfo threadInfo) {
        ContentValues values = new ContentValues();
        values.put("thread_id", threadInfo.id);
        values.put("url", threadInfo.url);
        values.put("start", threadInfo.start);
        values.put("end", threadInfo.end);
        values.put("finished", threadInfo.finished);
        getWritableDatabase().insert("thread_info", null, values);
    }

    public void deleteThread(String url) {
        getWritableDatabase().delete("thread_info", "url = ?", new String[] { url });
    }

    /**
     * Only the finished column of the row that matches both url and thread id changes; start and
     * end stay as they were inserted.
     */
    public void updateFinished(String url, int threadId, int finished) {
        ContentValues values = new ContentValues();
        values.put("finished", finished);
        getWritableDatabase().update("thread_info", values, "url = ? and thread_id = ?",
                new String[] { url, String.valueOf(threadId) });
    }

    /**
     * Columns are selected in the constructor's parameter order, and an unknown URL gives an empty
     * list.
     */
    public ArrayList<ThreadInfo> loadThreads(String url) {
        ArrayList<ThreadInfo> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "select thread_id, url, start, end, finished from thread_info where url = ?", new String[] { url })) {
            while (cursor.moveToNext()) {
                list.add(new ThreadInfo(cursor.getInt(0), cursor.getString(1), cursor.getInt(2),
                        cursor.getInt(3), cursor.getInt(4)));
            }
        }
        return list;
    }

    public boolean isExists(String url, int threadId) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "select 1 from thread_info where url = ? and thread_id = ?",
                new String[] { url, String.valueOf(threadId) })) {
            return cursor.moveToNext();
        }
    }
}
