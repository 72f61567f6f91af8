/*
 * Receives the mode and file name of a saved resource file; in DownloadManager2Test the mode is
 * the start call's id.
 */
package org.cocos2dx.utiljfcp.callback;

/**
 * Told by DownloadManager2's tasks when a resource file has been saved.
 */
public interface DownloadCallback {
    void onDownloaded(int mode, String fileName);
}
