/*
 * Coordinates ad-driven apk downloads, keeping a static map of DownloadTask objects and a
 * per-instance map of progress notifications, both keyed by apk url. Requests arrive through
 * handleIntent, startDownload or recoverTasks. dispatchTask checks the DownloadCache and the files
 * on disk to choose between resuming, restarting and adding a task. addTask registers the task and
 * starts a RetryThread that initializes it off the calling thread. Results come back as Message
 * codes to MessageHandler, which calls back into removeTask, addTask, dispatchTask and
 * updateProgress. At 100 percent the temp file becomes the apk and an install screen and
 * notification are shown.
 */
package org.cocos2dx.utiljfcp.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.utiljfcp.ad.AdItem;
import org.cocos2dx.utiljfcp.bitmap.DeviceInfo;
import org.cocos2dx.utiljfcp.bitmap.FileNaming;
import org.cocos2dx.utiljfcp.bitmap.NotificationHelper;
import org.cocos2dx.utiljfcp.prefs.AppPrefs;
import org.cocos2dx.utiljfcp.prefs.DownloadCache;

public class DownloadManager {

    Context context;
    DownloadCache database;

    /**
     * Shared by every manager instance and keyed by apk url. addTask caps it at five entries, and
     * when updateProgress empties it the whole download cache is cleared.
     */
    public static Map tasks = new HashMap();
    /**
     * One notification per apk url, created lazily so later progress updates reuse the same
     * object.
     */
    public Map notifications = new HashMap();
    /**
     * Receives the codes posted by this class and by RetryThread; a Handler built this way binds
     * to the Looper of the thread that constructs the manager.
     */
    public Handler handler = new MessageHandler(this);

    public DownloadManager(Context context) {
        this.context = context;
        database = DownloadCache.getInstance(this.context);
        // AppPrefs is initialized here because addTask and updateProgress read and write it.
        AppPrefs.init(this.context);
    }

    /**
     * Resumes stored downloads on a background ScanThread, and only when a network is available;
     * otherwise nothing is scheduled.
     */
    public void recoverTasks() {
        if (DeviceInfo.isNetworkAvailable(context)) {
            new ScanThread(this).start();
        }
    }

    /**
     * Handles an intent carrying an AdItem under the APPINFO extra. An unknown url is dispatched
     * as a new task. For a known task that is not running, it restarts the threads when a total
     * length is already known, or reruns initialization through a RetryThread when the length is
     * still zero. A running task is left alone.
     */
    public void handleIntent(Intent intent) {
        if (DeviceInfo.isNetworkAvailable(context)) {
            AdItem ai = (AdItem) intent.getSerializableExtra("APPINFO");
            if (ai != null) {
                DownloadTask task = (DownloadTask) tasks.get(ai.apk);
                if (task != null) {
                    if (!task.isRunning()) {
                        if (task.getTotalLength() > 0) {
                            pauseTask(task);
                        } else {
                            if (task.ready || task.isStopped() || (task.isPaused() && task.ready)) {
                                task.reset(true);
                                startCheckThread(task);
                            }
                        }
                    }
                } else {
                    dispatchTask(ai, false);
                }
            }
        }
    }

    /**
     * Cancels the task, optionally deletes its cached data, then resets it. With removeKey false
     * the reset task stays registered under its key. The notification entry is always dropped, so
     * the next update builds a fresh one.
     */
    public void removeTask(String key, boolean deleteCache,
                           boolean removeKey) {
        if (tasks.get(key) != null) {
            ((DownloadTask) tasks.get(key)).cancel();
            if (deleteCache) {
                ((DownloadTask) tasks.get(key)).deleteCache(key);
            }
            ((DownloadTask) tasks.get(key)).reset(false);
            if (removeKey) {
                tasks.remove(key);
            }
        }
        if (notifications.get(key) != null) {
            notifications.remove(key);
        }
    }

