/*
 * Static helpers that the download code uses to check the device: the network, external storage,
 * free space and the API level. It also shows toasts and logs the download events.
 */
package org.cocos2dx.utiljfcp.bitmap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

public class DeviceInfo {

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable; the tests' network(false)
        // relies on this.
        return ni != null && ni.isConnected();
    }

    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Free bytes on the file system that holds path.
     */
    public static long getAvailableSize(String path) {
        // Counts only the bytes available to the app on that file system, through StatFs.
        return new StatFs(path).getAvailableBytes();
    }

    /**
     * Whether the platform has Notification.Builder.
     */
    public static boolean isNewApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static void showToast(Context ctx, String text, int duration) {
        Toast.makeText(ctx, text, duration).show();
    }

    /**
     * A stand-in for the report to the ad service, which is not part of this library: it only
     * logs the event (3 download started, 4 download finished) under the tag "DeviceInfo".
     */
    public static void reportDownloadEvent(Context ctx, int event, int adId) {
        // DownloadManagerTest.reported matches this message exactly, so changing its wording
        // breaks those checks.
        Log.i("DeviceInfo", "download event " + event + " for ad " + adId);
    }
}
