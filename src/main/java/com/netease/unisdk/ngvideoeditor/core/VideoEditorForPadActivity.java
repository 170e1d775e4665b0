/*
 * Runs the trimming screen for the pad layout. It takes a video path or URI from the launching
 * intent, registers it with the MediaDataHolder singleton, plays it in a VideoView and builds a
 * VideoOperationView bound to that player. Finishing crops the selected range with
 * Mp4parser.cropVideo on a worker thread into app-internal storage and writes a PNG thumbnail next
 * to the clip. Control then returns to the UI thread, where clear() runs before
 * NgVideoEditor.getCallBack() gets the success or failure. A global layout listener tracks the
 * usable window width and rebuilds the operation view whenever that width changes.
 */
package com.netease.unisdk.ngvideoeditor.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import com.netease.unisdk.ngvideoeditor.NgVideoEditor;
import com.netease.unisdk.ngvideoeditor.core.data.MediaDataHolder;
import com.netease.unisdk.ngvideoeditor.core.view.VideoOperationView;
import com.netease.unisdk.ngvideoeditor.lib.R;
import com.netease.unisdk.ngvideoeditor.utils.L;
import com.netease.unisdk.ngvideoeditor.utils.MediaMetadataRetrieverUtil;
import com.netease.unisdk.ngvideoeditor.utils.NgVeHuaWeiUtil;

import java.io.File;
import java.io.FileOutputStream;

public class VideoEditorForPadActivity extends Activity {

    private static final String TAG = "VideoEditorForPadActivity";

    public static final String EDIT_VIDEO_PATH = "Edit_video_path";
    public static final String EDIT_VIDEO_URI = "Edit_video_uri";
    private static final String SAVE_VIDEO_DIR = "ng_ve";
    /**
     * Last measured visible window width in pixels; 0 means not yet measured, which the layout
     * listener treats as its first pass, and clear() sets it back to 0.
     */
    private int mUsableWidth;
    /**
     * Set when a save starts so that repeated taps on finish cannot start a second crop thread;
     * only clear() resets it.
     */
    private boolean mEditorRunning;
    /**
     * Lets onResume restart playback only after a real pause, so the first resume after onCreate
     * does not call start() a second time.
     */
    private boolean mOnPause;

    private String mVideoPath;
    private Uri mVideoUri;

    private VideoView mVideoView;
    private VideoOperationView mVideoOperationView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before setContentView below; the framework rejects
        // them once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        mVideoPath = intent.getStringExtra(EDIT_VIDEO_PATH);
        String uriStr = intent.getStringExtra(EDIT_VIDEO_URI);
        // The URI extra is optional; when it is absent mVideoUri stays null and the path alone
        // drives playback and cropping.
        if (uriStr != null) {
            mVideoUri = Uri.parse(uriStr);
        }
        // Registers the source in the shared holder before the layout and operation view are
        // built; clear() destroys this holder again.
        MediaDataHolder.getInstance().setDataSource(mVideoPath, this, mVideoUri);
        setContentView(R.layout.ng_ve_editor_activity);
        // The listener fires on later layout passes, after onCreate has assigned
        // mVideoOperationView.
        fitViewWhenVirtualKeyChange(findViewById(android.R.id.content));
        mVideoView = (VideoView) findViewById(R.id.video_view);
        // The URI wins when both extras are present; otherwise the file path itself is parsed as a
        // URI.
        if (mVideoUri != null) {
            mVideoView.setVideoURI(mVideoUri);
        } else {
            mVideoView.setVideoURI(Uri.parse(mVideoPath));
        }
        mVideoView.requestFocus();
        mVideoView.start();

        initVideoOperationView();

