/*
 * Horizontal bar holding a selection box whose left and right layout margins mark the trimmed
 * range in pixels. A touch down near either box edge picks that edge; moves and the release then
 * resize the box, clamped so its width stays between the min and max box widths. A move is
 * rejected when the resulting range in seconds, converted through the VideoOperationView, would
 * drop under MIN_DURATION or end past the video. setMinBoxWidth, setMaxBoxWidth and
 * setOperationView must all be called before the first layout and touch.
 */
package com.netease.unisdk.ngvideoeditor.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.netease.unisdk.ngvideoeditor.core.data.Constants;
import com.netease.unisdk.ngvideoeditor.core.data.MediaDataHolder;
import com.netease.unisdk.ngvideoeditor.lib.R;
import com.netease.unisdk.ngvideoeditor.utils.L;

public class DoubleSeekBar extends LinearLayout{

    private static final String TAG = "SeekBar";
    /**
     * Width in pixels of the grab zone just inside each edge of the box.
     */
    private static final int BOX_VIEW_WIDTH = 60;
    private View mBoxView;
    private LayoutParams mBoxLayoutParams;
    private int mBarWidth;
    /**
     * The left margin is the box's left x; the right margin is measured from the bar's right edge.
     */
    private int mBoxMarginLeft;
    private int mBoxMarginRight;

    /**
     * Distance between the touch point and the grabbed edge at touch down, kept so the edge does
     * not jump to the finger.
     */
    private int mTouchOffset;

    private boolean mTouchDownLeftFlag;
    private boolean mTouchDownRightFlag;

    private SeekBarListener mSeekBarListener;

    private int mMinBoxWidth;
    private int mMaxBoxWidth;

    private VideoOperationView mOperationView;

    public DoubleSeekBar(Context context) {
        super(context);
    }

    public DoubleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DoubleSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOperationView(VideoOperationView operationView) {
        this.mOperationView = operationView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mBoxView = findViewById(R.id.box_view);
        mBoxLayoutParams = (LayoutParams) mBoxView.getLayoutParams();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs once, when the width is first known: the box starts at left margin 0 with the
        // maximum width, e.g. bar 1000 and max 400 give right margin 600, spanning 0 to 400.
        if (mBarWidth == 0) {
            mBarWidth = getWidth();
            L.d(TAG, "mBarWidth = " + mBarWidth);

            mBoxMarginRight = mBarWidth - mMaxBoxWidth;
            mBoxLayoutParams.rightMargin = mBoxMarginRight;
            mBoxView.setLayoutParams(mBoxLayoutParams);
        }
    }

    public void setSeekBarListener(SeekBarListener seekBarListener) {
        this.mSeekBarListener = seekBarListener;
    }

    public void setMinBoxWidth(int minBoxWidth) {
        this.mMinBoxWidth = minBoxWidth;
    }

    public void setMaxBoxWidth(int maxBoxWidth) {
        this.mMaxBoxWidth = maxBoxWidth;
    }

    public int getMaxBoxWidth() {
        return mMaxBoxWidth;
    }


    public int getBoxLeftX() {
        return mBoxMarginLeft;
    }

    public int getBoxRightX() {
        return mBarWidth - mBoxMarginRight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (mTouchDownLeftFlag) {
                    setBoxLeftMargin((int) event.getX(), false);
                } else if (mTouchDownRightFlag) {
                    setBoxRightMargin((int) event.getX(), false);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // The gesture is claimed only when touch down lands on an edge zone; returning
                // false for a down means the view gets no further events of that gesture.
                if (isTouchBoxEdgeArea(event)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mTouchDownLeftFlag) {
                    setBoxLeftMargin((int) event.getX(), true);
                } else if (mTouchDownRightFlag) {
                    setBoxRightMargin((int) event.getX(), true);
                }
                // The flags and offset are cleared after every release, so the next gesture starts
                // with no edge selected.
                mTouchDownLeftFlag = false;
                mTouchDownRightFlag = false;
                mTouchOffset = 0;
                break;
        }
        return false;
    }
    /**
     * {min} <= w <= {max}
     * <p>
     * 0=l<----->r
     */
    private void setBoxLeftMargin(int x, boolean isUp) {
        // x - offset = l
        x = x - mTouchOffset;
        // 0 <= l
        x = (x > 0) ? x : 0;
        // l < w - min - r
        int w = mBarWidth - x - mBoxMarginRight;
        // Example with bar 1000, right margin 200, min 100, max 400: x 700 gives w 100, which is
        // not above min, so x stays at 1000-100-200 = 700; x 300 gives w 500, so x is clamped to
        // 1000-400-200 = 400.
        if (w > mMinBoxWidth) {
            if (w >= mMaxBoxWidth) {
                // 已经最大了
                x = mBarWidth - mMaxBoxWidth - mBoxMarginRight;
            }
        } else {
            // 已经最小了
            x = mBarWidth - mMinBoxWidth - mBoxMarginRight;
        }

        // The box moves only on a real change that also keeps at least MIN_DURATION seconds before
        // the end time; otherwise it stays where it is.
        if (x != mBoxMarginLeft) {
            // 左右box时间差小于最短时长时不移动
            boolean over = overStartTime(x);
            if (!over) {
                mBoxMarginLeft = x;
                mBoxLayoutParams.leftMargin = mBoxMarginLeft;
                mBoxView.setLayoutParams(mBoxLayoutParams);
                if (!isUp) {
                    mSeekBarListener.onBoxLeftMoving(mBoxMarginLeft);
                }
            }
        }
        // onBoxUp fires on every release of a grabbed edge, even when the box did not move.
        if (isUp) {
            mSeekBarListener.onBoxUp();
        }
    }

