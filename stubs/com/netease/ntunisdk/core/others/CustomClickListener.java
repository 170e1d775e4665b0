/* Stand-in for the maker's core library (not part of this project): a click listener whose subclasses implement onCustomClick. */
package com.netease.ntunisdk.core.others;

import android.view.View;

public abstract class CustomClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        onCustomClick(v);
    }

    public abstract void onCustomClick(View v);
}
