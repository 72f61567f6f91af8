/*
 * Starts each test from cleared static state and a new local server, and stops that server
 * afterwards. Subclasses write files with serve(), which returns the bytes to compare against, and
 * wait with await().
 */
package org.cocos2dx.utiljfcp.download;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.cocos2dx.utiljfcp.prefs.DownloadCache;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import server.FileServer;

/**
 * A mounted card with free space, a fresh cache and no tasks, and the download server stand-in
 * serving folder(), a temporary one.
 */
public abstract class ServedTest {
    Context context;
    File served;
    FileServer server;

    @Before
    public void setUpDevice() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 1 << 20 is 1,048,576 blocks for the total, free and available counts alike, so the card
        // shows no used space.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // Static fields outlive a test in the same JVM, so the cache singleton and both task lists
        // are cleared here.
        Field cache = DownloadCache.class.getDeclaredField("instance");
        cache.setAccessible(true);
        cache.set(null, null);
        DownloadManager2.tasks.clear();
        DownloadManager.tasks.clear();
        served = folder();
        server = new FileServer(served);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    File folder() throws Exception {
        return Files.createTempDirectory("served").toFile();
    }

    byte[] serve(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with size makes the content repeatable for a given size.
        new Random(size).nextBytes(data);
        Files.write(new File(served, name).toPath(), data);
        return data;
    }

    /**
     * Runs the main looper, moving its clock on by stepMillis each round, until done holds.
     */
    static void await(long stepMillis, BooleanSupplier done) throws InterruptedException {
        // At most 600 rounds, each moving the looper clock by stepMillis and sleeping 50 ms for
        // the other threads; for example, stepMillis 100 allows 60 s of looper time in about 30 s.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            Thread.sleep(50);
        }
        // A final check, so a condition met in the last round still passes.
        assertTrue(done.getAsBoolean());
    }
}
