/*
 * Scans the download cache on a background thread and restarts unfinished downloads. Each map
 * value is a list of DownloadInfo segments for one stored download. If any segment is unfinished,
 * the AdItem saved by addTask is rebuilt from its JSON and passed to startDownload; otherwise the
 * record is deleted by url.
 */
package org.cocos2dx.utiljfcp.download;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cocos2dx.utiljfcp.ad.AdItem;
import org.cocos2dx.utiljfcp.prefs.AppPrefs;

class ScanThread extends Thread {
    final DownloadManager manager;

    ScanThread(DownloadManager manager) {
        this.manager = manager;
    }

    public void run() {
        Map map = manager.database.getAllRecords();
        if (map != null && map.size() > 0) {
            int index = 0;
            Iterator iter = map.values().iterator();
            while (iter.hasNext()) {
                index++;
                List<DownloadInfo> infos = (List<DownloadInfo>) iter
                        .next();
                // only the first two stored downloads are considered
                if (infos != null && infos.size() > 0 && index <= 2) {
                    try {
                        boolean continueDown = false;
                        for (int i = 0; i < infos.size(); i++) {
                            DownloadInfo info = infos.get(i);
                            // A segment counts as unfinished while completed is at most its range
                            // length, so start 0, end 1000 and completed 1000 still sets the flag.
                            if (info.completed <= info.endPosition - info.startPosition) {
                                continueDown = true;
                            }
                        }
                        if (continueDown) {
                            // The key is the first segment's fileId, matching the id under which
                            // addTask stored the ad's JSON.
                            String json = AppPrefs.getInfoString(String.valueOf(infos.get(0).fileId), "");
                            AdItem ai = AdItem.fromJsonString(json);
                            if (ai != null) {
                                manager.startDownload(ai, false);
                            }
                        } else {
                            manager.database.deleteRecord(infos.get(0).fileUrl);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
