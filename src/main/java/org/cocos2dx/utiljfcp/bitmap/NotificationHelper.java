/*
 * Builds and posts the download notifications and the intents behind them. The first notification
 * creates the channel on Android O and later. Each progress or result update is rebuilt from the
 * notification before it. A click leads either to DownloadService with the AdItem or to the
 * package installer. Notifications are posted and cancelled with the ad id as tag plus a kind, so
 * an ad's updates of one kind replace each other instead of piling up.
 */
package org.cocos2dx.utiljfcp.bitmap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;

import org.cocos2dx.utiljfcp.ad.AdItem;
import org.cocos2dx.utiljfcp.download.DownloadService;

/**
 * Notifications of ad downloads. Each ad has one notification of each kind, shown with the ad's
 * id as tag and the kind as id; kind 2 is the download notification.
 */
public class NotificationHelper {

    private static NotificationManager manager(Context ctx) {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification.Builder builder(Context ctx) {
        // On Android O and later the builder needs a channel id, and "download" has to match the
        // channel created in buildDownloadNotification, or the notification is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(ctx, "download");
        }
        return new Notification.Builder(ctx);
    }

    /**
     * Every later notification of the ad is built from this one, so the channel is created here.
     */
    public static Notification buildDownloadNotification(Context ctx, AdItem ai) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager(ctx).createNotificationChannel(new NotificationChannel("download", "下载", NotificationManager.IMPORTANCE_LOW));
        }
        return builder(ctx).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("开始下载")
                .setContentTitle(ai.name).setContentText("应用下载中...")
                .setContentIntent(createDownloadPendingIntent(ctx, ai)).build();
    }

    /**
     * A click hands the AdItem, as extra "APPINFO", to the download service.
     */
    public static PendingIntent createDownloadPendingIntent(Context ctx, AdItem ai) {
        Intent intent = new Intent(ctx, DownloadService.class).putExtra("APPINFO", ai);
        // Using the ad id as request code keeps each ad's PendingIntent separate, and
        // FLAG_UPDATE_CURRENT replaces the AdItem extra of an earlier intent for the same ad.
        // FLAG_IMMUTABLE states the mutability that newer platform levels demand.
        return PendingIntent.getService(ctx, ai.adId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static Intent createApkInstallIntent(String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A file Uri with the package-archive MIME type; DownloadManagerTest checks both fields.
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        // NEW_TASK allows the intent to be started from a context that is not an Activity, such as
        // the application or the service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static PendingIntent createApkInstallPendingIntent(Context ctx, String apkPath, int adId) {
        return PendingIntent.getActivity(ctx, adId, createApkInstallIntent(apkPath), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds the notification anew with the given content, keeping n's ticker and flags.
     */
    public static Notification updateNotificationContent(Context ctx, Notification n, PendingIntent pi, String title, String text, int icon) {
        // n's content is replaced entirely; only its ticker and flags carry over, so a flag such
        // as FLAG_NO_CLEAR that was set on n survives the update.
        Notification updated = builder(ctx).setSmallIcon(icon).setTicker(n.tickerText)
                .setContentTitle(title).setContentText(text).setContentIntent(pi).build();
        updated.flags = n.flags;
        return updated;
    }

    public static void showNotification(Context ctx, Notification n, int adId, int kind) {
        // The same tag and kind replace the notification already shown rather than adding a second
        // one.
        manager(ctx).notify(String.valueOf(adId), kind, n);
    }

    public static void cancelProgressNotification(Context ctx, int adId) {
        // Cancels only kind 2, so any other kind of notification for the same ad stays.
        manager(ctx).cancel(String.valueOf(adId), 2);
    }
}
