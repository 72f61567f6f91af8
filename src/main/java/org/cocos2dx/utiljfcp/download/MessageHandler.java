/*
 * Runs the download manager's reactions on the handler's thread, turning message codes into
 * toasts, analytics reports or task changes. Codes 3 and 4 report an event with the ad id in arg1.
 * Text codes set a message that is shown as a toast at the end. Codes carrying an AdItem in obj
 * remove, re-add or re-dispatch tasks through the manager.
 */
package org.cocos2dx.utiljfcp.download;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import org.cocos2dx.utiljfcp.ad.AdItem;
import org.cocos2dx.utiljfcp.bitmap.DeviceInfo;
import org.cocos2dx.utiljfcp.bitmap.NotificationHelper;
import org.cocos2dx.utiljfcp.bitmap.StringUtil;

class MessageHandler extends Handler {
    MessageHandler(DownloadManager manager) {
        this.manager = manager;
    }

    final DownloadManager manager;

    public void handleMessage(Message msg) {
        String text = "";
        switch (msg.what) {
            case 3:
            case 4:
                DeviceInfo.reportDownloadEvent(manager.context, msg.what, msg.arg1);
                break;
            case 10008:
                text = "存储卡装载失败，无法继续下载";
                break;
            case 10009:
            case 10025:
                text = (String) msg.obj;
                break;
            case 10021:
                text = "当前已有5下载任务，请稍后下载";
                break;
            // Stale cache: deletes the record and files for the url, then adds the task as a new
            // manual download.
            case 10019:
                AdItem ai = (AdItem) msg.obj;
                if (ai != null) {
                    manager.database.deleteRecord(ai.apk);
                    manager.database.clearFiles(ai.apk);
                    manager.addTask(ai, false, true);
                }
                break;
            case 10013:
                AdItem ai1 = (AdItem) msg.obj;
                if (ai1 != null) {
                    manager.removeTask(ai1.apk, false, true);
                    NotificationHelper.cancelProgressNotification(manager.context,
                            ai1.adId);
                }
                break;
            case 10017:
                AdItem ai2 = (AdItem) msg.obj;
                manager.updateProgress(ai2, msg.arg1);
                break;
            // Posted by RetryThread with the failure count in arg1. At 8 or more failures the task
            // and its progress notification are dropped; otherwise the task is reset and added
            // again.
            case 10023:
                AdItem ai3 = (AdItem) msg.obj;
                if (ai3 != null) {
                    if (msg.arg1 >= 8) {
                        manager.removeTask(ai3.apk, false, true);
                        NotificationHelper.cancelProgressNotification(manager.context,
                                ai3.adId);
                    } else {
                        manager.removeTask(ai3.apk, false, false);
                        manager.addTask(ai3, false, false);
                    }
                }
                break;
            // Removes the task together with its cached data, then dispatches it again from
            // scratch.
            case 10024:
                AdItem ai4 = (AdItem) msg.obj;
                if (ai4 != null) {
                    manager.removeTask(ai4.apk, true, true);
                    manager.dispatchTask(ai4, false);
                }
                break;
            default:
                break;
        }

        // Only codes that set a text produce a toast; every other code leaves it empty.
        if (!StringUtil.isEmpty(text)) {
            DeviceInfo.showToast(manager.context, text, Toast.LENGTH_SHORT);
        }
    }
}
