/*
 * Runs a task's initialize call off the caller's thread. On success it starts the download
 * threads; on failure it posts 10023 with the failure count after a one-second delay.
 */
package org.cocos2dx.utiljfcp.download;

import android.os.Message;

class RetryThread extends Thread {
    final DownloadManager manager;
    private final DownloadTask task;

    RetryThread(DownloadManager manager, DownloadTask task) {
        this.manager = manager;
        this.task = task;
    }

    public void run() {
        if (task.initialize()) {
            task.startThreads();
        } else {
            Message msg = new Message();
            msg.what = 10023;
            msg.obj = task.taskInfo;
            msg.arg1 = task.getFailCount();
            manager.handler.sendMessageDelayed(msg, 1000);
        }
    }
}
