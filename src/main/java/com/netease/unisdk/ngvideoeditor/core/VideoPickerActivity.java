/*
 * Lets the user pick a video from the device for editing. onCreate shows a loading indicator and
 * loadVideos queries VideoProvider on a worker thread, then on the UI thread shows either a
 * RecyclerView grid or the no-videos tip. Tapping a long enough video returns its path and URI as
 * a RESULT_OK activity result, while the close button finishes without one. The grid's column
 * count comes from the screen width and the cell size, and thumbnails load asynchronously through
 * an AsyncBitmapLoader with a memory cache. finish() empties the video list that the loader thread
 * and the adapter share.
 */
package com.netease.unisdk.ngvideoeditor.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.unisdk.ngvideoeditor.core.data.AsyncBitmapLoader;
import com.netease.unisdk.ngvideoeditor.core.data.Constants;
import com.netease.unisdk.ngvideoeditor.core.data.VideoProvider;
import com.netease.unisdk.ngvideoeditor.core.widget.AVLoadingIndicatorView;
import com.netease.unisdk.ngvideoeditor.lib.R;
import com.netease.unisdk.ngvideoeditor.utils.L;
import com.netease.unisdk.ngvideoeditor.utils.MediaMetadataRetrieverUtil;
import com.netease.unisdk.ngvideoeditor.utils.NgVeHuaWeiUtil;

import java.util.List;

public class VideoPickerActivity extends Activity {

