/*
 * Downloads the files named in -Dfiles from the inherited local server with DownloadManager2,
 * prints each result, and can then run one ad package through DownloadManager. Both phases poll
 * the managers' static tasks maps through await, so printing starts only once no task is left
 * running. The callback map is filled from the download threads, which is why it is a
 * ConcurrentHashMap. A name missing from it at the end means its task was removed without ever
 * calling back.
 */
package org.cocos2dx.utiljfcp.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cocos2dx.utiljfcp.ad.AdItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example, run under Robolectric: serves the folder -Dfolder with the server
 * stand-in, downloads the files -Dfiles (names separated by commas) with DownloadManager2 and
 * prints where each was saved, or that it was given up. With -Dapk it then downloads that file
 * as an ad package with DownloadManager and prints the install intent and the last notification.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample extends ServedTest {

    /**
     * The inherited server serves this folder, which is the working directory when -Dfolder is not
     * set.
     */
    @Override
    File folder() {
        return new File(System.getProperty("folder", "."));
    }

    @Test
    public void run() throws Exception {
        String list = System.getProperty("files", "");
        // An empty property must give no names, because split alone would return one empty name
        // for it.
        String[] files = list.isEmpty() ? new String[0] : list.split(",");
        Map<String, String> called = new ConcurrentHashMap<>();
        DownloadManager2.setContext(context);
        for (String name : files) {
            // The callback stores its own text under the file name, so the lookup by name after
            // the wait tells a saved file from one that was given up.
            DownloadManager2.startIfAbsent(1, server.baseUrl(), name,
                    (mode, fileName) -> called.put(fileName, "onDownloaded(" + mode + ", " + fileName + ")"));
        }
        // Each task is registered until its completion message or its last failed retry.
        await(0, () -> DownloadManager2.tasks.keySet().containsAll(Arrays.asList(files)));
        // Waiting for the map to empty only after every name has been seen in it keeps a task that
        // has not yet registered from passing as done.
        await(1000, () -> DownloadManager2.tasks.isEmpty());
        for (String name : files) {
            // buildPath with id 1, the same id as the start call, gives the path where that file
            // was written.
            File saved = new File(DownloadManager2.buildPath(1, name));
            System.out.println(called.containsKey(name)
                    ? name + ": saved to " + saved + ", " + saved.length() + " bytes, " + called.get(name)
                    : name + ": given up after 15 tries");
        }
        String apk = System.getProperty("apk");
        if (apk != null) {
            downloadAd(apk);
        }
    }

    void downloadAd(String apk) throws Exception {
        AdItem ai = new AdItem();
        ai.adId = 1;
        ai.apk = apk;
        ai.bUrl = server.baseUrl();
        ai.name = apk;
        new DownloadManager(context).startDownload(ai, true);
        // The task is taken before waiting, because the map no longer holds it once the package is
        // installed, and its fail count is still needed afterward.
        DownloadTask task = (DownloadTask) DownloadManager.tasks.get(apk);
        // The task is forgotten once the package is installed; a failed start leaves it in place.
        await(1000, () -> !DownloadManager.tasks.containsKey(apk) || task.getFailCount() > 0);
        // When no activity was started, the install intent was never sent, and the message reports
        // the download as failed.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println(apk + ": " + (install == null ? "the download failed, nothing to install"
                : "install intent " + install.getAction() + " " + install.getData() + " " + install.getType()));
        // The download notification is looked up with ad id 1 as its tag and kind 2, the way
        // NotificationHelper posts it.
        Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("1", 2);
        System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
