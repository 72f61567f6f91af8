/*
 * A started, unbound service that passes each start intent to the single DownloadManager created
 * in onCreate. START_NOT_STICKY means the system does not restart it after killing it.
 */
package org.cocos2dx.utiljfcp.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by a click on a download notification, whose intent carries the AdItem as "APPINFO":
 * hands each intent to its DownloadManager, which resumes or starts that download.
 */
public class DownloadService extends Service {
    DownloadManager manager;

    @Override
    public void onCreate() {
        manager = new DownloadManager(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        manager.handleIntent(intent);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