    /**
     * Below 100 this only refreshes the notification text; for example, 42 shows the in-progress
     * text with 42%. At exactly 100 it cancels and unregisters the task, then moves the temp file
     * to the apk path. If that succeeds, it opens the installer, switches the notification to the
     * done state and posts code 4.
     */
    public void updateProgress(AdItem ai, int progress) {
        if (ai != null) {
            Notification notification = (Notification) notifications.get(ai.apk);
            if (notification == null) {
                notification = NotificationHelper.buildDownloadNotification(context,
                        ai);
                notifications.put(ai.apk, notification);
            }
            if (progress == 100) {
                if (tasks.get(ai.apk) != null) {
                    ((DownloadTask) tasks.get(ai.apk)).cancel();
                    tasks.remove(ai.apk);
                    // The cache is wiped only when the last task finishes, so records of other
                    // downloads are kept.
                    if (tasks.size() <= 0) {
                        database.clearAll();
                    }
                }
                String path = FileNaming.tempPath(ai.adId, ai.apk);
                String apkPath = FileNaming.apkPath(ai.adId, ai.apk);
                // Everything after this depends on the rename; if it returns false, no install is
                // offered and no code 4 event is reported.
                if (FileNaming.renameIfReady(path, apkPath)) {
                    Intent intent = NotificationHelper
                            .createApkInstallIntent(apkPath);
                    context.startActivity(intent);
                    if (notification != null) {
                        PendingIntent pi = NotificationHelper
                                .createApkInstallPendingIntent(context,
                                        apkPath, ai.adId);
                        notification.tickerText = "下载完成";
                        notification.icon = android.R.drawable.stat_sys_download_done;
                        notification.contentIntent = pi;
                        // With the preference set to 1, the finished notice cannot be swiped away;
                        // the assignment replaces any flags set before.
                        if (AppPrefs.getClearNoti() == 1) {
                            notification.flags = Notification.FLAG_NO_CLEAR;
                        }
                        // Newer API levels rebuild the content through the helper, while older
                        // ones use setLatestEventInfo.
                        if (DeviceInfo.isNewApi()) {
                            notification = NotificationHelper.updateNotificationContent(context, notification, pi, ai.name, "下载完成，请点击安装！", android.R.drawable.stat_sys_download_done);
                        } else {
                            notification.setLatestEventInfo(context, ai.name,
                                    "下载完成，请点击安装！", pi);
                        }
                        NotificationHelper.showNotification(context,
                                notification, ai.adId, 2);
                    }

                    Message msg = new Message();
                    msg.what = 4;
                    msg.arg1 = ai.adId;
                    handler.sendMessage(msg);
                }

            } else {
                if (notification != null) {
                    if (DeviceInfo.isNewApi()) {
                        notification = NotificationHelper.updateNotificationContent(context, notification, NotificationHelper.createDownloadPendingIntent(context, ai), ai.name, "正在下载，已完成" + progress + "%", android.R.drawable.stat_sys_download);
                    } else {
                        notification
                                .setLatestEventInfo(
                                        context,
                                        ai.name,
                                        "正在下载，已完成" + progress + "%",
                                        NotificationHelper
                                                .createDownloadPendingIntent(context, ai));
                    }
                    NotificationHelper.showNotification(context, notification,
                            ai.adId, 2);
                }
            }
        }
    }

    /**
     * Without an SD card it only posts 10008, which becomes a toast. Otherwise it reports code 3
     * for the ad id before dispatching, so the start event is sent even if dispatchTask then does
     * nothing.
     */
    public void startDownload(AdItem ai, boolean manually) {
        if (!DeviceInfo.isSdCardAvailable()) {
            handler.sendEmptyMessage(10008);
        } else {
            Message msg = new Message();
            msg.what = 3;
            msg.arg1 = ai.adId;
            handler.sendMessage(msg);
            dispatchTask(ai, manually);
        }
    }

    /**
     * Ad ids below 1 are ignored entirely. The duplicate check, the five-task limit (reported as
     * 10021) and the insert all run while holding the map's lock. The ad's JSON is saved under its
     * id so that ScanThread can rebuild the AdItem later.
     */
    public void addTask(AdItem ai, boolean continued, boolean manually) {
        if (ai.adId >= 1) {
            DownloadTask task = (DownloadTask) tasks.get(ai.apk);
            synchronized (tasks) {
                if (tasks.containsKey(ai.apk)) {
                    return;
                }
                if (tasks.size() >= 5) {
                    handler.sendEmptyMessage(10021);
                    return;
                }
                if (task == null) {
                    task = new DownloadTask(context, handler, ai);
                    tasks.put(ai.apk, task);
                    AppPrefs.setInfoString(String.valueOf(ai.adId), ai.toJsonString());
                }
            }
            // Only manual requests get a toast, and continued chooses between the start text and
            // the resume text.
            if (manually) {
                Message msg = new Message();
                if (!continued) {
                    msg.what = 10009;
                    msg.obj = "开始下载应用 [" + ai.name + "],请稍后";
                } else {
                    msg.what = 10025;
                    msg.obj = "继续下载应用 [" + ai.name + "]";
                }
                handler.sendMessage(msg);
            }
            // With a network, initialization runs on a RetryThread and a new notification is
            // shown. Without one, the task is stopped and its notification shows the network-error
            // text.
            if (DeviceInfo.isNetworkAvailable(context)) {
                startCheckThread(task);
                Notification n = NotificationHelper
                        .buildDownloadNotification(context, ai);
                if (n != null) {
                    notifications.put(ai.apk, n);
                    NotificationHelper.showNotification(context, n, ai.adId,
                            2);
                }
            } else {
                task.stop();
                updateNotification(task, true);
            }
        }
    }

