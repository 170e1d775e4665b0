/*
 * Links a horizontal strip of video frames, a two-handled seek bar and a VideoView so the user can
 * pick a time range and watch it loop. initView must run first: it inflates the layout, caps the
 * end time and sizes the seek bar from the adapter's pixels-per-second. Handle drags and strip
 * scrolls convert pixel positions to seconds through getTimeByPosition, which uses the scroll
 * state recorded in mFirstVisibleItemPosition and mFirstItemUnVisibleWidth. A single Timer stops
 * playback at the range end and restarts it at the range start, and every drag or scroll cancels
 * that timer first.
 */
package com.netease.unisdk.ngvideoeditor.core.view;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.unisdk.ngvideoeditor.core.data.Constants;
import com.netease.unisdk.ngvideoeditor.core.data.MediaDataHolder;
import com.netease.unisdk.ngvideoeditor.lib.R;
import com.netease.unisdk.ngvideoeditor.utils.L;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class VideoOperationView extends LinearLayout implements DoubleSeekBar.SeekBarListener {
    private static final String TAG = " VideoOperation";
    private VideoView mVideoView;
    private FrameLayout mOpFrameLayout;
    private RecyclerView mFrameListView;
    private FrameItemAdapter mFrameItemAdapter;
    private DoubleSeekBar mSeekBar;
    private TextView mSelectedTimeTv;
    /**
     * The start and end of the selection in seconds, which getStartTime and getEndTime return and
     * playVideo loops over.
     */
    private float mStartTime;
    private float mEndTime;

    /**
     * Pixels of the first visible frame item scrolled off the left edge. It is zero when that item
     * is fully shown.
     */
    private int mFirstItemUnVisibleWidth;
    private int mFirstVisibleItemPosition;
    /**
     * The pending end-of-range callback. It is kept in one field so that only one loop is ever
     * scheduled.
     */
    private Timer mPlayCompletedTimer;

    public VideoOperationView(Context context) {
        super(context);
    }

    public VideoOperationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoOperationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public float getStartTime() {
        return mStartTime;
    }

    public float getEndTime() {
        return mEndTime;
    }

    public void initView(VideoView videoView, boolean isPadDevice) {
        mVideoView = videoView;
        // When the video ends on its own, playback restarts at the selection start rather than
        // stopping.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                L.d(TAG, "onCompletion");
                playVideo();
            }
        });
        int resId = !isPadDevice ? R.layout.ng_ve_op_view : R.layout.ng_ve_op_pad_view;
        inflate(getContext(), resId, this);
        mOpFrameLayout = (FrameLayout) findViewById(R.id.op_frame);
        mSelectedTimeTv = (TextView) findViewById(R.id.selected_time_tv);
        // The initial selection is the whole video, capped at MAX_DURATION, with the start left at
        // 0.
        mEndTime = MediaDataHolder.getInstance().getVideoDuration();
        if (mEndTime > Constants.MAX_DURATION) {
            mEndTime = Constants.MAX_DURATION;
        }
        mSelectedTimeTv.setText(getTimeSpan(mEndTime));
        // This must run before initSeekBar, whose width calculations read mFrameItemAdapter.
        initFrameListView();
        initSeekBar();
    }

    private Spannable getTimeSpan(float time) {
        // Rounds up and clamps to the allowed range, so 7.2 seconds shows as 8.
        int timeInIntPast = (int) Math.ceil(time);
        if (timeInIntPast < Constants.MIN_DURATION) {
            timeInIntPast = Constants.MIN_DURATION;
        } else if (timeInIntPast > Constants.MAX_DURATION) {
            timeInIntPast = Constants.MAX_DURATION;
        }
        String text = String.format(getResources().getString(R.string.ng_ve_selected_time), timeInIntPast);
        Spannable spanText = new SpannableString(text);
        // The colour span covers the number, which the code expects to start at index 3. It ends
        // at index 4 for one digit and 5 for two.
        int secondEnd = timeInIntPast < 10 ? 4 : 5;
        spanText.setSpan(new ForegroundColorSpan(0xffffff00), 3, secondEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spanText;
    }

    private void initFrameListView() {
        mFrameListView = (RecyclerView) findViewById(R.id.frame_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mFrameListView.setLayoutManager(linearLayoutManager);
        mFrameListView.addItemDecoration(new ItemDivider());
        mFrameItemAdapter = new FrameItemAdapter(getContext());
        mFrameListView.setAdapter(mFrameItemAdapter);
        mFrameListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                getVisibleItemPositionOnScroll(recyclerView);

                // Scrolling stops the loop and shows the paused frame under the left handle, so
                // the preview follows the strip.
                if (mPlayCompletedTimer != null) {
                    mPlayCompletedTimer.cancel();
                    mPlayCompletedTimer = null;
                }
                float time = getTimeByPosition(mSeekBar.getBoxLeftX());
                if (time > 0) {
                    mVideoView.seekTo((int) (time * 1000));
                    mVideoView.pause();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // After the scroll settles, the stored range is recomputed from the new offset and
                // looping resumes.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    getVisibleItemPositionOnScroll(recyclerView);
                    updateSelectedTimeTv();
                    playVideo();
                }
            }
        });
    }

    private void getVisibleItemPositionOnScroll(RecyclerView mRecyclerView) {
        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearManager = (LinearLayoutManager) layoutManager;
            mFirstVisibleItemPosition = linearManager.findFirstVisibleItemPosition();
            View firstVisibleItem = linearManager.findViewByPosition(mFirstVisibleItemPosition);
            // The item's right edge, measured from the list's left, is how much of it is still
            // visible. With a 100 px item whose right edge is at 40, 60 px are hidden.
            int firstItemWidth = firstVisibleItem.getRight();
            mFirstItemUnVisibleWidth = mFrameItemAdapter.getItemWidth() - firstItemWidth;
        }

    }

    private void initSeekBar() {
        mSeekBar = (DoubleSeekBar) findViewById(R.id.seek_bar);
        mSeekBar.setOperationView(this);
        mSeekBar.setSeekBarListener(this);
        // The box widths are the pixel spans of the shortest allowed clip and the initial range.
        // The frame area is given the maximum width so it matches the widest selection.
        int minWidth = getWidth(Constants.MIN_DURATION);
        L.d(TAG, "MinBoxWidth = " + minWidth);
        mSeekBar.setMinBoxWidth(minWidth);
        int maxWidth = getWidth(mEndTime);
        L.d(TAG, "MaxBoxWidth = " + maxWidth);
        mSeekBar.setMaxBoxWidth(maxWidth);
        mOpFrameLayout.getLayoutParams().width = maxWidth;
        invalidate();
    }

    public void setSelectedTimeTvLayout(int boxWidth, boolean smallTime) {
        LayoutParams layoutParams = (LayoutParams) mSelectedTimeTv.getLayoutParams();
        // The label is offset by half the difference between the current box width and the maximum
        // box width. When smallTime is false, a fixed margin from the dimension resource replaces
        // that offset.
        int margin = (boxWidth - mSeekBar.getMaxBoxWidth()) / 2;
        layoutParams.leftMargin = margin;
        if (!smallTime) {
            layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.ng_ve_op_selected_time_tv_margin_lr);
        }
        mSelectedTimeTv.setLayoutParams(layoutParams);
        mSelectedTimeTv.setVisibility(VISIBLE);
    }

    private int getWidth(double duration) {
        // Each STRIDE seconds of video is one list item, and the ItemDivider adds a gap between
        // items. For example, with STRIDE 5, 20 px per second and a 2 px divider, 12 s gives
        // ceil(12/5)=3 items and 240 + 2*2 = 244 px.
        int stride = (int) Math.ceil(duration / (1.0 * Constants.STRIDE));
        return (int) (duration * mFrameItemAdapter.getOneSecondWidth()) +
            (stride - 1) * Constants.RECYCLERVIEW_ITEM_DIVIDER_WIDTH;
    }

    private void updateSelectedTimeTv() {
        int boxLeftX = mSeekBar.getBoxLeftX();
        int boxRightX = mSeekBar.getBoxRightX();
        // The seek bar positions become the stored range, so later playVideo calls loop over the
        // new selection.
        mStartTime = getTimeByPosition(boxLeftX);
        mEndTime = getTimeByPosition(boxRightX);
        mSelectedTimeTv.setText(getTimeSpan(mEndTime - mStartTime));
    }

    private void updateSelectedTimeTv(float duration) {
        mSelectedTimeTv.setText(getTimeSpan(duration));
    }

    @Override
    public void onBoxLeftMoving(int x) {
        if (mPlayCompletedTimer != null) {
            mPlayCompletedTimer.cancel();
            mPlayCompletedTimer = null;
        }
        // While dragging, only the label and the preview frame change, measured against the stored
        // end time. mStartTime updates when onBoxUp calls updateSelectedTimeTv. The
        // start/seek/pause sequence leaves playback paused at the handle's time.
        float startTime = getTimeByPosition(x);
        updateSelectedTimeTv(mEndTime - startTime);
        mVideoView.start();
        mVideoView.seekTo((int) (startTime * 1000));
        mVideoView.pause();
    }

    @Override
    public void onBoxRightMoving(int x) {
        if (mPlayCompletedTimer != null) {
            mPlayCompletedTimer.cancel();
            mPlayCompletedTimer = null;
        }
        float endTime = getTimeByPosition(x);
        // The live duration is measured from the stored start, which changes only on release.
        updateSelectedTimeTv(endTime - mStartTime);
        mVideoView.start();
        mVideoView.seekTo((int) (endTime * 1000));
        mVideoView.pause();
    }

    @Override
    public void onBoxUp() {
        updateSelectedTimeTv();
        playVideo();
    }

    private void playVideo() {
        // A zero or negative range schedules nothing, so no loop runs.
        if (mEndTime - mStartTime <= 0) {
            return;
        }
        mVideoView.seekTo((int) (mStartTime * 1000));
        mVideoView.start();

        if (mPlayCompletedTimer != null) {
            mPlayCompletedTimer.cancel();
            mPlayCompletedTimer = null;
        }
        mPlayCompletedTimer = new Timer();
        // After the range length has elapsed, the callback pauses and calls playVideo again, which
        // seeks back to the start. A 3.5 to 8 s range reschedules every 4500 ms. The null check
        // ends the loop once finish has cleared mVideoView.
        mPlayCompletedTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mVideoView == null) {
                    return;
                }
                mVideoView.pause();
                playVideo();
            }
        }, (int) ((mEndTime - mStartTime) * 1000));
    }

    public float getTimeByPosition(int x) {
        // Subtracts one divider width for each whole item width to the left of x, then converts
        // the remaining pixels to seconds, rounded to two decimals. Locale.US keeps a dot as the
        // decimal separator so Float.valueOf can parse it. For example, x=130, a 100 px item and a
        // 2 px divider give stride 1 and 128 px, which is 6.40 s at 20 px per second.
        int stride = (int) Math.floor((1.0f * x) / mFrameItemAdapter.getItemWidth());
        int xInStride = x - stride * Constants.RECYCLERVIEW_ITEM_DIVIDER_WIDTH;
        float oneSecondWidth = mFrameItemAdapter.getOneSecondWidth();
        String formatDotPoint = String.format(Locale.US, "%.2f", (1.0f * xInStride) / oneSecondWidth);
        float result = Float.valueOf(formatDotPoint);
        int offset;
        // When no item is partly hidden, the scroll offset is whole items of STRIDE seconds each.
        // Otherwise, the hidden fraction of the first item is converted to seconds and truncated
        // to an int, so 50 of 100 px with STRIDE 5 adds 2. The earlier whole items are also added
        // when the first visible item is not item 0.
        if (mFirstItemUnVisibleWidth == 0) {
            offset = mFirstVisibleItemPosition * Constants.STRIDE;
        } else {
            offset = (int) (((1.0f * (mFirstItemUnVisibleWidth)) / mFrameItemAdapter.getItemWidth()) * Constants.STRIDE);
            if (mFirstVisibleItemPosition != 0) {
                result += mFirstVisibleItemPosition * Constants.STRIDE;
            }
        }
        return result + offset;
    }

    public void finish() {
        L.d(TAG, "finish @@");
        // Playback is stopped and the view reference is dropped only if the video is playing when
        // this is called.
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
            mVideoView.stopPlayback();
            mVideoView = null;
        }
    }

    /**
     * Adds a divider-width gap to the right of every frame item. That is why getWidth and
     * getTimeByPosition account for divider pixels.
     */
    class ItemDivider extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(0, 0, Constants.RECYCLERVIEW_ITEM_DIVIDER_WIDTH, 0);
        }
    }

}
