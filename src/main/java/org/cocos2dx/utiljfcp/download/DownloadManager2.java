/*
 * Starts mode-based downloads and holds their shared state. dispatch checks DownloadCache for the
 * file name. A record whose file is missing or empty on disk is deleted, and a leftover entry
 * without a record is removed. Every branch then starts a DownloadStarter thread. The static tasks
 * map, keyed by file name, holds the DownloadTask objects that DownloadStarter creates and
 * DownloadHandler removes. setContext must be called before dispatch, because the cache lookup and
 * every new task read the static context.
 */
package org.cocos2dx.utiljfcp.download;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.utiljfcp.bitmap.ResourcePaths;
import org.cocos2dx.utiljfcp.callback.DownloadCallback;
import org.cocos2dx.utiljfcp.prefs.DownloadCache;

public class DownloadManager2 {
    static Context context;
    public static Map tasks = Collections.synchronizedMap(new HashMap());

    public static String buildPath(int mode, String fileName) {
        // Mode 2 and file "a" give the storage path, then "2/a.data". No separator is added after
        // the storage path, so that path must end with one.
        return ResourcePaths.getExternalStoragePath() + mode + "/" + fileName + ".data";
    }

    public static void startIfAbsent(int mode, String baseUrl, String key, DownloadCallback listener) {
        // The key appears only once a starter thread has put its task. Two calls made before that
        // both dispatch, and the starters then share one task through their synchronized lookup.
        if (!tasks.containsKey(key)) {
            dispatch(baseUrl, key, mode, listener);
        }
    }

    public static void setContext(Context pContext) {
        context = pContext;
    }

    public static void dispatch(String baseUrl, String fileName, int mode, DownloadCallback listener) {
        if (DownloadCache.getInstance(context).hasRecord(fileName)) {
            if (isDownloaded(mode, fileName)) {
                startTask(baseUrl, fileName, mode, listener);
            } else {
                DownloadCache.getInstance(context).delete(fileName);
                startTask(baseUrl, fileName, mode, listener);
            }
        } else if (DownloadCache.getInstance(context).hasEntry(fileName)) {
            DownloadCache.getInstance(context).removeEntry(fileName);
            startTask(baseUrl, fileName, mode, listener);
        } else {
            startTask(baseUrl, fileName, mode, listener);
        }
    }

    public static void startTask(String baseUrl, String fileName, int mode, DownloadCallback listener) {
        new DownloadStarter(fileName, mode, baseUrl, listener).start();
    }

    public static boolean isDownloaded(int mode, String fileName) {
        String path = buildPath(mode, fileName);
        File f = new File(path);
        // A file of zero length counts as not downloaded, so its cache record gets deleted.
        if (!f.exists() || f.length() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Created when the class is first initialized, so it is bound to the looper of the thread that
     * does that.
     */
    static final Handler handler = new DownloadHandler();
}
