/*
 * Sets a starting mirror index on each file whose host has more than one mirror in the config's
 * host_resolve map, either for a whole group or for files appended to one.
 */
package com.dev.downloader.utils;

import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.ConfigModel3;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Spreads a job's files over the mirrors of their host (host_resolve in the config): the n-th
 * file of a host with m mirrors starts on mirror n mod m.
 */
public class PlMirrorDistribution5 {
    public static void distribute(GroupTask groupTask) {
        List<DownFile> files = new ArrayList<>();
        for (ItemTask task : groupTask.itemTasks) {
            files.add(task.downFile);
        }
        spread(groupTask.base.config, files);
    }

    public static void distribute4Append(BaseModel base, ReportInfo reportInfo, List<DownFile> downFiles) {
        spread(base.config, downFiles);
    }

    private static void spread(ConfigModel3 config, List<DownFile> files) {
        if (config == null) {
            return;
        }
        // One counter serves all hosts and advances only on files that get an index: files on h1
        // (2 mirrors), h2 (3 mirrors) and h1 again get 0, 1 and 0; files with one mirror or none
        // keep theirs.
        int n = 0;
        for (DownFile file : files) {
            List<String> mirrors = config.hostResolve.map.get(Untitles.simpleGetHostFromUrl(file.targeturl));
            if (mirrors != null && mirrors.size() > 1) {
                file.setMirrorIndex((short) (n++ % mirrors.size()));
            }
        }
    }
}
