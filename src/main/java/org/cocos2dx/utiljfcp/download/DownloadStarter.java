package org.cocos2dx.utiljfcp.download;

import android.os.Bundle;
import android.os.Message;

import org.cocos2dx.utiljfcp.callback.DownloadCallback;

/**
 * Creates or reuses the task for key off the caller's thread. startThreads then blocks this thread
 * until the download ends.
 */
class DownloadStarter extends Thread {
    private final int appId;
    private final String baseUrl;
    private final String key;
    private final DownloadCallback listener;

    /**
     * appId receives the mode passed in by DownloadManager2.startTask.
     */
    DownloadStarter(String fileName, int appId, String downloadAddr, DownloadCallback listener) {
        this.key = fileName;
        this.appId = appId;
        this.baseUrl = downloadAddr;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            Bundle b;
            DownloadTask hd;
            synchronized (DownloadManager2.tasks) {
                hd = (DownloadTask) DownloadManager2.tasks.get(this.key);
                if (hd == null) {
                    hd = new DownloadTask(DownloadManager2.context, DownloadManager2.handler, this.appId, this.baseUrl, this.key, this.listener);
                    DownloadManager2.tasks.put(this.key, hd);
                }
            }
            // A task that still has live threads is left alone.
            if (!hd.isRunning()) {
                hd.reset(true);
                if (hd.initialize()) {
                    hd.startThreads();
                } else if (hd.getFailCount() >= 15) {
                    hd.cancel();
                    if (DownloadManager2.tasks.get(this.key) != null) {
                        DownloadManager2.tasks.remove(this.key);
                    }
                } else {
                    // Schedule another attempt in 2 seconds.
                    Message m = new Message();
                    b = new Bundle();
                    // The address is rebuilt as baseUrl plus key, and DownloadHandler splits it
                    // apart again.
                    b.putString("URL", new StringBuilder(String.valueOf(this.baseUrl)).append(this.key).toString());
                    b.putInt("APPID", this.appId);
                    m.what = 10022;
                    m.obj = this.listener;
                    m.setData(b);
                    DownloadManager2.handler.sendMessageDelayed(m, 2000);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
