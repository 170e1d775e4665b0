/*
 * Holds its own copy of the suggestion strings, which refreshData replaces as a whole before
 * telling the list to redraw. getView binds each row from scratch, reusing a recycled TextView
 * when it gets one, and sets a click listener on each bind that carries that row's text to the
 * adapter's listener.
 */
package com.netease.autotext;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The suggestion rows of the popup: each row is the item layout (a TextView) styled by the
 * config; a tap hands the row's text to the listener.
 */
class CustomerTextAdapter extends BaseAdapter {

    interface OnItemClickListener {
        void onItemClick(String string);
    }

    private final Context mContext;
    private final int mLayoutId;
    private final UniAutoConfig mConfig;
    private final List<String> mData = new ArrayList<>();
    private OnItemClickListener mListener;

    CustomerTextAdapter(Context context, int layoutId, UniAutoConfig config) {
        mContext = context;
        mLayoutId = layoutId;
        mConfig = config;
    }

    void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    void refreshData(List<String> list) {
        mData.clear();
        // The caller's list is copied, so later changes to it are not seen until the next
        // refreshData.
        mData.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public String getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids do not stay stable across refreshData.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The item layout's root must be a TextView, because it is cast to one.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(mLayoutId, parent, false));
        final String text = getItem(position);
        view.setText(text);
        // Color, size (in sp) and padding (in pixels, the same on all sides) come from the config.
        view.setTextColor(mConfig.itemTextColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, mConfig.itemTextSize);
        view.setPadding(mConfig.itemPadding, mConfig.itemPadding, mConfig.itemPadding, mConfig.itemPadding);
        Typeface typeface = UniAutoCompleteTextTypeface.getTypeface(mContext, mConfig);
        // A null typeface leaves the layout's own font in place.
        if (typeface != null) {
            view.setTypeface(typeface);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked at tap time, so a listener set after the rows were bound still gets the
                // taps.
                if (mListener != null) {
                    mListener.onItemClick(text);
                }
            }
        });
        return view;
    }
}
