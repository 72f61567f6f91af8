/*
 * Keeps download progress in SQLite so an interrupted download can resume. Each byte range of a
 * file is one "records" row, keyed by file key and threadId, and each file's state is one
 * "entries" row. A single instance built from the application context is shared, and every method
 * opens the database through SQLiteOpenHelper as it goes. The key is the apk, which also names the
 * files on disk, so clearFiles can delete them from the key alone.
 */
package org.cocos2dx.utiljfcp.prefs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.utiljfcp.bitmap.FileNaming;
import org.cocos2dx.utiljfcp.download.DownloadInfo;

/**
 * The download cache, one SQLite database. "records" holds each byte range of a download, keyed
 * by file key and threadId; "entries" holds each file's state (4 finished) and finish time.
 */
public class DownloadCache extends SQLiteOpenHelper {
    /**
     * This column order fixes the cursor indexes in readRanges: 0 is fileUrl and 7 is filePath.
     */
    private static final String[] RANGE_COLUMNS = {"fileUrl", "threadId", "startPos", "endPos", "completed", "fileSize", "fileId", "filePath"};
    private static DownloadCache instance;

    private DownloadCache(Context context) {
        super(context, "download.db", null, 1);
    }

    /**
     * Synchronized so that concurrent first calls create only one helper; the application context
     * keeps the shared instance from holding on to an Activity.
     */
    public static synchronized DownloadCache getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadCache(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // records has no unique key, so saving the same ranges twice keeps both copies, and
        // readRanges then returns both.
        db.execSQL("CREATE TABLE records (_id INTEGER PRIMARY KEY AUTOINCREMENT, fileUrl TEXT, threadId INTEGER,"
                + " startPos INTEGER, endPos INTEGER, completed INTEGER, fileSize INTEGER, fileId INTEGER, filePath TEXT)");
        // fileUrl as primary key allows one entry per file, which the replace in saveEntry relies
        // on.
        db.execSQL("CREATE TABLE entries (fileUrl TEXT PRIMARY KEY, state INTEGER, doneTime INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Each range is inserted as its own row with no enclosing transaction, so each insert commits
     * on its own.
     */
    public void saveSegments(List<DownloadInfo> segments) {
        SQLiteDatabase db = getWritableDatabase();
        for (DownloadInfo d : segments) {
            ContentValues v = new ContentValues();
            v.put("fileUrl", d.fileUrl);
            v.put("threadId", d.threadId);
            v.put("startPos", d.startPosition);
            v.put("endPos", d.endPosition);
            v.put("completed", d.completed);
            v.put("fileSize", d.fileSize);
            v.put("fileId", d.fileId);
            v.put("filePath", d.filePath);
            db.insert("records", null, v);
        }
    }

    /**
     * The ranges of key in threadId order.
     */
    public ArrayList<DownloadInfo> getSegments(String key) {
        return readRanges("fileUrl = ?", new String[]{key});
    }

    /**
     * Every key's ranges, the keys in the order in which they were saved.
     */
    public Map<String, List<DownloadInfo>> getAllRecords() {
        Map<String, List<DownloadInfo>> records = new LinkedHashMap<>();
        for (DownloadInfo d : readRanges(null, null)) {
            records.computeIfAbsent(d.fileUrl, k -> new ArrayList<>()).add(d);
        }
        return records;
    }

    private ArrayList<DownloadInfo> readRanges(String where, String[] args) {
        ArrayList<DownloadInfo> ranges = new ArrayList<>();
        // Rows are ordered by threadId and then by insertion, so a key's ranges come back in split
        // order.
        try (Cursor c = getReadableDatabase().query("records", RANGE_COLUMNS, where, args, null, null, "threadId, _id")) {
            while (c.moveToNext()) {
                // Index 6 is fileId, 0 is fileUrl and 7 is filePath, following RANGE_COLUMNS; the
                // range fields are set afterward.
                DownloadInfo d = new DownloadInfo(c.getInt(6), c.getString(0), c.getString(7));
                d.threadId = c.getInt(1);
                // Positions and sizes are read with getInt, so their values must fit in an int.
                d.startPosition = c.getInt(2);
                d.endPosition = c.getInt(3);
                d.completed = c.getInt(4);
                d.fileSize = c.getInt(5);
                ranges.add(d);
            }
        }
        return ranges;
    }

    public void updateProgress(int threadId, int completed, String key) {
        ContentValues v = new ContentValues();
        v.put("completed", completed);
        // Changes only the completed count of range threadId of key; when no row matches, nothing
        // changes.
        getWritableDatabase().update("records", v, "fileUrl = ? AND threadId = ?", new String[]{key, String.valueOf(threadId)});
    }

    public boolean hasRecord(String key) {
        return count("records", "fileUrl = ?", key) > 0;
    }

    /**
     * Deletes the ranges of key and keeps its entry.
     */
    public void delete(String key) {
        getWritableDatabase().delete("records", "fileUrl = ?", new String[]{key});
    }

    /**
     * Deletes all that is kept for key: its ranges and its entry.
     */
    public void deleteRecord(String key) {
        // Deletes the ranges first and then the entry; deleting a key that is not there is no
        // error.
        delete(key);
        removeEntry(key);
    }

    public void saveState(String key, int state) {
        // A plain state change sets doneTime back to 0, because the replace writes the whole row.
        saveEntry(key, state, 0);
    }

    public void saveInfo(DownloadInfo info) {
        saveEntry(info.fileUrl, info.fileState, info.doneTime);
    }

    private void saveEntry(String key, int state, long doneTime) {
        ContentValues v = new ContentValues();
        v.put("fileUrl", key);
        v.put("state", state);
        v.put("doneTime", doneTime);
        // CONFLICT_REPLACE removes any existing row for the key and inserts the new one, so the
        // latest save wins.
        getWritableDatabase().insertWithOnConflict("entries", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean hasEntry(String key) {
        return count("entries", "fileUrl = ?", key) > 0;
    }

    public void removeEntry(String key) {
        getWritableDatabase().delete("entries", "fileUrl = ?", new String[]{key});
    }

    /**
     * Whether key has an entry that is not finished.
     */
    public boolean hasPartial(String key) {
        // A key with no entry counts as not partial, just like a finished one.
        return count("entries", "fileUrl = ? AND state != 4", key) > 0;
    }

    private long count(String table, String where, String key) {
        // queryNumEntries counts the rows that match where, with key bound to its single
        // placeholder.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), table, where, new String[]{key});
    }

    /**
     * Deletes the package and partial files of key, which FileNaming names after key alone.
     */
    public void clearFiles(String key) {
        // Passing adId 0 works because FileNaming ignores the id; deleting a file that is missing
        // just returns false.
        new File(FileNaming.apkPath(0, key)).delete();
        new File(FileNaming.tempPath(0, key)).delete();
    }

    public void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        // Empties both tables but leaves every file on disk.
        db.delete("records", null, null);
        db.delete("entries", null, null);
    }
}