        // Adapt the layout for Huawei devices
        NgVeHuaWeiUtil.adaptHuaWei(this);
    }

    /**
     * Called from onCreate and again on each usable-width change; a reused view is emptied first
     * so initView rebuilds its children, and the height is re-applied from the pad dimension each
     * time.
     */
    private void initVideoOperationView() {
        // init bottom video operation view
        if (mVideoOperationView == null) {
            mVideoOperationView = (VideoOperationView) findViewById(R.id.bottom_rl);
        } else {
            mVideoOperationView.removeAllViews();
        }
        int height = getResources().getDimensionPixelSize(R.dimen.ng_ve_bottom_height_pad);
        ViewGroup.LayoutParams lp = mVideoOperationView.getLayoutParams();
        lp.height = height;
        mVideoOperationView.setLayoutParams(lp);
        mVideoOperationView.initView(mVideoView, isPadDevice());

        ImageView cancelBtn = (ImageView) findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling goes down the failure path, so the caller sees onFailure with this
                // message after clear() has run.
                failCallback("click_cancel_select_video");
            }
        });

        findViewById(R.id.finish_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishEditor();
            }
        });
    }

    /**
     * The pad trim bar (ng_ve_op_pad_view); VideoEditorActivity, the portrait twin, takes the phone one.
     */
    protected boolean isPadDevice() {
        return true;
    }

    @Override
    public void onBackPressed() {
        L.d(TAG, "onBackPressed ##");
        // The back key is ignored here
    }

    /**
     * Resets width and running state, releases the operation view and the MediaDataHolder
     * singleton, then closes the activity. Runs on the UI thread before every success or failure
     * callback.
     */
    private void clear() {
        L.d(TAG, "clear ##");

        mUsableWidth = 0;
        mEditorRunning = false;

        if (mVideoOperationView != null) {
            mVideoOperationView.finish();
            mVideoOperationView = null;
        }

        MediaDataHolder.destroy();

        // 关闭当前 Activity
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only true after onPause, so playback resumes where it was paused.
        if (mOnPause) {
            mVideoView.start();
            mOnPause = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mOnPause = true;
        mVideoView.pause();
    }

    private void finishEditor() {
        // Returns while a save is in progress, and after clear() has nulled the operation view.
        if (mEditorRunning || mVideoOperationView == null) {
            return;
        }
        mEditorRunning = true;
        // The range is read on the UI thread and captured as finals before the worker thread
        // starts.
        final float startTime = mVideoOperationView.getStartTime();
        final float endTime = mVideoOperationView.getEndTime();

        // The name comes from the current millisecond, under files/ng_ve, which is created here if
        // missing.
        final String videoSavePath = getVideoSavePath();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread; both the path and the possibly null URI are handed over,
                // so the cropper chooses the source.
                boolean saveVideoSuccess = Mp4parser.cropVideo(VideoEditorForPadActivity.this, mVideoPath, mVideoUri, videoSavePath, startTime, endTime);

                if (saveVideoSuccess) {
                    // Each later failure stage reports its own message through failCallback, which
                    // hops back to the UI thread.
                    Bitmap bmp = MediaMetadataRetrieverUtil
                            .createVideoThumbnail(videoSavePath, 300, 300);
                    if (bmp != null) {
                        // The thumbnail sits next to the clip, e.g. ng_ve/ng_video_12345.mp4
                        // becomes ng_ve/ng_thumbnail_12345.png; only the file name changes.
                        File clipFile = new File(videoSavePath);
                        String savePath = new File(clipFile.getParent(), clipFile.getName()
                                .replace("ng_video_", "ng_thumbnail_").replace(".mp4", ".png")).getPath();
                        L.d(TAG, "bmp  savePath : " + savePath);
                        boolean success = saveBitmap(bmp, savePath);
                        if (success) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // clear() runs first, so the holder is destroyed and the
                                    // activity is finishing before the caller receives both paths.
                                    clear();
                                    NgVideoEditor.getCallBack().onSuccess(videoSavePath, savePath);
                                }
                            });
                        } else {
                            failCallback("save thumbnail failed");
                        }
                    } else {
                        failCallback("create thumbnail failed");
                    }
                } else {
                    failCallback("clip video failed");
                }
            }
        }).start();

    }

    /**
     * Safe to call from the worker thread because it posts to the UI thread; used for cancel and
     * for each failing save stage.
     */
    private void failCallback(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clear();
                NgVideoEditor.getCallBack().onFailure(error);
            }
        });
    }

    /**
     * Writes a PNG at quality 100; any exception is logged and yields false, so true means only
     * that no exception was thrown.
     */
    private boolean saveBitmap(Bitmap bitmap, String savePath) {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(savePath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.close();
        } catch (Exception e) {
            L.e(TAG, "saveBitmap Exception : " + e.getMessage());
            return false;
        }

        return true;
    }

    private String getVideoSavePath() {
        File videoDir = new File(getFilesDir(), SAVE_VIDEO_DIR);
        if (!videoDir.exists()) {
            videoDir.mkdirs();
        }
        long currentTimeMillis = System.currentTimeMillis();
        File videoPath = new File(videoDir, "ng_video_" + currentTimeMillis + ".mp4");
        return videoPath.getAbsolutePath();

    }

    /**
     * Runs on every global layout but acts only when the width changes. The first measurement just
     * positions the selected-time text; a later change, e.g. 2560 to 2440 pixels when a side
     * navigation bar appears, rebuilds the operation view for the new width.
     */
    private void fitViewWhenVirtualKeyChange(final View viewObserving) {
        viewObserving.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int windowWidth = computeUsableWidth(viewObserving);

                        if (mUsableWidth == 0) {
                            mUsableWidth = windowWidth;
                            // Null-checked because clear() nulls the view while this listener
                            // stays registered.
                            if (mVideoOperationView != null) {
                                mVideoOperationView.setSelectedTimeTvLayout(mUsableWidth, true);
                            }
                        } else if (mUsableWidth != windowWidth) {
                            mUsableWidth = windowWidth;
                            initVideoOperationView();
                            if (mVideoOperationView != null) {
                                mVideoOperationView.setSelectedTimeTvLayout(mUsableWidth, true);
                            }
                        }
                    }
                }
        );
    }

    /**
     * The visible display frame excludes system decorations, so a bar drawn at the side narrows
     * the result.
     */
    private int computeUsableWidth(View viewObserving) {
        Rect r = new Rect();
        viewObserving.getWindowVisibleDisplayFrame(r);
        return (r.right - r.left);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        L.d(TAG, " onConfigurationChanged");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, whether the edit succeeded, failed or was cancelled.
        NgVideoEditor.clearActivityResultFlag();
        L.d(TAG," onDestroy");
    }
}