    /**
     * {min} <= w <= {max}
     * <p>
     * 0=l<----->r
     */
    private void setBoxRightMargin(int x, boolean isUp) {
        // x - offset = r
        x = mBarWidth - x - mTouchOffset;
        // 0 <= r
        x = (x > 0) ? x : 0;
        // r < w - min - l
        int w = mBarWidth - x - mBoxMarginLeft;
        // Here x is the right margin: a touch at 900 with offset 10 on a 1000 px bar gives
        // 1000-900-10 = 90, and then the same width clamping applies as on the left side.
        if (w > mMinBoxWidth) {
            if (w >= mMaxBoxWidth) {
                // 已经最大了
                x = mBarWidth - mMaxBoxWidth - mBoxMarginLeft;
            }
        } else {
            // 已经最小了
            x = mBarWidth - mMinBoxWidth - mBoxMarginLeft;
        }
        if (x != mBoxMarginRight) {
            // The time check and the listener receive the right edge's x coordinate, not the
            // margin.
            if (!overEndTime(mBarWidth - x)) {
                mBoxMarginRight = x;
                mBoxLayoutParams.rightMargin = mBoxMarginRight;
                mBoxView.setLayoutParams(mBoxLayoutParams);
                if (!isUp) {
                    mSeekBarListener.onBoxRightMoving(mBarWidth - mBoxMarginRight);
                }
            }
        }
        if (isUp) {
            mSeekBarListener.onBoxUp();
        }

    }
    /**
     * @param x 刻度尺上的目标位置
     * @return 前移小于 Constants.MIN_DURATION秒, 不能移动左box
     */
    private boolean overStartTime(int x) {
        // The position is turned into seconds by the operation view; ceil rounds the gap up, so
        // 4.2 s counts as 5 and passes a MIN_DURATION of 5.
        float nextStartTime = mOperationView.getTimeByPosition(x);
        int diff = (int) Math.ceil(mOperationView.getEndTime() - nextStartTime);
        return diff < Constants.MIN_DURATION;
    }

    /**
     * @param x 刻度尺上的目标位置
     * @return 后移小于 Constants.MIN_DURATION秒, 超过视频时长, 不能移动右box
     */
    private boolean overEndTime(int x) {
        float nextEndTime = mOperationView.getTimeByPosition(x);
        int diff = (int) Math.ceil(nextEndTime - mOperationView.getStartTime());
        // A move is also rejected when the end time is past the video's duration in whole seconds.
        return (diff < Constants.MIN_DURATION) || (nextEndTime > MediaDataHolder.getInstance().getVideoDuration());
    }

    private boolean isTouchBoxEdgeArea(MotionEvent event) {
        int x = (int) event.getX();
        // The left zone is tested first, so when the two zones overlap on a box narrower than 120
        // px, the left edge is picked.
        if (x >= mBoxMarginLeft && x <= mBoxMarginLeft + BOX_VIEW_WIDTH) {
            mTouchOffset = x - mBoxMarginLeft;
            L.d(TAG, "TouchBox Left,offset = " + mTouchOffset);
            mTouchDownLeftFlag = true;
            return true;
        } else {
            int boxRightX = mBarWidth - mBoxMarginRight;
            if ((x >= boxRightX - BOX_VIEW_WIDTH) && (x <= boxRightX)) {
                mTouchOffset = boxRightX - x;
                L.d(TAG, "TouchBox Right,offset = " + mTouchOffset);
                mTouchDownRightFlag = true;
                return true;
            }
        }
        return false;
    }

    interface SeekBarListener {
        void onBoxLeftMoving(int boxLeft);

        void onBoxRightMoving(int boxRight);

        void onBoxUp();
    }


}
