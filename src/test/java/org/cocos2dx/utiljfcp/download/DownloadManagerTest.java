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
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.utiljfcp.ad.AdItem;
import org.cocos2dx.utiljfcp.bitmap.FileNaming;
import org.cocos2dx.utiljfcp.prefs.DownloadCache;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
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
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(String.valueOf(adId), 2);
    }

    String text(int adId) {
        return String.valueOf(shown(adId).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static boolean reported(int event, int adId) {
        return ShadowLog.getLogsForTag("DeviceInfo").stream().anyMatch(l -> l.msg.equals("download event " + event + " for ad " + adId));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void networkOff() {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void startDownloadFetchesTheRangesThenInstallsAndNotifies() throws Exception {
        byte[] data = serve("game.apk", 200000);
        context.getSharedPreferences("utiljfcp", 0).edit().putInt("clearNoti", 1).commit();
        manager.startDownload(ad(1, "game.apk"), true);
        idle();
        assertTrue(reported(3, 1));
        assertTrue(ShadowToast.showedToast("开始下载应用 [Game 1],请稍后"));
        assertNotNull(shown(1));
        DownloadTask task = (DownloadTask) DownloadManager.tasks.get("game.apk");
        await(0, () -> task.state == 4);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(text(1).matches("正在下载，已完成\\d+%"));
        await(1000, () -> reported(4, 1));

        File apk = new File(FileNaming.apkPath(1, "game.apk"));
        assertArrayEquals(data, Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("下载完成，请点击安装！", text(1));
        assertEquals(apk.getPath(), shadowOf(shown(1).contentIntent).getSavedIntent().getData().getPath());
        assertTrue((shown(1).flags & Notification.FLAG_NO_CLEAR) != 0);
        assertTrue(DownloadManager.tasks.isEmpty());
    }

    @Test
    public void noCardOrFiveTasksStartNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        manager.startDownload(ad(9, "9.apk"), true);
        idle();
        assertTrue(ShadowToast.showedToast("存储卡装载失败，无法继续下载"));
        assertTrue(DownloadManager.tasks.isEmpty());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        networkOff();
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
            d.startPosition = size / 3 * i;
            d.endPosition = i == 2 ? size - 1 : size / 3 * (i + 1) - 1;
            d.completed = done;
            d.fileSize = size;
            ranges.add(d);
        }
        return ranges;
    }

    @Test
    public void dispatchTaskContinuesThePartialFileOrStartsAfreshWithoutIt() throws Exception {
        byte[] kept = serve("kept.apk", 150000);
        byte[] lost = serve("lost.apk", 60000);
        AdItem keptAd = ad(1, "kept.apk");
        AdItem lostAd = ad(2, "lost.apk");
        DownloadCache cache = DownloadCache.getInstance(context);
        cache.saveSegments(ranges(lostAd, lost.length, 1000));
        List<DownloadInfo> keptRanges = ranges(keptAd, kept.length, 1000);
        cache.saveSegments(keptRanges);
        File partial = new File(FileNaming.tempPath(1, "kept.apk"));
        partial.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(partial, "rw")) {
            raf.setLength(kept.length);
            for (DownloadInfo d : keptRanges) {
                raf.seek(d.startPosition);
                raf.write(kept, d.startPosition, 1000);
            }
        }
        manager.dispatchTask(keptAd, true);
        manager.dispatchTask(lostAd, true);
        idle();
        assertTrue(ShadowToast.showedToast("继续下载应用 [Game 1]"));
        assertTrue(ShadowToast.showedToast("开始下载应用 [Game 2],请稍后"));
        await(1000, () -> reported(4, 1) && reported(4, 2));
        assertArrayEquals(kept, Files.readAllBytes(new File(FileNaming.apkPath(1, "kept.apk")).toPath()));
        assertArrayEquals(lost, Files.readAllBytes(new File(FileNaming.apkPath(2, "lost.apk")).toPath()));
    }

    @Test
    public void removeTaskAndFailureMessagesDropTheTaskAndItsNotification() {
        networkOff();
        for (int adId = 1; adId <= 3; adId++) {
            manager.startDownload(ad(adId, adId + ".apk"), false);
        }
        idle();
        DownloadCache.getInstance(context).saveSegments(ranges(ad(1, "1.apk"), 3000, 0));
        manager.removeTask("1.apk", true, true);
        assertFalse(DownloadCache.getInstance(context).hasRecord("1.apk"));
        assertNotNull(shown(2));
        assertNotNull(shown(3));
        manager.handler.obtainMessage(10013, ad(2, "2.apk")).sendToTarget();
        manager.handler.obtainMessage(10023, 8, 0, ad(3, "3.apk")).sendToTarget();
        idle();
        assertTrue(DownloadManager.tasks.isEmpty());
        assertNull(shown(2));
        assertNull(shown(3));
    }
}
