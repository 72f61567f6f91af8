package org.cocos2dx.utiljfcp.download;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example, run under Robolectric: serves the folder -Dfolder with the server
 * stand-in, downloads the files -Dfiles (names separated by commas) with DownloadManager2 and
 * prints where each was saved, or that it was given up.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample extends ServedTest {

    @Override
    File folder() {
        return new File(System.getProperty("folder", "."));
    }

    @Test
    public void run() throws Exception {
        String[] files = System.getProperty("files", "").split(",");
        Map<String, String> called = new ConcurrentHashMap<>();
        DownloadManager2.setContext(context);
        for (String name : files) {
            DownloadManager2.startIfAbsent(1, server.baseUrl(), name,
                    (mode, fileName) -> called.put(fileName, "onDownloaded(" + mode + ", " + fileName + ")"));
        }
        // Each task is registered until its completion message or its last failed retry.
        await(0, () -> DownloadManager2.tasks.keySet().containsAll(Arrays.asList(files)));
        await(1000, () -> DownloadManager2.tasks.isEmpty());
        for (String name : files) {
            File saved = new File(DownloadManager2.buildPath(1, name));
            System.out.println(called.containsKey(name)
                    ? name + ": saved to " + saved + ", " + saved.length() + " bytes, " + called.get(name)
                    : name + ": given up after 15 tries");
        }
    }
}
