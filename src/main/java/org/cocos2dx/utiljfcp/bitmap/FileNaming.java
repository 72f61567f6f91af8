/*
 * Builds the external-storage paths of ad packages and of their partial downloads, and moves a
 * finished partial file into place.
 */
package org.cocos2dx.utiljfcp.bitmap;

import java.io.File;

/**
 * Where ad packages are kept. Files are named after apk alone, the key of every task and cache
 * row, so DownloadCache.clearFiles finds them by key; adId names no file.
 */
public class FileNaming {

    public static String apkPath(int adId, String apk) {
        // adId is ignored, so ads with the same apk share one path; for example, apk "game.apk"
        // gives the root folder plus "apk/game.apk".
        return ResourcePaths.getExternalStoragePath() + "apk/" + apk;
    }

    /**
     * The partial file that DownloadTask writes until the package is complete.
     */
    public static String tempPath(int adId, String apk) {
        return apkPath(adId, apk) + ".tmp";
    }

    /**
     * Gives the partial ".tmp" path, not the path of the finished package.
     */
    public static String buildPath(int adId, String apk) {
        return tempPath(adId, apk);
    }

    public static boolean tempExists(int adId, String apk) {
        return new File(tempPath(adId, apk)).exists();
    }

    /**
     * Whether the partial package is there to continue, the same as tempExists.
     */
    public static boolean apkExists(int adId, String apk) {
        return tempExists(adId, apk);
    }

    /**
     * Renames the finished temp file to the package path; false when there was nothing to rename.
     */
    public static boolean renameIfReady(String temp, String apk) {
        return new File(temp).renameTo(new File(apk));
    }
}
