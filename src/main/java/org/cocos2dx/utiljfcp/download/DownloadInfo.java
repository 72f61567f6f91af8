/*
 * Holds the stored state of one download segment or file: its id, source url, target path, byte
 * range and progress, plus counters copied from an ad item. Instances are filled through the
 * public fields, the setters or the two constructors. ScanThread reads lists of them from the
 * download cache to decide whether a stored download is unfinished.
 */
package org.cocos2dx.utiljfcp.download;

import org.cocos2dx.utiljfcp.ad.AdItem;
import org.cocos2dx.utiljfcp.bitmap.FileNaming;

public class DownloadInfo implements Cloneable {
    /* 该文件程序的ID */
    public int fileId;

    public String fileUrl;

    public String fileName;

    public String filePath;

    /* 文件大小 */
    public int fileSize;

    /* 开始下载位置 */
    public int startPosition;

    /**
     * Progress within this segment, in the same units as the start and end positions. ScanThread
     * treats the segment as unfinished while completed is at most endPosition minus startPosition.
     */
    public int completed;
    /* 结束位置 */
    public int endPosition;

    /* 初始状态 */
    public int initialState;

    /* 文件当前状态 */
    public int fileState;

    public int threadId;

    public long doneTime;

    public int installed;

    public String tag;

    public int activedCount;

    public int retryCount;

    public int priority;

    public int openTimes;

    public DownloadInfo() {
    }

    /**
     * Url-based record: size and progress start at zero and both states are set to 1. The ad-based
     * constructor instead uses initialState 2.
     */
    public DownloadInfo(int fileId, String fileUrl, String filePath) {
        this.fileId = fileId;
        this.fileUrl = fileUrl;
        this.filePath = filePath;
        this.fileSize = 0;
        this.completed = 0;
        this.initialState = 1;
        this.fileState = 1;
    }

    /**
     * Copies the id, name, package tag, apk url and open count from the ad item. The path is
     * derived from the id and url by FileNaming.tempPath, so both must be assigned before it.
     */
    public DownloadInfo(AdItem ai) {
        this.fileId = ai.adId;
        this.fileName = ai.name;
        this.tag = ai.pkg;
        this.fileUrl = ai.apk;
        this.fileSize = 0;
        this.filePath = FileNaming.tempPath(fileId, fileUrl);
        this.openTimes = ai.op;
        this.completed = 0;
        this.initialState = 2;
        this.fileState = 1;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public void setDoneTime(long doneTime) {
        this.doneTime = doneTime;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileUrl(String fileURL) {
        this.fileUrl = fileURL;
    }

    public void setFileState(int fileState) {
        this.fileState = fileState;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileCompleted(int completed) {
        this.completed = completed;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setInitialState(int initialState) {
        this.initialState = initialState;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public void setEndPosition(int endPosition) {
        this.endPosition = endPosition;
    }

    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

    public void setInstalled(int installed) {
        this.installed = installed;
    }

    public void setOpenTimes(int openTimes) {
        this.openTimes = openTimes;
    }

    public void setActivedCount(int activedCount) {
        this.activedCount = activedCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Returns a field-by-field copy made by Object.clone; reference fields such as the strings are
     * shared, not duplicated.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Debug text only; it leaves out filePath, tag, initialState, retryCount and priority.
     */
    public String toString() {
        return "DownloadInfo [\t FILE_ID=" + fileId + ", " + "FILE_NAME="
                + fileName + ", " + "FILE_URL=" + fileUrl + ", "
                + "FILE_SIZE=" + fileSize + ", " + "FILE_STATE=" + fileState
                + ", " + "FILE_COMPLETED=" + completed + ", "
                + "START_POSITION=" + startPosition + ", " + "END_POSITION="
                + endPosition + ", " + "THREAD_ID=" + threadId + ", "
                + "DONE_TIME=" + doneTime + ", " + "IS_INSTALLED="
                + installed + ", " + "OPENT_TIMES=" + openTimes
                + ", ACTIVED_COUNT=" + activedCount + "]";
    }
}
