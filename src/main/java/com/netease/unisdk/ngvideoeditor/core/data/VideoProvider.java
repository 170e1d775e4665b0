/*
 * Queries MediaStore for external mp4 videos sorted by title and builds a Video for each one with
 * its path, whole-second duration, row id and content uri. The duration is read from the file
 * first and taken from the MediaStore column only as a fallback. Rows that still have no positive
 * duration are skipped. The method returns null instead of a list when the query gives no cursor
 * or no rows.
 */
package com.netease.unisdk.ngvideoeditor.core.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.netease.ntunisdk.modules.personalinfolist.HookManager;
import com.netease.unisdk.ngvideoeditor.utils.MediaMetadataRetrieverUtil;

import java.util.ArrayList;
import java.util.List;

public class VideoProvider {
    public static class Video {
        public String path;
        public int duration; // 视频时长
        public long _id;
        public Uri uri;

        public Video(String path, int duration, long _id, Uri uri) {
            this.path = path;
            this.duration = duration;
            this._id = _id;
            this.uri = uri;
        }
    }
    public static List<Video> getAllVideos(Context context) {
        Cursor c = HookManager.queryContentResolver(context.getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "mime_type=?",
                new String[]{
                        "video/mp4"
                }, MediaStore.Video.Media.TITLE);
        if (c != null && c.getCount() > 0) {
            ArrayList<Video> items = new ArrayList<Video>();
            int idColumn = -1;
            int fullPathColumn = -1;
            int durationColumn = -1;
            while (c.moveToNext()) {
                // Column indexes are looked up once, on the first row; a missing DATA column
                // throws, while _ID does not.
                if (idColumn < 0) {
                    idColumn = c.getColumnIndex(MediaStore.Video.Media._ID);
                    fullPathColumn = c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                }

                String fullPath = c.getString(fullPathColumn);
                long id = c.getLong(idColumn);
                // The content uri is the table uri with the row id appended, for example id 42
                // becomes EXTERNAL_CONTENT_URI/42.
                Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id);
                int duration = MediaMetadataRetrieverUtil.getDuration(fullPath);

                if (duration <= 0) {
                    // The duration column is looked up only the first time a file read fails.
                    if(durationColumn < 0){
                        durationColumn = c.getColumnIndex(MediaStore.Video.Media.DURATION);
                    }
                    // Milliseconds are cut down to seconds, so a stored value under 1000 gives 0
                    // and the video is dropped below.
                    duration = (int)(c.getLong(durationColumn) / 1000); // 秒
                }
                if (duration > 0) {
                    items.add(new Video(fullPath, duration, id, uri));
                }
            }
            c.close();
            return items;
        }
        // Callers must handle null here, not an empty list.
        return null;
    }
}