    private static final String TAG = " VideoPickerActivity";
    /**
     * Written by the loader thread and read on the UI thread; finish() clears and nulls it, which
     * is why the adapter checks for null.
     */
    private List<VideoProvider.Video> mVideos;
    private RecyclerView mRecyclerView;
    /**
     * Pixel side of each square cell; setGridCount sets it before the adapter exists, and it
     * doubles as the thumbnail size.
     */
    private int mGridItemSize;
    private int mGridCount;
    private AVLoadingIndicatorView mLoadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.ng_ve_picker_activity);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set, so the caller receives RESULT_CANCELED.
                finish();
            }
        });
        mLoadingView = (AVLoadingIndicatorView) findViewById(R.id.loading);
        mLoadingView.show();
        loadVideos();

        // Adapt the layout for Huawei devices
        NgVeHuaWeiUtil.adaptHuaWei(this);
    }

    private void loadVideos() {
        //耗时操作子线程获取
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The query runs off the UI thread; the result is published through the field and
                // read only inside the posted runnable.
                mVideos = VideoProvider.getAllVideos(VideoPickerActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null list and an empty list both end on the no-videos tip.
                        if (mVideos != null && mVideos.size() > 0) {
                            L.d(TAG, "Videos " + mVideos.size());

                            mLoadingView.hide();

                            // Must come before the adapter is set, since onCreateViewHolder sizes
                            // cells from mGridItemSize.
                            setGridCount();

                            mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);

                            mRecyclerView.setVisibility(View.VISIBLE);
                            mRecyclerView.setLayoutManager(new GridLayoutManager(VideoPickerActivity.this, mGridCount));
                            mRecyclerView.addItemDecoration(new ItemDivider());
                            mRecyclerView.setAdapter(new VideoItemAdapter());
                        } else {
                            mLoadingView.hide();

                            findViewById(R.id.no_tip).setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    private void setGridCount() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        L.d(TAG, "screenWidth : " + screenWidth);
        mGridItemSize = getResources().getDimensionPixelSize(R.dimen.ng_ve_video_grid_item_size);
        L.d(TAG, "mGridItemSize : " + mGridItemSize);
        // One column fewer than would fit leaves room for ItemDivider's 20-pixel margins, e.g.
        // 1080 / 200 = 5, minus 1 gives 4 columns of 240 pixels each including margins, 960 in
        // all.
        mGridCount = screenWidth / mGridItemSize - 1;
        L.d(TAG, "mGridCount : " + mGridCount);
    }

    class VideoItemAdapter extends RecyclerView.Adapter<VideoItemAdapter.RecyclerHolder> {

        private AsyncBitmapLoader mBitmapLoader;

        public VideoItemAdapter() {
            // Memory cache size: 1% of the max heap
            int maxSize = (int) Runtime.getRuntime().maxMemory() / 100;
            mBitmapLoader = new AsyncBitmapLoader(maxSize);
        }

        @Override
        public RecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the square layout params are set explicitly below.
            View view = getLayoutInflater().inflate(R.layout.ng_ve_video_item, null);
            view.setLayoutParams(new FrameLayout.LayoutParams(mGridItemSize, mGridItemSize));
            return new RecyclerHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerHolder holder, int position) {

            // Guards against a bind after finish() has nulled the list.
            if (mVideos == null) {
                return;
            }

            final VideoProvider.Video videoInfo = mVideos.get(position);
            holder.tv.setText(videoInfo.duration + "s");
            holder.iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Too-short videos only show a toast with the formatted minimum; the picker
                    // stays open and no result is set.
                    if (videoInfo.duration < Constants.MIN_DURATION) {
                        String str = String.format(getResources().getString(R.string.ng_ve_video_too_short), Constants.MIN_DURATION);
                        Toast.makeText(VideoPickerActivity.this, str, Toast.LENGTH_LONG).show();
                        return;
                    }
                    L.d(TAG, "path : " + videoInfo.path);
                    L.d(TAG, "uri : " + videoInfo.uri);
                    Intent data = new Intent();
                    // The caller reads these two extras; the URI travels as a string.
                    data.putExtra("pick_video_path", videoInfo.path);
                    data.putExtra("pick_video_uri", videoInfo.uri.toString());
                    setResult(RESULT_OK, data);
                    finish();
                }
            });

            //异步加载图片
            BitmapDrawable bitmapDrawable = mBitmapLoader.getBitmapDrawableFromMemoryCache(videoInfo.path);
            // A cache hit keyed by path shows at once; otherwise a load starts only when
            // cancelPotentialWork returns true for this path and view.
            if (bitmapDrawable != null) {
                holder.iv.setImageDrawable(bitmapDrawable);
            } else if (mBitmapLoader.cancelPotentialWork(videoInfo.path, holder.iv)) {
                mBitmapLoader.asyncLoadBitmap(holder.iv, videoInfo.path, new VideoThumbnailLoader(videoInfo));
            }
        }

        /**
         * Builds a cell-sized thumbnail from the Video record; its onPostExecute hook does
         * nothing.
         */
        class VideoThumbnailLoader implements AsyncBitmapLoader.IBitmapLoader {

            private VideoProvider.Video videoInfo;

            public VideoThumbnailLoader(VideoProvider.Video videoInfo) {
                this.videoInfo = videoInfo;
            }

            @Override
            public Bitmap getBitmap() {
                return MediaMetadataRetrieverUtil.createVideoThumbnail(VideoPickerActivity.this, videoInfo, mGridItemSize, mGridItemSize);
            }

            @Override
            public void onPostExecute(ImageView imageView) {

            }
        }

        @Override
        public int getItemCount() {
            return mVideos != null ? mVideos.size() : 0;
        }

        class RecyclerHolder extends RecyclerView.ViewHolder {
            TextView tv;
            ImageView iv;

            private RecyclerHolder(View itemView) {
                super(itemView);
                tv = (TextView) itemView.findViewById(R.id.duration);
                iv = (ImageView) itemView.findViewById(R.id.img);
            }
        }
    }

    class ItemDivider extends RecyclerView.ItemDecoration {

        /**
         * Applied on all four sides, so neighbouring cells end up 40 pixels apart.
         */
        private int offset = 20;

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(offset, offset, offset, offset);
        }
    }

    @Override
    public void finish() {
        // Runs for the close button and after a selection alike, so the list is dropped before the
        // activity goes away.
        if (mVideos != null) {
            mVideos.clear();
            mVideos = null;
        }
        super.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        L.d(TAG, " onConfigurationChanged");
    }
}
