/*
 * Downloads one file as byte ranges written in parallel into a file that is preallocated to its
 * full length. initialize builds the URL. It either asks the server for the length and saves fresh
 * ranges to DownloadCache, or reloads the saved ranges when the cache already has a record.
 * startThreads runs one DownloadThread per unfinished range and polls every 3 seconds, relaunching
 * threads that report failure. The thread that finishes last calls onComplete or finish. The state
 * codes are read directly by DownloadThread, which stops reading when state is 3 or aborted is
 * set.
 */
package org.cocos2dx.utiljfcp.download;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.cocos2dx.utiljfcp.ad.AdItem;
import org.cocos2dx.utiljfcp.bitmap.DeviceInfo;
import org.cocos2dx.utiljfcp.bitmap.FileNaming;
import org.cocos2dx.utiljfcp.bitmap.NotificationHelper;
import org.cocos2dx.utiljfcp.callback.DownloadCallback;
import org.cocos2dx.utiljfcp.prefs.AppPrefs;
import org.cocos2dx.utiljfcp.prefs.DownloadCache;

public class DownloadTask {
    /**
     * 1 after reset, 2 after begin, 3 after pause, 4 after finish, 5 once the ranges are ready, 6
     * after stop.
     */
    int state = 1;
    String url;
    private int totalLength;
    /**
     * Incremented by each failed initialize. DownloadStarter gives up once it reaches 15.
     */
    private int failCount = 0;
    private Context context;
    private Handler handler;
    private DownloadCallback listener;
    private String baseUrl;
    int mode;
    String fileName;
    String filePath;
    private boolean success = true;
    /**
     * Checked by the polling loop in startThreads, which exits when it is set.
     */
    private volatile boolean cancelled = false;
    private DownloadThread[] threads;
    /**
     * The number of ranges. Threads compare finishedCount with it to find the last one, and
     * loadSegments replaces it with the count of saved ranges.
     */
    int threadCount = 0;
    /**
     * Changed only while holding this task's lock, by startThreads and by each DownloadThread.
     */
    int finishedCount = 0;
    /**
     * Checked by every DownloadThread after each read, so setting it stops all of them at their
     * next chunk.
     */
    volatile boolean aborted = false;
    DownloadInfo info;
    DownloadCache cache;
    /**
     * Sent as part of the User-Agent header by each DownloadThread.
     */
    int uid = 0;
    int bufferSize = 16 * 1024;
    /**
     * Created with capacity 0, because threadCount is still 0 when field initializers run.
     */
    private ArrayList segments = new ArrayList(threadCount);
    private int errorCount = 0;
    /**
     * The last percentage returned by getPercent, so only rises are reported.
     */
    private int lastPercent = 0;
    public boolean ready = false;
    public AdItem taskInfo;

    public DownloadTask(Context context, Handler handler, int mode, String baseUrl, String fileName, DownloadCallback listener) {
        this.context = context;
        this.handler = handler;
        this.mode = mode;
        this.baseUrl = baseUrl;
        // The full address is built in initialize as baseUrl followed by fileName.
        this.fileName = fileName;
        this.filePath = DownloadManager2.buildPath(this.mode, this.fileName);
        this.cache = DownloadCache.getInstance(this.context);
        this.listener = listener;
        this.info = new DownloadInfo(this.mode, this.fileName, this.filePath);
        // With one range, DownloadThread sends a Range header only when it resumes partway.
        this.threadCount = 1;
        AppPrefs.init(this.context);
        this.uid = AppPrefs.getUid();
    }

    /**
     * mode and listener stay at 0 and null here. DownloadThread therefore reports percent progress
     * for these tasks and completes them through finish(false).
     */
    public DownloadTask(Context context, Handler handler, AdItem item) {
        this.context = context;
        this.handler = handler;
        this.taskInfo = item;
        this.fileName = this.taskInfo.apk;
        this.baseUrl = this.taskInfo.bUrl;
        this.filePath = FileNaming.buildPath(this.taskInfo.adId, this.fileName);
        this.cache = DownloadCache.getInstance(this.context);
        this.info = new DownloadInfo(item);
        this.threadCount = 3;
        AppPrefs.init(this.context);
        this.uid = AppPrefs.getUid();
    }

    private void saveStatus(int status) {
        this.cache.saveState(this.fileName, status);
    }

    /**
     * delayed is true when called from onComplete, which skips the 100 percent progress message.
     */
    void finish(boolean delayed) {
        this.state = 4;
        if (this.info != null) {
            this.info.doneTime = System.currentTimeMillis();
            this.info.fileState = this.state;
            this.cache.saveInfo(this.info);
            discardCache(this.info.fileUrl);
        }
        if (!delayed) {
            notifyProgress(100);
        }
    }

    private void discardCache(String fileName) {
        this.cache.delete(fileName);
        this.segments.clear();
    }

