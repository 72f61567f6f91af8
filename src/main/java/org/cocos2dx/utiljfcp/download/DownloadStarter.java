/*
 * A background thread that prepares and launches one mode-based download. It finds or creates the
 * DownloadTask for its key while holding the lock on the shared tasks map, so starters with the
 * same key share a task. When the task has no live threads, it resets and saves the state, then
 * initializes. On success it runs startThreads on this thread. After 15 or more failed
 * preparations the task is cancelled and dropped. Otherwise a 10022 message asks DownloadHandler
 * to dispatch again.
 */
package org.cocos2dx.utiljfcp.download;

import android.os.Bundle;
import android.os.Message;

import org.cocos2dx.utiljfcp.callback.DownloadCallback;

class DownloadStarter extends Thread {
    private final int mode;
    private final String baseUrl;
    private final String key;
    private final DownloadCallback listener;

    DownloadStarter(String fileName, int mode, String baseUrl, DownloadCallback listener) {
        this.key = fileName;
        this.mode = mode;
        this.baseUrl = baseUrl;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            DownloadTask task;
            synchronized (DownloadManager2.tasks) {
                task = (DownloadTask) DownloadManager2.tasks.get(this.key);
                if (task == null) {
                    task = new DownloadTask(DownloadManager2.context, DownloadManager2.handler, this.mode, this.baseUrl, this.key, this.listener);
                    DownloadManager2.tasks.put(this.key, task);
                }
            }
            // A task whose worker threads are still alive is left alone, so a repeated dispatch
            // does not start a second set of threads.
            if (!task.isRunning()) {
                task.reset(true);
                if (task.initialize()) {
                    // startThreads blocks this thread while it polls the workers every 3 seconds.
                    task.startThreads();
                } else if (task.getFailCount() >= 15) {
                    task.cancel();
                    if (DownloadManager2.tasks.get(this.key) != null) {
                        DownloadManager2.tasks.remove(this.key);
                    }
                } else {
                    // Schedule another attempt in 2 seconds.
                    Message m = new Message();
                    Bundle b = new Bundle();
                    b.putString("URL", this.baseUrl + this.key);
                    b.putInt("MODE", this.mode);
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
