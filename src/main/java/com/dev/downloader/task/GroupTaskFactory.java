/*
 * Decides from the job JSON whether a download runs as one group or in batches, and cuts the
 * downlist range into BATCH-sized pieces. A job with an explicit "downfile" array is never
 * batched. Offset and count mark a range, so its size is count minus offset.
 */
package com.dev.downloader.task;

import com.dev.downloader.callback.DownloadJobCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes the group of a download job: a job whose "downlist" names more than BATCH files is run
 * in batches of BATCH (ExtendedGroupTask).
 */
public class GroupTaskFactory {
    static final int BATCH = 500;

    public static GroupTask create(JSONObject json, DownloadJobCallback callback) {
        JSONObject list = json.optJSONObject("downlist");
        // Example: offset 0, count 501 gives 501 entries, which is more than 500, so the job is
        // batched; count 500 is not.
        boolean batched = json.optJSONArray("downfile") == null && list != null
                && list.optInt("count", 0) - list.optInt("offset", 0) > BATCH;
        return batched ? new ExtendedGroupTask(json, callback) : new GroupTask(json, callback);
    }

    /** The job JSON once per batch, each with its own [offset, count) of the downlist. */
    public static JSONObject[] splitIfNeed(JSONObject json) throws JSONException {
        JSONObject list = json.optJSONObject("downlist");
        int offset = list == null ? 0 : Math.max(0, list.optInt("offset", 0));
        int count = list == null ? 0 : list.optInt("count", 0);
        // A missing downlist, a downfile array or a range of at most BATCH entries gives the job
        // JSON back alone, not copied.
        if (list == null || json.optJSONArray("downfile") != null || count - offset <= BATCH) {
            return new JSONObject[]{json};
        }
        List<JSONObject> parts = new ArrayList<>();
        // Example: offset 0, count 1200 gives three parts: [0,500), [500,1000) and [1000,1200);
        // the last part's count is capped by Math.min.
        for (int from = offset; from < count; from += BATCH) {
            // Each part is a deep copy made through a string round trip, so changing one part's
            // downlist leaves the others and the original untouched.
            JSONObject part = new JSONObject(json.toString());
            part.getJSONObject("downlist").put("offset", from).put("count", Math.min(count, from + BATCH));
            parts.add(part);
        }
        return parts.toArray(new JSONObject[0]);
    }
}
