/*
 * Tests DownloadManager's ad package downloads under Robolectric: starting, refusing, resuming,
 * removing, notification clicks, recovery after a restart, and pausing on network loss. The
 * helpers serve files and seed the cache with ranges and partial files the way a task would leave
 * them. They read the shadowed notifications, toasts, started activities and DeviceInfo's event
 * log lines. Toasts and notification updates run only when idle() drains the main looper, while
 * the transfers run on other threads and are awaited by polling.
 */
package org.cocos2dx.utiljfcp.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.cocos2dx.utiljfcp.ad.AdItem;
import org.cocos2dx.utiljfcp.bitmap.FileNaming;
import org.cocos2dx.utiljfcp.bitmap.NotificationHelper;
import org.cocos2dx.utiljfcp.prefs.DownloadCache;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest extends ServedTest {
    DownloadManager manager;

    @Before
    public void newManager() {
        manager = new DownloadManager(context);
    }

    AdItem ad(int adId, String apk) {
        AdItem ai = new AdItem();
        ai.adId = adId;
        ai.apk = apk;
        ai.bUrl = server.baseUrl();
        ai.name = "Game " + adId;
        return ai;
    }

    Notification shown(int adId) {
        // Kind 2 with the ad id as tag is the download notification; this returns null when none
        // is shown for that ad.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(String.valueOf(adId), 2);
    }

    String text(int adId) {
        return String.valueOf(shown(adId).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static boolean reported(int event, int adId) {
        // Matches the exact message that DeviceInfo logs, so event 4 for ad 1 means ad 1's
        // download finished.
        return ShadowLog.getLogsForTag("DeviceInfo").stream().anyMatch(l -> l.msg.equals("download event " + event + " for ad " + adId));
    }

    static void idle() {
        // Runs the work queued on the main looper, where the toasts and notifications are posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void network(boolean on) {
        // Sets either a connected Wi-Fi network or no network at all;
        // DeviceInfo.isNetworkAvailable reads no network as offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    String title(int adId) {
        return String.valueOf(shown(adId).extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    byte[] installed(int adId, String apk) throws Exception {
        // Reads the package at apkPath, which exists only after the partial file has been renamed
        // to it.
        return Files.readAllBytes(new File(FileNaming.apkPath(adId, apk)).toPath());
    }

    @Test
    public void startDownloadFetchesTheRangesThenInstallsAndNotifies() throws Exception {
        byte[] data = serve("game.apk", 200000);
        // clearNoti 1 keeps the finished notification from being cleared, which the FLAG_NO_CLEAR
        // check at the end expects.
        context.getSharedPreferences("utiljfcp", 0).edit().putInt("clearNoti", 1).commit();
        manager.startDownload(ad(1, "game.apk"), true);
        // Idling delivers the start toast and the notification that the checks below read.
        idle();
        assertTrue(reported(3, 1));
        assertTrue(ShadowToast.showedToast("开始下载应用 [Game 1],请稍后"));
        assertNotNull(shown(1));
        DownloadTask task = (DownloadTask) DownloadManager.tasks.get("game.apk");
        // Waits for the task's state to reach 4, then runs one main-looper message, after which
        // the notification text must show a percentage.
        await(0, () -> task.state == 4);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(text(1).matches("正在下载，已完成\\d+%"));
        // The finish event is logged only once the package is in place, so the file and intent
        // checks below can follow it.
        await(1000, () -> reported(4, 1));

        File apk = new File(FileNaming.apkPath(1, "game.apk"));
        assertArrayEquals(data, installed(1, "game.apk"));
        Intent install = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("下载完成，请点击安装！", text(1));
        // After finishing, the notification's click opens the installed package instead of the
        // download service.
        assertEquals(apk.getPath(), shadowOf(shown(1).contentIntent).getSavedIntent().getData().getPath());
        assertTrue((shown(1).flags & Notification.FLAG_NO_CLEAR) != 0);
        // A finished task is removed from the static map.
        assertTrue(DownloadManager.tasks.isEmpty());
    }

    @Test
    public void noCardOrFiveTasksStartNothing() {
        // With storage removed, the start only shows a toast and registers no task.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        manager.startDownload(ad(9, "9.apk"), true);
        idle();
        assertTrue(ShadowToast.showedToast("存储卡装载失败，无法继续下载"));
        assertTrue(DownloadManager.tasks.isEmpty());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Offline, the starts register tasks without transferring anything, so the first five stay
        // in the map and the sixth is refused with no notification.
        network(false);
        for (int adId = 1; adId <= 6; adId++) {
            manager.startDownload(ad(adId, adId + ".apk"), true);
        }
        idle();
        assertTrue(ShadowToast.showedToast("当前已有5下载任务，请稍后下载"));
        assertEquals(5, DownloadManager.tasks.size());
        assertFalse(DownloadManager.tasks.containsKey("6.apk"));
        assertNull(shown(6));
    }

    /**
     * Three ranges of size bytes as the task splits them, each with done bytes completed.
     */
    static List<DownloadInfo> ranges(AdItem ai, int size, int done) {
        List<DownloadInfo> ranges = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            DownloadInfo d = new DownloadInfo(ai);
            d.threadId = i;
            // For size 3000 the ranges are 0–999, 1000–1999 and 2000–2999; the last range takes
            // the remainder, so size 3001 gives 2000–3000.
            d.startPosition = size / 3 * i;
            d.endPosition = i == 2 ? size - 1 : size / 3 * (i + 1) - 1;
            // completed is a byte count inside the range, matching the 1000 bytes that partial
            // writes at the start of each range.
            d.completed = done;
            d.fileSize = size;
            ranges.add(d);
        }
        return ranges;
    }

    /**
     * What a download of data that stopped after 1000 bytes of each range leaves: its ranges in
     * the cache and its partial file.
     */
    void partial(AdItem ai, byte[] data) throws Exception {
        List<DownloadInfo> ranges = ranges(ai, data.length, 1000);
        DownloadCache.getInstance(context).saveSegments(ranges);
        File partial = new File(FileNaming.tempPath(ai.adId, ai.apk));
        partial.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(partial, "rw")) {
            // Setting the full length first means each seek to a range start lands inside the
            // file.
            raf.setLength(data.length);
            for (DownloadInfo d : ranges) {
                raf.seek(d.startPosition);
                raf.write(data, d.startPosition, 1000);
            }
        }
    }

    @Test
    public void dispatchTaskContinuesThePartialFileOrStartsAfreshWithoutIt() throws Exception {
        byte[] kept = serve("kept.apk", 150000);
        byte[] lost = serve("lost.apk", 60000);
        AdItem keptAd = ad(1, "kept.apk");
        AdItem lostAd = ad(2, "lost.apk");
        // lost.apk has cached ranges but no partial file, so its download has to start afresh.
        DownloadCache.getInstance(context).saveSegments(ranges(lostAd, lost.length, 1000));
        partial(keptAd, kept);
        // An unfinished entry whose ranges are gone, with its partial file.
        byte[] entry = serve("entry.apk", 30000);
        AdItem entryAd = ad(3, "entry.apk");
        partial(entryAd, entry);
        // Only the ranges are deleted, and state 3 keeps the entry unfinished, so hasPartial is
        // true while there are no ranges left.
        DownloadCache.getInstance(context).delete("entry.apk");
        DownloadCache.getInstance(context).saveState("entry.apk", 3);
        manager.dispatchTask(keptAd, true);
        manager.dispatchTask(lostAd, true);
        manager.dispatchTask(entryAd, true);
        idle();
        // keptAd gets the continue toast and lostAd the start toast; no toast is checked for
        // entryAd.
        assertTrue(ShadowToast.showedToast("继续下载应用 [Game 1]"));
        assertTrue(ShadowToast.showedToast("开始下载应用 [Game 2],请稍后"));
        await(1000, () -> reported(4, 1) && reported(4, 2) && reported(4, 3));
        assertArrayEquals(kept, installed(1, "kept.apk"));
        assertArrayEquals(lost, installed(2, "lost.apk"));
        assertArrayEquals(entry, installed(3, "entry.apk"));
    }

    @Test
    public void removeTaskAndFailureMessagesDropTheTaskAndItsNotification() {
        network(false);
        for (int adId = 1; adId <= 3; adId++) {
            manager.startDownload(ad(adId, adId + ".apk"), false);
        }
        idle();
        DownloadCache.getInstance(context).saveSegments(ranges(ad(1, "1.apk"), 3000, 0));
        // Removing 1.apk must also delete its cached ranges, while the other two tasks keep their
        // notifications.
        manager.removeTask("1.apk", true, true);
        assertFalse(DownloadCache.getInstance(context).hasRecord("1.apk"));
        assertNotNull(shown(2));
        assertNotNull(shown(3));
        // Messages 10013 and 10023, each carrying the AdItem as obj, are expected to drop tasks 2
        // and 3 and cancel their notifications once idle() delivers them.
        manager.handler.obtainMessage(10013, ad(2, "2.apk")).sendToTarget();
        manager.handler.obtainMessage(10023, 8, 0, ad(3, "3.apk")).sendToTarget();
        idle();
        // The map is empty only because all three tasks were removed: 1 by removeTask, and 2 and 3
        // by the messages.
        assertTrue(DownloadManager.tasks.isEmpty());
        assertNull(shown(2));
        assertNull(shown(3));
    }

    @Test
    public void clickOnTheNotificationResumesAStalledTaskOrStartsOne() throws Exception {
        byte[] stalled = serve("stalled.apk", 80000);
        byte[] fresh = serve("fresh.apk", 40000);
        network(false);
        // Started offline, the task stalls, but its notification, whose click leads to
        // DownloadService, is still shown.
        manager.startDownload(ad(1, "stalled.apk"), false);
        idle();
        network(true);
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        for (PendingIntent click : new PendingIntent[]{shown(1).contentIntent,
                NotificationHelper.createDownloadPendingIntent(context, ad(2, "fresh.apk"))}) {
            // Under Robolectric, sending the PendingIntent only records a started service, so the
            // loop hands that intent to a real service instance through startCommand.
            click.send();
            Intent started = shadowOf((Application) context).getNextStartedService();
            assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
            // Both clicks go through the same service, whose manager has to resume the stalled
            // task and start the fresh one.
            service.withIntent(started).startCommand(0, 1);
        }
        await(1000, () -> reported(4, 1) && reported(4, 2));
        assertArrayEquals(stalled, installed(1, "stalled.apk"));
        assertArrayEquals(fresh, installed(2, "fresh.apk"));
    }

    @Test
    public void recoverTasksFinishesTheFirstTwoCachedDownloads() throws Exception {
        byte[] second = serve("2.apk", 90000);
        network(false);
        for (int adId = 1; adId <= 3; adId++) {
            manager.startDownload(ad(adId, adId + ".apk"), false);
        }
        // Clearing the map leaves the state of a restart: tasks are recorded in the cache but none
        // is in memory.
        DownloadManager.tasks.clear();
        network(true);
        DownloadCache cache = DownloadCache.getInstance(context);
        // 1.apk has 1000 bytes done in each range but no partial file and nothing served.
        cache.saveSegments(ranges(ad(1, "1.apk"), 3000, 1000));
        partial(ad(2, "2.apk"), second);
        cache.saveSegments(ranges(ad(3, "3.apk"), 3000, 0));

        // The new manager rebuilds tasks from the cache; the test expects 1.apk's ranges to be
        // gone, 2.apk to finish from its partial file, and no task for 3.apk.
        new DownloadManager(context).recoverTasks();
        await(0, () -> DownloadManager.tasks.containsKey("2.apk"));
        assertFalse(cache.hasRecord("1.apk"));
        await(1000, () -> reported(4, 2));
        assertArrayEquals(second, installed(2, "2.apk"));
        assertFalse(DownloadManager.tasks.containsKey("3.apk"));
    }

    @Test
    public void checkAllTasksPausesWithoutNetworkAndResumesWithIt() throws Exception {
        AdItem ai = ad(1, "big.apk");
        byte[] data = new byte[300000];
        new Random(3).nextBytes(data);
        // The ranges are cached but the server has no file yet, so the task starts and stalls.
        partial(ai, data);
        manager.startDownload(ai, false);
        DownloadTask task = (DownloadTask) DownloadManager.tasks.get("big.apk");
        // Waits until the task's state is 2 before cutting the network.
        await(0, () -> task.state == 2);
        network(false);
        // Without a network, checkAllTasks retitles the notification and the task stops running.
        manager.checkAllTasks();
        assertEquals("网络异常，下载暂停", title(1));
        await(0, () -> !task.isRunning());

        // The file is served only now, so the resumed task can fetch the bytes that the ranges
        // still lack.
        Files.write(new File(served, "big.apk").toPath(), data);
        network(true);
        manager.checkAllTasks();
        // With the network back, the notification text returns to the one that
        // buildDownloadNotification sets.
        assertEquals("应用下载中...", text(1));
        await(1000, () -> reported(4, 1));
        assertArrayEquals(data, installed(1, "big.apk"));
    }
}
