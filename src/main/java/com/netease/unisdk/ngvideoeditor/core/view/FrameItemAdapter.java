/*
 * RecyclerView adapter that shows one thumbnail for each STRIDE seconds of the video held by
 * MediaDataHolder. The item count, the pixels per second and the width of the last item are
 * computed once in the constructor, so the data source and STRIDE must be set before it runs. Each
 * bind shows a cached drawable or starts an async frame load through AsyncBitmapLoader, keyed by
 * position, and the last item is narrowed to cover only its remaining seconds.
 */
package com.netease.unisdk.ngvideoeditor.core.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.unisdk.ngvideoeditor.core.data.AsyncBitmapLoader;
import com.netease.unisdk.ngvideoeditor.core.data.Constants;
import com.netease.unisdk.ngvideoeditor.core.data.MediaDataHolder;
import com.netease.unisdk.ngvideoeditor.lib.R;
import com.netease.unisdk.ngvideoeditor.utils.L;

public class FrameItemAdapter extends RecyclerView.Adapter<FrameItemAdapter.RecyclerHolder> {

    private static final String TAG = "FrameItemAdapter";
    private Context mContext;
    private int mItemSize;
    private AsyncBitmapLoader mBitmapLoader;
    private float mOneSecondWidth;
    private int mImgWH;
    private int mLastItemWidth;

    public FrameItemAdapter(Context context) {
        this.mContext = context;

        int duration = MediaDataHolder.getInstance().getVideoDuration();

        // ceil(duration*1.0f/step)
        mItemSize = (int) Math.ceil((duration * 1.0f / Constants.STRIDE));

        L.d(TAG, "itemSize = " + mItemSize);

        // The cast applies to maxMemory before the division, and the result is the cache budget in
        // bytes, e.g. a 256 MB heap gives about 2.68 MB.
        int memoryCache = (int) Runtime.getRuntime().maxMemory() / 100;

        mBitmapLoader = new AsyncBitmapLoader(memoryCache);

        mImgWH = mContext.getResources().getDimensionPixelSize(R.dimen.ng_ve_img_item_wh);
        L.d(TAG, "mImgWH = " + mImgWH);

        // Pixels per second along the strip, e.g. a 100 px item with STRIDE 5 gives 20 px.
        mOneSecondWidth = mImgWH * 1.0f / Constants.STRIDE;
        L.d(TAG, "mOneSecondWidth = " + mOneSecondWidth);

        // The last item covers the remaining mod seconds of its stride, e.g. 2 of 5 s is two
        // fifths wide. No remainder leaves 0, which means full width.
        int mod = duration % Constants.STRIDE;
        L.d(TAG, "mod = " + mod);
        // Example: duration 22, STRIDE 5 and a 100 px item give mod 2 and a last item 40 px wide.
        mLastItemWidth = mImgWH * mod / Constants.STRIDE;

    }

    public float getOneSecondWidth() {
        return mOneSecondWidth;
    }


    public int getItemWidth() {
        return mImgWH;
    }

    /**
     * 修改最后一个item的图片宽度,确保前面的所有item正好可以填满,最后一个item可能比前面的item窄
     *
     * @param imageView
     */
    public void setLastItemWidth(ImageView imageView) {
        if (mLastItemWidth == 0) {
            return;
        }
        imageView.setBackgroundColor(Color.parseColor("#88000000"));
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = mLastItemWidth;
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setLayoutParams(layoutParams);
    }

    @Override
    public RecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(mContext);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(mImgWH, mImgWH));
        return new RecyclerHolder(imageView);
    }

    @Override
    public void onBindViewHolder(RecyclerHolder holder, int position) {
        String id = String.valueOf(position);
        ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
        // A recycled holder may have been narrowed as the last item, so its full width is restored
        // before it is reused.
        if (layoutParams.width != mImgWH) {
            layoutParams.width = mImgWH;
            holder.imageView.setLayoutParams(layoutParams);
        }
        // The position string is the key for the cache and also the view tag.
        final BitmapDrawable bitmap = mBitmapLoader.getBitmapDrawableFromMemoryCache(id);
        if (bitmap != null) {
            holder.imageView.setImageDrawable(bitmap);
            // A cache hit narrows the last item here; a cache miss narrows it in
            // FrameBmpLoader.onPostExecute once the frame has loaded.
            if (position == mItemSize - 1) {
                setLastItemWidth(holder.imageView);
            }
        } else if (mBitmapLoader.cancelPotentialWork(id, holder.imageView)) {
            mBitmapLoader.asyncLoadBitmap(holder.imageView, id,new FrameBmpLoader(position));
        }
    }

    @Override
    public int getItemCount() {
        return mItemSize;
    }

    class FrameBmpLoader implements AsyncBitmapLoader.IBitmapLoader{
        private int mPos;

        public FrameBmpLoader(int position) {
            this.mPos = position;
        }

        @Override
        public Bitmap getBitmap() {
            // Example: position 3 with STRIDE 5 asks for the frame at 15 s, scaled to a
            // FRAME_ITEM_SIZE square.
            int aimSecond = mPos*Constants.STRIDE;
            return MediaDataHolder.getInstance().parseFrameAtTime(aimSecond, Constants.FRAME_ITEM_SIZE, Constants.FRAME_ITEM_SIZE);
        }

        @Override
        public void onPostExecute(ImageView imageView) {
            try {
                // The position is read from the view tag that asyncLoadBitmap set, not from mPos;
                // a tag that is not numeric is caught and only logged.
                int pos = Integer.valueOf((String) imageView.getTag());
                if(pos == mItemSize-1){
                    setLastItemWidth(imageView);
                }
            } catch (Exception e) {
                L.w(TAG, "onPostExecute,Exception : "+e.getMessage() );
            }
        }
    }

    class RecyclerHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        private RecyclerHolder(View itemView) {
            super(itemView);
            this.imageView = (ImageView) itemView;
        }
    }
}
