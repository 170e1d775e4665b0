/*
 * Guest-binding page: createView inflates its layout, fills the three texts given at construction
 * and wires four buttons to the Callback. Bind-now and bind-later both go through onSelected with
 * the constants below, while switch and close have calls of their own. Only the switch button can
 * be hidden, through canSwitch.
 */
package com.netease.mpay.view.content;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.netease.mpay.R;

/**
 * The guest's choice to bind the guest account to a registered one now or later (onSelected with
 * BIND_NOW or BIND_LATER), with the game's title, text and tips for it.
 */
public class GuestBindView extends ContentView {
    public static final int BIND_NOW = 1;
    public static final int BIND_LATER = 2;

    /**
     * Implemented by the page's owner; each method runs from a click listener, so on the main
     * thread.
     */
    public interface Callback {
        void onSwitch();

        void onClose();

        void onSelected(int status);
    }

    private final String title;
    private final String content;
    private final String tips;
    /**
     * False sets the switch button to GONE, so it takes no room in the layout.
     */
    private final boolean canSwitch;
    private final Callback callback;

    public GuestBindView(Activity activity, String title, String content, String tips, boolean canSwitch, Callback callback) {
        super(activity);
        this.title = title;
        this.content = content;
        this.tips = tips;
        this.canSwitch = canSwitch;
        this.callback = callback;
    }

    @Override
    protected View createView() {
        // Inflated without a parent, so the layout root's own layout parameters are dropped;
        // show() then makes it the activity's content.
        View root = activity.getLayoutInflater().inflate(R.layout.netease_mpay__login_guest_bind, null);
        ((TextView) root.findViewById(R.id.netease_mpay__guest_bind_title)).setText(title);
        ((TextView) root.findViewById(R.id.netease_mpay__guest_bind_content)).setText(content);
        ((TextView) root.findViewById(R.id.netease_mpay__guest_bind_tips)).setText(tips);
        bind(root, R.id.netease_mpay__guest_bind_now, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSelected(BIND_NOW);
            }
        });
        bind(root, R.id.netease_mpay__guest_bind_later, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSelected(BIND_LATER);
            }
        });
        // The only button here whose visibility depends on a field; the other three are always
        // shown.
        bind(root, R.id.netease_mpay__guest_bind_switch, canSwitch, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSwitch();
            }
        });
        bind(root, R.id.netease_mpay__guest_bind_close, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClose();
            }
        });
        return root;
    }
}