    /**
     * Rebuilds the totals from the saved ranges. For example, two ranges with completed 100 and
     * 50, each with a recorded fileSize of 900, give completed 150 and totalLength 900.
     */
    private void loadSegments(String fileName) {
        if (this.cache != null) {
            this.segments.clear();
            this.segments = this.cache.getSegments(fileName);
            this.info.completed = 0;
            this.info.fileSize = 0;
            this.threadCount = this.segments.size();
            Iterator it = this.segments.iterator();
            while (it.hasNext()) {
                DownloadInfo d = (DownloadInfo) it.next();
                this.info.completed += d.completed;
                if (d.fileSize > this.info.fileSize) {
                    this.info.fileSize = d.fileSize;
                }
            }
            this.totalLength = this.info.fileSize;
            this.state = 5;
        }
    }

    private boolean entireFileCanFitOnSDCard() {
        // The required length is compared with the free space of the external storage directory.
        return this.totalLength <= DeviceInfo.getAvailableSize(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * Setting the length lets each thread seek to its own offset before data arrives. Failures are
     * only printed.
     */
    private void allocateFile() {
        try {
            File file = new File(this.filePath);
            File dir = file.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            RandomAccessFile raf = new RandomAccessFile(file, "rwd");
            raf.setLength(this.totalLength);
            raf.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Reads the content length and splits the file into one byte range per thread.
    private boolean splitSegments() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(this.url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(8000);
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                this.totalLength = connection.getContentLength();
                this.info.fileSize = this.totalLength;
                // A missing length of -1 or too little free space returns false, which initialize
                // counts as a failure.
                if (this.totalLength > 0 && entireFileCanFitOnSDCard()) {
                    // For example, a length of 1000 over 3 threads gives partSize 333 and ranges
                    // 0-332, 333-665 and 666-999. The last range takes the remainder.
                    int partSize = this.totalLength / this.threadCount;
                    for (int i = 0; i < this.threadCount - 1; i++) {
                        DownloadInfo d = (DownloadInfo) this.info.clone();
                        d.threadId = i;
                        d.startPosition = partSize * i;
                        d.endPosition = ((i + 1) * partSize) - 1;
                        this.segments.add(d);
                    }
                    DownloadInfo last = (DownloadInfo) this.info.clone();
                    last.threadId = this.threadCount - 1;
                    last.startPosition = (this.threadCount - 1) * partSize;
                    last.endPosition = this.totalLength - 1;
                    this.segments.add(last);
                    if (this.cache != null) {
                        this.cache.saveSegments(this.segments);
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                    return true;
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            if (connection != null) {
                connection.disconnect();
            }
            return false;
        } catch (Throwable th) {
            if (connection != null) {
                connection.disconnect();
            }
            throw th;
        }
    }

    /**
     * Uses taskInfo. When the task was built without an AdItem, the first line throws, and the
     * empty catch turns the whole call into nothing.
     */
    private void discardTask() {
        try {
            this.cache.delete(this.taskInfo.apk);
            NotificationHelper.cancelProgressNotification(this.context, this.taskInfo.adId);
            if (this.handler != null) {
                Message m = new Message();
                m.what = 10036;
                m.obj = this.taskInfo;
                this.handler.sendMessage(m);
            }
        } catch (Exception e) {
        }
    }

    public void pause() {
        this.state = 3;
        saveStatus(this.state);
    }

    /**
     * A percent of 0 sends nothing, which covers getPercent's "no change" result. Messages are
     * posted with a 3-second delay.
     */
    public void notifyProgress(int percent) {
        if (this.handler != null && percent > 0) {
            Message m = Message.obtain();
            m.what = 10017;
            m.obj = this.taskInfo;
            m.arg1 = percent;
            this.handler.sendMessageDelayed(m, 3000);
        }
    }

    /**
     * DownloadHandler passes false, so cancelling does not write a new state to the cache.
     */
    public void reset(boolean update) {
        this.state = 1;
        if (update) {
            saveStatus(this.state);
        }
    }

    /**
     * True when the cache has no record, which leads initialize to query the server and split the
     * file afresh.
     */
    public boolean needsDownload(String fileName) {
        return !this.cache.hasRecord(fileName);
    }

    public void deleteCache(String fileName) {
        this.cache.delete(fileName);
    }

    public boolean isPaused() {
        return this.state == 3;
    }

    public void stop() {
        this.state = 6;
    }

    public boolean isStopped() {
        return this.state == 6;
    }

    public void begin() {
        this.state = 2;
        saveStatus(this.state);
    }

    public int getTotalLength() {
        return this.totalLength;
    }

    public int getFailCount() {
        return this.failCount;
    }

    /**
     * Returns false only when the server query or the free-space check fails. A resume from saved
     * ranges always succeeds here.
     */
    public boolean initialize() {
        this.ready = false;
        this.success = true;
        this.threads = new DownloadThread[this.threadCount];
        // A null baseUrl becomes the text "null".
        this.url = this.baseUrl + this.fileName;
        // Both paths leave state at 5, which startThreads requires to differ from 2.
        if (needsDownload(this.fileName)) {
            if (splitSegments()) {
                this.success = true;
                this.state = 5;
                allocateFile();
            } else {
                this.success = false;
                this.failCount++;
            }
        } else {
            loadSegments(this.fileName);
        }
        this.ready = true;
        return this.success;
    }

    public void restore() {
        if (this.info != null) {
            loadSegments(this.info.fileUrl);
        }
    }

    public void startThreads() {
        // Skipped if threads are already running (state 2), if initialize failed, or if the length
        // is unknown.
        if (this.info != null && this.state != 2 && this.success && this.totalLength > 0) {
            boolean running = true;
            begin();
            this.finishedCount = 0;
            this.aborted = false;
            for (int i = 0; i < this.segments.size(); i++) {
                DownloadInfo d = (DownloadInfo) this.segments.get(i);
                try {
                    // A range counts as done once completed passes end minus start. For range
                    // 0-332 that is all of its 333 bytes.
                    if (d.completed <= d.endPosition - d.startPosition) {
                        this.threads[i] = new DownloadThread(this, d);
                        this.threads[i].start();
                    } else {
                        synchronized (this) {
                            this.finishedCount++;
                        }
                        this.threads[i] = null;
                    }
                } catch (Exception e) {
                    // Any failure while launching a range discards the task, and the loop goes on
                    // to the next range.
                    discardTask();
                    e.printStackTrace();
                }
            }
            // Every 3 seconds, restart threads that failed until all ranges are done.
            while (running) {
                if (this.cancelled) {
                    break;
                }
                try {
                    Thread.sleep(3000);
                    running = false;
                    for (int i = 0; i < this.segments.size(); i++) {
                        DownloadInfo d = (DownloadInfo) this.segments.get(i);
                        // Null or finished threads are skipped. A thread that is not done keeps
                        // the loop alive, and only a snapshot of -1 leads to a restart.
                        if (!(d == null || this.threads[i] == null || this.threads[i].isDone())) {
                            running = true;
                            if (this.threads[i].getSnapshot() == -1) {
                                this.errorCount++;
                                // errorCount is never reset in this class, so once it reaches 50,
                                // every further failure sends a message. For mode tasks that
                                // message is 10014, which makes DownloadHandler cancel and remove
                                // the task.
                                if (this.errorCount >= 50 && this.handler != null) {
                                    Message m = new Message();
                                    if (this.mode > 0) {
                                        m.what = 10014;
                                        m.obj = this.fileName;
                                    } else {
                                        m.what = 10013;
                                        m.arg1 = this.errorCount;
                                        m.obj = this.taskInfo;
                                    }
                                    this.handler.sendMessage(m);
                                }
                                // The new thread resumes from the bytes the failed one had
                                // written.
                                d.completed = this.threads[i].bytesDone;
                                if (d.completed <= d.endPosition - d.startPosition) {
                                    this.threads[i] = new DownloadThread(this, d);
                                    this.threads[i].start();
                                } else {
                                    synchronized (this) {
                                        this.finishedCount++;
                                    }
                                    this.threads[i] = null;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    discardTask();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A long multiplication keeps completed times 100 from overflowing. For example, 250 of 1000
     * gives 25, and a second call at 25 returns 0. Reaching 100 is reported as 99, so only
     * finish(false) sends 100.
     */
    public int getPercent() {
        if (this.info.fileSize < 1) {
            return 0;
        }
        int percent = (int) (((long) this.info.completed * 100) / this.info.fileSize);
        if (percent - this.lastPercent < 1) {
            return 0;
        }
        this.lastPercent = percent;
        if (percent == 100) {
            return 99;
        }
        return percent;
    }

    /**
     * Saves the finished state, calls the listener, and after 3 seconds sends 10015 so that
     * DownloadHandler cancels the task and removes it from the map.
     */
    public void onComplete() {
        finish(true);
        if (this.listener != null) {
            this.listener.onDownloaded(this.mode, this.fileName);
        }
        if (this.handler != null) {
            Message n = Message.obtain();
            n.what = 10015;
            n.obj = this.fileName;
            this.handler.sendMessageDelayed(n, 3000);
        }
    }

    /**
     * True if any thread slot holds a live thread. It is false before the first initialize.
     */
    public boolean isRunning() {
        boolean running = false;
        if (this.threads == null || this.threads.length <= 0) {
            return running;
        }
        for (int i = 0; i < this.threads.length; i++) {
            if (this.threads[i] != null && this.threads[i].isAlive()) {
                running = true;
            }
        }
        return running;
    }

    /**
     * Does nothing before initialize has created the thread array. Otherwise it sets both flags
     * and interrupts the live threads, which stop at their next read.
     */
    public void cancel() {
        if (this.threads != null) {
            this.cancelled = true;
            this.aborted = true;
            for (int i = 0; i < this.threads.length; i++) {
                if (this.threads[i] != null && this.threads[i].isAlive()) {
                    this.threads[i].interrupt();
                }
            }
        }
    }
}
