/*
 * Lets the user pick one video from the device in a full-screen grid and returns it to the caller
 * as the activity result. onCreate shows a loading indicator, and loadVideos then fetches the
 * video list on a background thread. Back on the UI thread, it either builds the grid or shows an
 * empty tip. setGridCount must fill mGridItemSize before the adapter is created, because every
 * item view and thumbnail is sized from it. The adapter reads the shared mVideos list, which
 * finish clears and nulls.
 */
package com.netease.unisdk.ngvideoeditor.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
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

public class VideoPickerForPadActivity extends Activity {

    private static final String TAG = " VideoPickerForPadActivity";
    private AVLoadingIndicatorView mLoadingView;

    private RecyclerView mRecyclerView;
    private List<VideoProvider.Video> mVideos;

    private int mGridCount;
    private int mGridItemSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before setContentView adds content, or the framework
        // throws, so this call has to stay above the layout inflation.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.ng_ve_picker_landscape_activity);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mLoadingView = findViewById(R.id.loading);
        mLoadingView.show();

        loadVideos();

        NgVeHuaWeiUtil.adaptHuaWei(this);
    }

    private void loadVideos() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The query runs off the UI thread. mVideos is assigned here and only read after
                // runOnUiThread hands control back, so views are touched only from the UI thread.
                mVideos = VideoProvider.getAllVideos(VideoPickerForPadActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null or empty result takes the same path: the spinner hides and the
                        // no_tip view is shown instead of the grid.
                        if (mVideos != null && mVideos.size() > 0) {
                            L.d(TAG, "Videos " + mVideos.size());
                            mLoadingView.hide();
                            // This has to run before the layout manager and adapter are built,
                            // since both use mGridCount and mGridItemSize.
                            setGridCount();
                            mRecyclerView = findViewById(R.id.recycler_view);
                            mRecyclerView.setVisibility(View.VISIBLE);
                            mRecyclerView.setLayoutManager(new GridLayoutManager(
                                    VideoPickerForPadActivity.this, mGridCount));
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

    // 根据屏幕宽度和小格子宽度计算 每行显示多少个格子
    private void setGridCount() {
        Resources resources = getResources();
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        L.d(TAG, "screenWidth : " + screenWidth);

        mGridItemSize = resources.getDimensionPixelSize(R.dimen.ng_ve_video_grid_item_size);
        L.d(TAG, "mGridItemSize : " + mGridItemSize);

        // The column count is the number of whole items that fit, minus one, which leaves room for
        // the divider offsets. For example, a 1920 px width with 300 px items gives 1920 / 300 =
        // 6, minus 1, so 5 columns.
        mGridCount = screenWidth / mGridItemSize - 1;
        L.d(TAG, "mGridCount : " + mGridCount);
    }

    @Override
    public void finish() {
        // Clearing and nulling the list makes the adapter report zero items and skip binding while
        // the activity is finishing.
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

    class ItemDivider extends RecyclerView.ItemDecoration {

        /**
         * The offset is applied in pixels on all four sides, so neighbouring items end up 40 px
         * apart.
         */
        private int offset = 20;

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(offset, offset, offset, offset);
        }
    }

    class VideoItemAdapter extends RecyclerView.Adapter<VideoItemAdapter.RecyclerHolder> {

        private AsyncBitmapLoader mBitmapLoader;

        public VideoItemAdapter() {
            // The memory cache budget is one hundredth of the maximum heap in bytes. For example,
            // a 256 MB heap gives about 2.6 MB for thumbnails.
            int maxMemory = (int) Runtime.getRuntime().maxMemory();
            int cacheSize = maxMemory / 100;
            mBitmapLoader = new AsyncBitmapLoader(cacheSize);
        }

        @Override
        public RecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view is inflated without a parent, so its root layout params are replaced with
            // explicit square ones at the grid item size.
            View view = getLayoutInflater().inflate(R.layout.ng_ve_video_item, null);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mGridItemSize, mGridItemSize);
            view.setLayoutParams(params);
            return new RecyclerHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerHolder holder, int position) {
            // This guards against binding after finish has nulled the list.
            if (mVideos == null) return;

            final VideoProvider.Video videoInfo = mVideos.get(position);

            holder.tv.setText(videoInfo.duration + "s");
            holder.iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A video shorter than the minimum only shows a toast that names the minimum.
                    // No result is set and the picker stays open.
                    if (videoInfo.duration < Constants.MIN_DURATION) {
                        String formatter = getResources().getString(R.string.ng_ve_video_too_short);
                        String tip = String.format(formatter, Constants.MIN_DURATION);
                        Toast.makeText(VideoPickerForPadActivity.this, tip, Toast.LENGTH_LONG).show();
                        return;
                    }

                    L.d(TAG, "path : " + videoInfo.path);
                    L.d(TAG, "uri : " + videoInfo.uri);
                    Intent intent = new Intent();
                    // Callers read the file path and the URI string under these two extra keys.
                    // The URI is stored as a string rather than a Uri object.
                    intent.putExtra("pick_video_path", videoInfo.path);
                    intent.putExtra("pick_video_uri", videoInfo.uri.toString());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });

            // Thumbnails are cached by video path, so a recycled holder showing an already loaded
            // video is filled at once without starting a new load.
            BitmapDrawable drawable = mBitmapLoader.getBitmapDrawableFromMemoryCache(videoInfo.path);
            if (drawable != null) {
                holder.iv.setImageDrawable(drawable);
            } else {
                // A new asynchronous load starts only when cancelPotentialWork returns true for
                // this path and ImageView.
                if (mBitmapLoader.cancelPotentialWork(videoInfo.path, holder.iv)) {
                    mBitmapLoader.asyncLoadBitmap(holder.iv, videoInfo.path, new VideoThumbnailLoader(videoInfo));
                }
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

                tv = itemView.findViewById(R.id.duration);
                iv = itemView.findViewById(R.id.img);
            }
        }

        class VideoThumbnailLoader implements AsyncBitmapLoader.IBitmapLoader{

            private VideoProvider.Video videoInfo;

            public VideoThumbnailLoader(VideoProvider.Video videoInfo) {
                this.videoInfo = videoInfo;
            }

            @Override
            public Bitmap getBitmap() {
                // The thumbnail is requested at exactly the square grid item size, so it matches
                // the item view built in onCreateViewHolder.
                return MediaMetadataRetrieverUtil.createVideoThumbnail(VideoPickerForPadActivity.this,
                        videoInfo, mGridItemSize, mGridItemSize);
            }

            @Override
            public void onPostExecute(ImageView imageView) {

            }
        }

    }
}
