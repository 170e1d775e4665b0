/*
 * Base of the module's pages. show() builds the view through the subclass's createView() and makes
 * it the activity's whole content. close() detaches that view again and forgets it. Subclasses
 * call bind to wire each button of their layout.
 */
package com.netease.mpay.view.content;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * What a page shows: its view fills the page while shown.
 */
public abstract class ContentView {
    protected final Activity activity;
    private View root;

    protected ContentView(Activity activity) {
        this.activity = activity;
    }

    /** The view, with its listeners set. */
    protected abstract View createView();

    public void show() {
        root = createView();
        activity.setContentView(root);
    }

    public void close() {
        // The parent check makes close() do nothing before show() or on a second close.
        if (root != null && root.getParent() instanceof ViewGroup) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        root = null;
    }

    /** A button of the view that calls the action, shown or hidden. */
    static void bind(View root, int id, boolean shown, View.OnClickListener action) {
        // findViewById gives null for an id missing from the layout, so every id passed here must
        // exist in root.
        View button = root.findViewById(id);
        button.setVisibility(shown ? View.VISIBLE : View.GONE);
        button.setOnClickListener(action);
    }
}
