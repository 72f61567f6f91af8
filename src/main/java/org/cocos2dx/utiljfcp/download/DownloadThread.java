/*
 * A worker thread that downloads one byte range of a DownloadTask's URL into the task's file. It
 * opens a GET request, adds a Range header starting at the range start plus the bytes already
 * written, and seeks the file to the same offset. It then copies the stream in buffer-sized chunks
 * and saves progress to the cache after each write. An exception sets snapshot to -1, which
 * DownloadTask.startThreads polls for to relaunch the range. A normal end of stream marks the
 * thread done and counts it in the task's finishedCount under the task's lock.
 */
package org.cocos2dx.utiljfcp.download;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread {
    /**
     * Bytes written in this range, starting from the saved completed count. startThreads copies it
     * back after a failure.
     */
    int bytesDone;
    final DownloadTask task;
    /**
     * Set only after the end of the stream. An aborted or failed run leaves it false.
     */
    private boolean done = false;
    private int index;
    private long rangeEnd;
    private long rangeStart;
    private int snapshot;

    public DownloadThread(DownloadTask task, DownloadInfo info) {
        this.task = task;
        this.index = info.threadId;
        this.rangeStart = info.startPosition;
        this.rangeEnd = info.endPosition;
        this.bytesDone = info.completed;
        this.snapshot = this.bytesDone;
    }

    public boolean isDone() {
        return this.done;
    }

    // Returns -1 after a failed download, otherwise the bytes written so far.
    public long getSnapshot() {
        return this.snapshot;
    }

    @Override
    public void run() {
        // A paused task (state 3) starts no transfer, and the thread ends at once without setting
        // done or a failure snapshot.
        if (this.task.state != 3) {
            InputStream inputStream = null;
            RandomAccessFile file = null;
            HttpURLConnection connection = null;
            boolean last = false;
            try {
                connection = (HttpURLConnection) new URL(this.task.url).openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "Android-Client_Spot_1.0.0_" + this.task.uid);
                connection.setRequestProperty("Connection", "Keep-Alive");
                // A single-range task sends a Range header only when it resumes partway, so the
                // response always starts at the offset the file seeks to.
                if (this.task.threadCount > 1 || this.bytesDone > 0) {
                    // For example, range 333-665 with 100 bytes already done asks for
                    // "bytes=433-665".
                    connection.setRequestProperty("Range", "bytes=" + (this.rangeStart + this.bytesDone) + "-" + this.rangeEnd);
                }
                file = new RandomAccessFile(this.task.filePath, "rwd");
                file.seek(this.rangeStart + this.bytesDone);
                inputStream = connection.getInputStream();
                byte[] buffer = new byte[this.task.bufferSize];
                while (true) {
                    int len = inputStream.read(buffer);
                    if (len == -1) {
                        break;
                    } else if (this.task.aborted || this.task.state == 3) {
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            if (file != null) {
                                file.close();
                            }
                            if (connection != null) {
                                connection.disconnect();
                            }
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    } else {
                        file.write(buffer, 0, len);
                        this.bytesDone += len;
                        this.snapshot = this.bytesDone;
                        // Progress is saved per range index, so loadSegments can resume each range
                        // after a restart.
                        this.task.cache.updateProgress(this.index, this.bytesDone, this.task.fileName);
                        // Only tasks without a mode add to the shared total and report a
                        // percentage. The lock is needed because several threads add to it.
                        if (this.task.mode <= 0) {
                            synchronized (this.task) {
                                this.task.info.completed += len;
                            }
                            this.task.notifyProgress(this.task.getPercent());
                        }
                    }
                }
                this.done = true;
                synchronized (this.task) {
                    this.task.finishedCount++;
                    // The comparison is made under the same lock as the increment, so only the
                    // thread whose increment reaches threadCount sees last as true.
                    last = this.task.finishedCount == this.task.threadCount;
                }
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (file != null) {
                        file.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (ConnectException e) {
                e.printStackTrace();
                this.snapshot = -1;
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (file != null) {
                        file.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (Exception closeError) {
                    closeError.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.snapshot = -1;
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (file != null) {
                        file.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (Exception closeError) {
                    closeError.printStackTrace();
                }
            } catch (Throwable th) {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (file != null) {
                        file.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (Exception closeError) {
                    closeError.printStackTrace();
                }
                throw th;
            }
            // The one thread that brings finishedCount up to threadCount completes the task:
            // onComplete for mode tasks, finish(false) otherwise.
            if (last) {
                if (this.task.mode > 0) {
                    this.task.onComplete();
                } else {
                    this.task.finish(false);
                }
            }
        }
    }
}
