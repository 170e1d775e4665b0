/*
 * Plays a video file from a path passed in the intent, in full screen and looping, with a tappable
 * control overlay, a draggable position thumb and an optional set-as-live-wallpaper button. Two
 * values carry the position in step: mProgressTime in milliseconds, advanced by a 100 ms timer
 * chain while mPlaying is true, and mCurProgressWidth in pixels. setProgress turns time into thumb
 * position, and a drag turns thumb position back into time and seeks. Controls fade out 3 s after
 * being shown, and timer callbacks post view changes to the UI thread. A one-time wallpaper tip is
 * remembered in SharedPreferences.
 */
package com.netease.unisdk.ngvideoeditor.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.netease.unisdk.nglivewallpaper.CreateLivePhotoResultListener;
import com.netease.unisdk.nglivewallpaper.NgLiveWallPaperManager;
import com.netease.unisdk.ngvideoeditor.NgVideoEditor;
import com.netease.unisdk.ngvideoeditor.core.view.ProgressBar;
import com.netease.unisdk.ngvideoeditor.lib.R;
import com.netease.unisdk.ngvideoeditor.utils.L;
import com.netease.unisdk.ngvideoeditor.utils.NgVeHuaWeiUtil;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayerActivity extends Activity implements View.OnClickListener {
    /**
     * Intent extra holding a plain file path; the same string feeds File, MediaMetadataRetriever
     * and Uri.parse.
     */
    public static final String PLAY_VIDEO_PATH = "play_video_path";
    /**
     * Boolean extra that defaults to false; when false, mSetLiveWallBtn and mSetLiveWallTips stay
     * null and the wallpaper branches are skipped.
     */
    public static final String ISLIVEPHOTONEEDED = "isLivePhotoNeeded";

    private static final String TAG = "VideoPlayerActivity";

    private VideoView mVideoView;
    private ImageView mCloseIv;
    private ImageView mPlayIv;
    private ImageView mSetLiveWallBtn;
    private ImageView mPositionIv;
    private ImageView mSetLiveWallTips;
    private RelativeLayout mBottomLayout;
    private ProgressBar mProgressBar;
    /**
     * Length in milliseconds, read once from file metadata in getVideoInfo.
     */
    private int mDuration;
    private String mVideoPath;
    private Timer mPlayProgressTimer;
    private Timer mAutoHideUITimer;
    /**
     * Position in milliseconds counted by timer ticks rather than read from the VideoView, so it
     * moves in 100 ms steps; it is reset on completion and overwritten by dragging.
     */
    private int mProgressTime;
    private boolean mPlaying;
    /**
     * Thumb left margin in pixels, kept between 0 and progress bar width minus thumb width.
     */
    private int mCurProgressWidth;
    /**
     * Written only inside UI-thread runnables, so it changes after showUI or hideUI returns, not
     * during the call.
     */
    private boolean mUIShowing;
    /**
     * Lets onResume tell a return from the background apart from the first resume.
     */
    private boolean mOnPause;
    private boolean mLiveWallOpened;//是否开启 动态壁纸 功能
    private AlphaAnimation mShowAnimation;
    private AlphaAnimation mHideAnimation;
    private AlphaAnimation mLiveWallTipsShowAnimation;
    private AlphaAnimation mLiveWallTipsHideAnimation;
    private boolean mLiveWallTipsShowed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window settings come before setContentView, because requestWindowFeature throws
        // once content has been set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(this);
        View rootView = inflater.inflate(R.layout.ng_ve_player_activity, null);
        setContentView(rootView);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUIShowing) {
                    hideUI();
                } else {
                    showUI();
                }
            }
        });

        mBottomLayout = (RelativeLayout) findViewById(R.id.player_progress_layout);
        // Taps on the bottom bar can only show the controls, never hide them.
        mBottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mUIShowing) {
                    showUI();
                }
            }
        });
        mVideoView = (VideoView) findViewById(R.id.player_view);
        mCloseIv = (ImageView) findViewById(R.id.player_close);
        mCloseIv.setOnClickListener(this);
        mPlayIv = (ImageView) findViewById(R.id.play_btn);
        mPlayIv.setOnClickListener(this);

        mLiveWallOpened = getIntent().getBooleanExtra(ISLIVEPHOTONEEDED, false);
        if (mLiveWallOpened) {
            mSetLiveWallBtn = (ImageView) findViewById(R.id.set_live_wall_btn);
            mSetLiveWallBtn.setVisibility(View.VISIBLE);
            mSetLiveWallBtn.setOnClickListener(this);
            mSetLiveWallTips = (ImageView) findViewById(R.id.live_wall_tip);
            // Read once here, so across launches the tip appears at most once.
            mLiveWallTipsShowed = isLiveWallTipsShowed();
        }
        mPositionIv = (ImageView) findViewById(R.id.position_iv);
        mPositionIv.setOnTouchListener(new ProgressScrollListener());
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mVideoPath = getIntent().getStringExtra(PLAY_VIDEO_PATH);
        // Must run before playback and the first tick, because setProgress divides by mDuration.
        getVideoInfo();
        mVideoView.setVideoURI(Uri.parse(mVideoPath));
        // Loops the video: the old timer is cancelled and nulled so updatePlayProgress starts a
        // new timer, and the count restarts at 0 ms in step with seekTo(0).
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                L.d(TAG, "onCompletion");
                mPlaying = false;
                mProgressTime = 0;
                if (mPlayProgressTimer != null) {
                    mPlayProgressTimer.cancel();
                    mPlayProgressTimer = null;
                }
                mVideoView.seekTo(0);
                mVideoView.start();
                mPlaying = true;
                updatePlayProgress();
            }
        });
        mVideoView.requestFocus();
        mVideoView.start();
        mPlaying = true;
        updatePlayProgress();
        // Controls start faded out, and mUIShowing becomes false once the posted runnable runs.
        hideUI();
        NgVeHuaWeiUtil.adaptHuaWei(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Only after a pause: the view seeks to the last counted position and stays paused until
        // play is pressed, since onPause already cleared mPlaying.
        if (mOnPause) {
            mPlayIv.setImageResource(R.drawable.ng_ve_play);
            mVideoView.seekTo(mProgressTime);
            mVideoView.pause();
            mOnPause = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mOnPause is set even when the video was already paused, so onResume re-seeks in both
        // cases.
        if (mPlaying) {
            mPlayIv.setImageResource(R.drawable.ng_ve_play);
            mVideoView.pause();
            mPlaying = false;
        }
        mOnPause = true;
    }

    /**
     * Self-rescheduling 100 ms tick on the timer thread. It keeps ticking while paused and only
     * advances mProgressTime while mPlaying is true; it stops once the screen closes.
     */
    private void updatePlayProgress() {
        if (mPlayProgressTimer == null) {
            mPlayProgressTimer = new Timer();
        }
        // Each run schedules one new one-shot task instead of a fixed-rate schedule, so the real
        // interval is 100 ms plus the run time.
        mPlayProgressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mPlaying) {
                    mProgressTime += 100;
                    setProgress();
                }
                // Once finish() has been called, no next tick is queued and the chain ends.
                if (!isFinishing()) {
                    updatePlayProgress();
                }
            }
        }, 100);
    }

    private void setProgress() {
        // Example: a 600 px bar and a 40 px thumb give 560 px; at 4500 ms of 9000 ms the thumb
        // sits at 280 px.
        int totalWidth = mProgressBar.getWidth() - mPositionIv.getWidth();
        // 进度条恢复到初始位置起始位置，应该是 mProgressBar的宽度 - mPositionIv的宽度
        mCurProgressWidth = (int) (totalWidth * (mProgressTime * 1.0f / mDuration));
        // The counter can pass mDuration because it steps by 100 ms, so the width is clamped at
        // the end of the bar.
        if (mCurProgressWidth >= totalWidth) {
            mCurProgressWidth = totalWidth;
        }
        // The margin is set from the timer thread, but the layout and bar updates are posted to
        // the UI thread, where views must be changed.
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPositionIv.getLayoutParams();
        params.leftMargin = mCurProgressWidth;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPositionIv.setLayoutParams(params);
                mProgressBar.setProgress(mCurProgressWidth);
            }
        });
    }

    private void getVideoInfo() {
        File videoFile = new File(mVideoPath);
        // Logs the file size only; nothing else uses it.
        L.d(TAG, mVideoPath + " : " + videoFile.length());
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        retr.setDataSource(mVideoPath);
        // The duration comes back as a millisecond string, and parseInt throws
        // NumberFormatException if it is absent.
        mDuration = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        L.d(TAG, "duration : " + mDuration);
    }


    /**
     * move is the pixel change since the last touch event; this runs on the UI thread, so views
     * are updated directly. Example: totalWidth 560, current 130, move +10 gives 140 px, which is
     * 2000 ms of 8000 ms.
     */
    private void updateProgressWhenScroll(int move) {
        int totalWidth = mProgressBar.getWidth() - mPositionIv.getWidth();
        mCurProgressWidth += move;
        if (mCurProgressWidth < 0) {
            mCurProgressWidth = 0;
        } else if (mCurProgressWidth > totalWidth) {
            mCurProgressWidth = totalWidth;
        }
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPositionIv.getLayoutParams();
        params.leftMargin = mCurProgressWidth;
        mPositionIv.setLayoutParams(params);
        mProgressBar.setProgress(mCurProgressWidth);
        // Also rewrites mProgressTime, so timer counting resumes from the dragged position.
        mProgressTime = (int) (mCurProgressWidth * 1.0f / totalWidth * mDuration);
        mVideoView.seekTo(mProgressTime);

    }

    @Override
    public void onClick(View v) {
        if (v == mCloseIv) {
            // The close listener is told first; clear then stops playback and finishes.
            NgVideoEditor.createLivePhotoNotification.onClose();
            clear();
        } else if (v == mPlayIv) {
            // The icon shows the action the next tap will take: the play icon while paused, the
            // pause icon while playing.
            if (mPlaying) {
                mPlayIv.setImageResource(R.drawable.ng_ve_play);
                mVideoView.pause();
            } else {
                mPlayIv.setImageResource(R.drawable.ng_ve_pause);
                mVideoView.start();
            }
            mPlaying = !mPlaying;
        } else if (v == mSetLiveWallBtn) {
            NgVideoEditor.createLivePhotoNotification.onBtnClick(mVideoPath);
            // The limit is strict: 30000 ms passes and 30001 ms is rejected with the reason
            // "VideoOverLength".
            if (mDuration > 30000) {
                Toast.makeText(this, R.string.ng_ve_video_too_long, Toast.LENGTH_SHORT).show();
                NgVideoEditor.createLivePhotoNotification.onCreateLivePhotoResult(mVideoPath, false, "VideoOverLength");
            } else {
                NgLiveWallPaperManager.setLiveWallPaper(this, mVideoPath, new CreateLivePhotoResultListener() {
                    @Override
                    public void onCreateLivePhotoResult(String videoPath, boolean success) {
                        // A success or failure from the wallpaper manager is passed on with a null
                        // reason.
                        NgVideoEditor.createLivePhotoNotification.onCreateLivePhotoResult(videoPath, success, null);
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity; clear still stops playback and cancels the progress timer.
        super.onBackPressed();
        clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        L.d(TAG, " onConfigurationChanged");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is forwarded; resultCode and data are not passed to
        // NgLiveWallPaperManager.
        NgLiveWallPaperManager.onActivityResult(this, requestCode);
    }

    public void clear() {
        // mVideoView is nulled after stopping, so the null check stops a second clear from
        // touching it again.
        if (mVideoView != null) {
            mVideoView.pause();
            mVideoView.stopPlayback();
            mVideoView = null;
            mPlaying = false;
        }
        finish();
        // The isFinishing check in the tick also ends the progress chain; cancelling here drops
        // any tick still queued.
        if (mPlayProgressTimer != null) {
            mPlayProgressTimer.cancel();
            mPlayProgressTimer = null;
        }
    }

    /**
     * Replaces any pending hide with a new 3 s countdown; the task runs on the timer thread and
     * hideUI posts the view work.
     */
    private void hideUIAuto() {
        if (mAutoHideUITimer != null) {
            mAutoHideUITimer.cancel();
            mAutoHideUITimer = null;
        }
        mAutoHideUITimer = new Timer();
        mAutoHideUITimer.schedule(new TimerTask() {
            @Override
            public void run() {
                hideUI();
            }
        }, 3000);
    }

    private void hideUI() {
        // Cancelling first stops an earlier countdown from firing again after a manual hide.
        if (mAutoHideUITimer != null) {
            mAutoHideUITimer.cancel();
            mAutoHideUITimer = null;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mHideAnimation == null) {
                    mHideAnimation = new AlphaAnimation(1, 0);
                    mHideAnimation.setDuration(200);
                    // fillAfter keeps the views transparent while their visibility stays VISIBLE,
                    // so the close button is disabled below to block taps on it.
                    mHideAnimation.setFillAfter(true);
                }
                mBottomLayout.startAnimation(mHideAnimation);
                mCloseIv.startAnimation(mHideAnimation);
                // The tip is set GONE after its fade starts, so it never comes back on a later
                // showUI.
                if (mSetLiveWallTips != null && mSetLiveWallTips.getVisibility() == View.VISIBLE) {
                    if (mLiveWallTipsHideAnimation == null) {
                        mLiveWallTipsHideAnimation = new AlphaAnimation(1, 0);
                        mLiveWallTipsHideAnimation.setDuration(200);
                        mLiveWallTipsHideAnimation.setFillAfter(true);
                    }
                    mSetLiveWallTips.startAnimation(mLiveWallTipsHideAnimation);
                    mSetLiveWallTips.setVisibility(View.GONE);
                }
                mCloseIv.setEnabled(false);
                mUIShowing = false;

            }
        });
    }

    private void showUI() {
        if (mAutoHideUITimer != null) {
            mAutoHideUITimer.cancel();
            mAutoHideUITimer = null;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mShowAnimation == null) {
                    mShowAnimation = new AlphaAnimation(0, 1);
                    mShowAnimation.setDuration(200);
                    mShowAnimation.setFillAfter(true);
                }
                mBottomLayout.startAnimation(mShowAnimation);
                mCloseIv.startAnimation(mShowAnimation);
                // Shown only when the feature is on and the saved flag is false; the flag is saved
                // as soon as the tip appears, even if it is hidden at once.
                if (mLiveWallOpened && !mLiveWallTipsShowed) {
                    mSetLiveWallTips.setVisibility(View.VISIBLE);
                    if (mLiveWallTipsShowAnimation == null) {
                        mLiveWallTipsShowAnimation = new AlphaAnimation(0, 1);
                        mLiveWallTipsShowAnimation.setDuration(200);
                        mLiveWallTipsShowAnimation.setFillAfter(true);
                    }
                    mSetLiveWallTips.startAnimation(mLiveWallTipsShowAnimation);
                    saveLiveWallTipsShowed();
                    mLiveWallTipsShowed = true;
                }
                mCloseIv.setEnabled(true);
                mUIShowing = true;
            }
        });
        // Called after posting the show, so every show is followed by a hide 3 s later unless
        // something cancels it.
        hideUIAuto();
    }

    /**
     * Used when a drag starts, so the controls are not hidden mid-drag.
     */
    private void cancelAutoHideUITimer() {
        if (mAutoHideUITimer != null) {
            mAutoHideUITimer.cancel();
            mAutoHideUITimer = null;
        }
    }

    private void saveLiveWallTipsShowed() {
        SharedPreferences sharedPreferences = getSharedPreferences("ng_ve_live_wall_tips", Context.MODE_PRIVATE);
        // Same file and key that isLiveWallTipsShowed reads; commit writes before returning.
        sharedPreferences.edit().putBoolean("showed", true).commit();
    }

    private boolean isLiveWallTipsShowed() {
        SharedPreferences sharedPreferences = getSharedPreferences("ng_ve_live_wall_tips", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("showed", false);
    }

    /**
     * Drags the thumb by raw screen X deltas. A press pauses playback, moves seek step by step,
     * and a release resumes playback and restarts the hide countdown. Touches are ignored and not
     * consumed while the controls are hidden.
     */
    class ProgressScrollListener implements View.OnTouchListener {
        private int tmpX;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!mUIShowing) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    cancelAutoHideUITimer();
                    tmpX = (int) event.getRawX();
                    mPlaying = false;
                    mPlayIv.setImageResource(R.drawable.ng_ve_play);
                    mVideoView.pause();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // tmpX is updated after every move, so each event applies only its own
                    // increment: 100 to 112 to 120 gives +12 and then +8.
                    int move = (int) (event.getRawX() - tmpX);
                    if (move != 0) {
                        updateProgressWhenScroll(move);
                    }
                    tmpX = (int) event.getRawX();
                    break;
                case MotionEvent.ACTION_UP:
                    move = (int) (event.getRawX() - tmpX);
                    if (move != 0) {
                        updateProgressWhenScroll(move);
                    }
                    tmpX = 0;
                    // Playback always resumes on release, even if it was paused before the drag.
                    mPlaying = true;
                    mPlayIv.setImageResource(R.drawable.ng_ve_pause);
                    mVideoView.start();
                    hideUIAuto();
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