    /**
     * Stops the task's current work, resets and restores it, then starts its threads again, so
     * calling it on an idle task resumes that task.
     */
    public void pauseTask(DownloadTask task) {
        task.cancel();
        task.reset(true);
        task.restore();
        task.startThreads();
    }

    /**
     * exception true shows the alert icon and the network-pause title; false shows the normal
     * downloading text. A missing notification is built and cached first, and the null check
     * covers a builder that returns null.
     */
    public void updateNotification(DownloadTask task, boolean exception) {
        Notification n = (Notification) notifications.get(task.taskInfo.apk);
        if (n == null) {
            n = NotificationHelper
                    .buildDownloadNotification(context, task.taskInfo);
            notifications.put(task.taskInfo.apk, n);
        }
        if (n != null) {
            String title;
            String text;
            if (exception) {
                n.icon = android.R.drawable.ic_dialog_alert;
                title = "网络异常，下载暂停";
                text = task.taskInfo.name;
            } else {
                n.icon = android.R.drawable.stat_sys_download;
                title = task.taskInfo.name;
                text = "应用下载中...";
            }
            if (DeviceInfo.isNewApi()) {
                n = NotificationHelper.updateNotificationContent(context, n, NotificationHelper.createDownloadPendingIntent(context, task.taskInfo), title, text, n.icon);
            } else {
                n.setLatestEventInfo(
                        context,
                        title,
                        text,
                        NotificationHelper.createDownloadPendingIntent(context,
                                task.taskInfo));
            }
            NotificationHelper.showNotification(context, n,
                    task.taskInfo.adId, 2);
        }
    }

    /**
     * Initialization happens on a separate thread; a null task is ignored.
     */
    private void startCheckThread(DownloadTask task) {
        if (task != null) {
            new RetryThread(this, task).start();
        }
    }

    /**
     * Network availability is rechecked for each task. When online, idle tasks are resumed or
     * reinitialized by the same rules as handleIntent and shown as downloading. When offline,
     * every task is paused and marked with the network-error notice.
     */
    public void checkAllTasks() {
        if (tasks.size() > 0) {
            Iterator iter = tasks.values().iterator();
            while (iter.hasNext()) {
                DownloadTask task = (DownloadTask) iter.next();
                if (DeviceInfo.isNetworkAvailable(context)) {
                    if (!task.isRunning()) {
                        if (task.getTotalLength() > 0) {
                            pauseTask(task);
                        } else {
                            if (task.ready || task.isStopped() || (task.isPaused() && task.ready)) {
                                task.reset(true);
                                startCheckThread(task);
                            }
                        }
                        updateNotification(task, false);
                    }
                } else {
                    task.pause();
                    updateNotification(task, true);
                }
            }
        }
    }

    /**
     * Acts only on urls not yet in the map. A full record whose apk file exists resumes through
     * addTask with continued true. A record without the apk, or a partial record whose temp file
     * is missing, posts 10019 so the handler deletes the stale data and adds the task again. A
     * partial record with its temp file resumes, and no record starts a new download.
     */
    public void dispatchTask(AdItem ai, boolean manually) {
        if (!tasks.containsKey(ai.apk)) {
            if (database.hasRecord(ai.apk)) {
                if (FileNaming.apkExists(ai.adId, ai.apk)) {
                    if (tasks.get(ai.apk) != null) {
                        pauseTask((DownloadTask) tasks.get(ai.apk));
                    } else {
                        addTask(ai, true, manually);
                    }
                } else {
                    Message msg = new Message();
                    msg.what = 10019;
                    msg.obj = ai;
                    handler.sendMessage(msg);
                }
            } else {
                if (database.hasPartial(ai.apk)) {
                    if (!FileNaming.tempExists(ai.adId, ai.apk)) {
                        Message msg = new Message();
                        msg.what = 10019;
                        msg.obj = ai;
                        handler.sendMessage(msg);
                    } else {
                        addTask(ai, true, manually);
                    }
                } else {
                    addTask(ai, false, manually);
                }
            }
        }
    }
}
