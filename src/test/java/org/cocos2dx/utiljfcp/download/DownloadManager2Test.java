/*
 * Runs DownloadManager2 against the inherited local server. A served file must be saved whole and
 * reported once. A missing file must be retried and dropped without a callback. Cached ranges must
 * be resumed from the partial file, or fetched anew when that file is gone. Each test polls the
 * static tasks map or the calls list with await, since downloads run on other threads.
 */
package org.cocos2dx.utiljfcp.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.utiljfcp.callback.DownloadCallback;
import org.cocos2dx.utiljfcp.prefs.DownloadCache;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadManager2Test extends ServedTest {
    /**
     * Synchronized because the callbacks arrive on the download threads.
     */
    final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    final DownloadCallback callback = (mode, fileName) -> calls.add(mode + " " + fileName);

    byte[] saved(String fileName) throws Exception {
        // Every start in this class uses id 7, so buildPath with 7 gives the saved file.
        return Files.readAllBytes(new File(DownloadManager2.buildPath(7, fileName)).toPath());
    }

    @Test
    public void startIfAbsentDownloadsCallsBackOnceAndForgetsTheTask() throws Exception {
        byte[] data = serve("a.bin", 70000);
        DownloadManager2.setContext(context);
        assertFalse(DownloadManager2.isDownloaded(7, "a.bin"));
        DownloadManager2.startIfAbsent(7, server.baseUrl(), "a.bin", callback);
        await(0, () -> calls.size() == 1);
        // A second start after completion must not call back again, which the size check confirms
        // after the task map has emptied.
        DownloadManager2.startIfAbsent(7, server.baseUrl(), "a.bin", callback);
        assertEquals("7 a.bin", calls.get(0));
        assertTrue(DownloadManager2.isDownloaded(7, "a.bin"));
        assertArrayEquals(data, saved("a.bin"));
        await(1000, () -> DownloadManager2.tasks.isEmpty());
        assertEquals(1, calls.size());
    }

    @Test
    public void failedStartIsRetriedEveryTwoSecondsAndGivenUpAfterFifteen() throws Exception {
        DownloadManager2.setContext(context);
        DownloadManager2.startIfAbsent(7, server.baseUrl(), "missing.bin", callback);
        await(0, () -> DownloadManager2.tasks.containsKey("missing.bin"));
        DownloadTask task = (DownloadTask) DownloadManager2.tasks.get("missing.bin");
        // The file is never served, so every try fails; the task is expected to fail exactly 15
        // times before removal and never call back.
        await(2000, () -> !DownloadManager2.tasks.containsKey("missing.bin"));
        assertEquals(15, task.getFailCount());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void dispatchResumesCachedRangesAndStartsFreshWhenTheFileIsGone() throws Exception {
        byte[] data = serve("r.bin", 90000);
        serve("gone.bin", 30000);
        DownloadManager2.setContext(context);
        DownloadCache cache = DownloadCache.getInstance(context);
        for (String name : new String[]{"r.bin", "gone.bin"}) {
            // Each name gets one cached range ending at 89999 with 40000 bytes done, even
            // gone.bin, whose served file has only 30000 bytes.
            DownloadInfo range = new DownloadInfo(7, name, DownloadManager2.buildPath(7, name));
            range.endPosition = 89999;
            range.fileSize = 90000;
            range.completed = 40000;
            cache.saveSegments(Collections.singletonList(range));
        }
        // Only r.bin gets a partial file, holding its first 40000 bytes, so gone.bin has cached
        // ranges but no file to continue.
        File partial = new File(DownloadManager2.buildPath(7, "r.bin"));
        partial.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(partial, "rw")) {
            raf.setLength(90000);
            raf.write(data, 0, 40000);
        }
        DownloadManager2.startIfAbsent(7, server.baseUrl(), "r.bin", callback);
        DownloadManager2.startIfAbsent(7, server.baseUrl(), "gone.bin", callback);
        await(0, () -> calls.size() == 2);
        assertArrayEquals(data, saved("r.bin"));
        // gone.bin must equal the served 30000 bytes rather than the cached size of 90000, which
        // shows the stale range was not resumed.
        assertArrayEquals(Files.readAllBytes(new File(served, "gone.bin").toPath()), saved("gone.bin"));
    }
}
