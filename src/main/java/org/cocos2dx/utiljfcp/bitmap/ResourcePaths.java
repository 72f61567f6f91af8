/*
 * Gives the root folder on external storage that FileNaming appends its paths to.
 */
package org.cocos2dx.utiljfcp.bitmap;

import android.os.Environment;

public class ResourcePaths {

    /**
     * The library's folder on external storage, ending in '/'.
     */
    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/utiljfcp/";
    }
}
