/*
 * Handles messages posted to the download handler. Codes 10014, 10015 and 10016 cancel the task
 * stored under the file name in the shared DownloadManager2.tasks map, reset its state without
 * saving it, and remove it from the map; 10016 also deletes its cache record first. Code 10022
 * rebuilds the base URL and file name from the bundled "URL" string and dispatches the download
 * again with the bundled mode and the callback carried in msg.obj. Any other code is ignored.
 */
package org.cocos2dx.utiljfcp.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.cocos2dx.utiljfcp.bitmap.StringUtil;
import org.cocos2dx.utiljfcp.callback.DownloadCallback;

class DownloadHandler extends Handler {
    DownloadHandler() {
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        String fileName;
        switch (msg.what) {
            case 10014:
            case 10015:
            case 10016:
                // Stop and forget the task; 10016 also drops its cached progress.
                fileName = String.valueOf(msg.obj);
                // The map is looked up again for each call instead of once, so an unknown name
                // skips the whole block.
                if (DownloadManager2.tasks != null && DownloadManager2.tasks.get(fileName) != null) {
                    ((DownloadTask) DownloadManager2.tasks.get(fileName)).cancel();
                    ((DownloadTask) DownloadManager2.tasks.get(fileName)).reset(false);
                    if (msg.what == 10016) {
                        ((DownloadTask) DownloadManager2.tasks.get(fileName)).deleteCache(fileName);
                    }
                    DownloadManager2.tasks.remove(fileName);
                }
                break;
            case 10022:
                // Retry of a download that could not be prepared.
                Bundle data = msg.getData();
                if (data != null) {
                    String url = data.getString("URL");
                    if (url != null) {
                        // The "URL" string is baseUrl followed by key, as DownloadStarter builds
                        // it, and is split back into those two parts here.
                        String baseUrl = StringUtil.getBaseUrl(url);
                        fileName = StringUtil.getFileName(url);
                        int mode = data.getInt("MODE");
                        // A mode of 0 or less is never retried.
                        if (!StringUtil.isEmpty(url) && mode > 0) {
                            // msg.obj must be a DownloadCallback or null, otherwise the cast
                            // throws.
                            DownloadManager2.dispatch(baseUrl, fileName, mode, (DownloadCallback) msg.obj);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
