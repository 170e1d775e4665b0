/*
 * Works in two steps. parseNtSdkTags splits a string into plain and tagged segments with regular
 * expressions. setNtSdkStrings2TextView joins the segments into a SpannableStringBuilder and gives
 * each non-empty tagged segment a TagSpan, which draws its color and underline and sends clicks by
 * action. The static aasCallback, set through OnSpanClickListener.registerAASCallback, is shared
 * by every listener that keeps the default real-name handling. Tags do not nest, and attribute
 * values need double quotes.
 */
package com.netease.ntunisdk.aas.wigdet;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.netease.ntunisdk.aas.AasUtils;
import com.netease.ntunisdk.aas.CallbackWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text with ntsdk tags: {@code <ntsdk action="..." href="..." color="0xRRGGBB" underline="true"
 * open_type="...">label</ntsdk>}. A tag's label is drawn in its color (the color replacement may
 * give another), underlined when asked, and is clickable for these actions: outlink and openlink
 * open href in a browser; realname, urs_realname and ff_rules go to the span listener. Without a
 * listener, a real-name click asks the registered AAS callback for the real-name refill.
 */
public final class NtSdkTagParser {
    /**
     * The body is non-greedy with DOTALL, so a tag ends at its first closing tag and a label may
     * span lines. For example, text, one tag and more text give three segments: plain, tagged,
     * plain.
     */
    private static final Pattern TAG = Pattern.compile("<ntsdk\\b([^>]*)>(.*?)</ntsdk>", Pattern.DOTALL);
    /**
     * Only name="value" pairs count; single-quoted or bare values are skipped, and a repeated name
     * keeps its last value.
     */
    private static final Pattern ATTR = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");
    /**
     * volatile, so a click on one thread sees a callback registered on another; there is one
     * callback per process, and each registration replaces it.
     */
    private static volatile CallbackWrapper aasCallback;

    /** A piece of the text; attrs is null for plain text and holds the tag's attributes otherwise. */
    public static final class Segment {
        public final String text;
        public final Map<String, String> attrs;

        public Segment(String text, Map<String, String> attrs) {
            this.text = text;
            this.attrs = attrs;
        }
    }

    public abstract static class OnSpanClickListener {
        public static void registerAASCallback(CallbackWrapper callback) {
            aasCallback = callback;
        }

        /**
         * The default real-name action asks for a non-forced refill with no check running; it does
         * nothing before a callback is registered.
         */
        public void onRealnameClicked() {
            // Read once into a local, so a concurrent registration cannot change it between the
            // null check and the call.
            CallbackWrapper callback = aasCallback;
            if (callback != null) {
                callback.onRefillRealname(false, false);
            }
        }

        /**
         * href is ignored by default; the URS variant falls back to the plain real-name action.
         */
        public void onUrsRealnameClicked(String href) {
            onRealnameClicked();
        }

        /**
         * Does nothing by default, so ff_rules labels only react to a click when a subclass
         * overrides this.
         */
        public void onFFRulesClicked(String href) {
        }
    }

    public interface OnColorReplacement {
        /**
         * Returning null lets colorOf parse the attribute itself.
         */
        Integer replace2Color(String colorAttrs);
    }

    /** A text view whose tag clicks go to listener. */
    public static final class RichTextView {
        public final TextView textView;
        public final OnSpanClickListener listener;

        public RichTextView(TextView textView, OnSpanClickListener listener) {
            this.textView = textView;
            this.listener = listener;
        }
    }

    /**
     * Used when a RichTextView has no listener; it keeps every default action of the base class.
     */
    private static final class DefaultSpanClickListener extends OnSpanClickListener {
    }

    public static List<Segment> parseNtSdkTags(String text) {
        // Null or empty text gives an immutable empty list.
        if (TextUtils.isEmpty(text)) {
            return Collections.emptyList();
        }
        List<Segment> segments = new ArrayList<>();
        Matcher tag = TAG.matcher(text);
        int last = 0;
        while (tag.find()) {
            // Text before each tag, if there is any, becomes a plain segment; back-to-back tags
            // add nothing between them.
            if (tag.start() > last) {
                segments.add(new Segment(text.substring(last, tag.start()), null));
            }
            Map<String, String> attrs = new HashMap<>();
            Matcher attr = ATTR.matcher(tag.group(1));
            while (attr.find()) {
                attrs.put(attr.group(1), attr.group(2));
            }
            // The label may be empty; setNtSdkStrings2TextView then gives it no span.
            segments.add(new Segment(tag.group(2), attrs));
            last = tag.end();
        }
        // The text after the last tag, or the whole text when no tag matched.
        if (last < text.length()) {
            segments.add(new Segment(text.substring(last), null));
        }
        return segments;
    }

    public static void setNtSdkStrings2TextView(List<Segment> segments, OnColorReplacement colors, TextView textView) {
        setNtSdkStrings2TextView(segments, colors, new RichTextView(textView, null));
    }

    public static void setNtSdkStrings2TextView(List<Segment> segments, OnColorReplacement colors, RichTextView view) {
        // A new default listener is made on each call when the view has none.
        OnSpanClickListener listener = view.listener != null ? view.listener : new DefaultSpanClickListener();
        SpannableStringBuilder text = new SpannableStringBuilder();
        boolean clickable = false;
        for (Segment segment : segments) {
            int start = text.length();
            text.append(segment.text);
            // A span needs at least one character, so an empty tagged label adds nothing and gets
            // no span.
            if (segment.attrs != null && text.length() > start) {
                text.setSpan(new TagSpan(view.textView, segment.attrs, colorOf(segment.attrs.get("color"), colors), listener),
                    start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                clickable = true;
            }
        }
        // LinkMovementMethod is set only when a span exists, because it makes the TextView route
        // taps to the ClickableSpans; plain text keeps its current movement method.
        if (clickable) {
            view.textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        view.textView.setText(text);
    }

    /** The replacement's color first, then the attribute as 0xRRGGBB or #RRGGBB; null when neither. */
    static Integer colorOf(String attr, OnColorReplacement colors) {
        if (TextUtils.isEmpty(attr)) {
            return null;
        }
        // The replacement is asked first with the raw attribute string; only when it returns null
        // does the attribute get parsed.
        Integer replaced = colors == null ? null : colors.replace2Color(attr);
        if (replaced != null) {
            return replaced;
        }
        try {
            // Strips a leading 0x or 0X; otherwise every '#' is removed.
            String hex = attr.startsWith("0x") || attr.startsWith("0X") ? attr.substring(2) : attr.replace("#", "");
            long value = Long.parseLong(hex, 16);
            // Up to six hex digits are read as RGB with full alpha, e.g. 0xff8800 gives rgb(255,
            // 136, 0). Longer values are cast as they are, so eight digits are ARGB, e.g. 80ff0000
            // is red with alpha 128.
            return hex.length() <= 6 ? Color.rgb((int) (value >> 16) & 0xff, (int) (value >> 8) & 0xff, (int) value & 0xff) : (int) value;
        } catch (NumberFormatException e) {
            // Text that is not hex, e.g. "red", is logged and gives null, and the span then uses
            // the view's text color.
            AasLog.logger.w(AasLog.formatLog("AAS-UI", "bad tag color=" + attr));
            return null;
        }
    }

    private static final class TagSpan extends ClickableSpan {
        private final TextView textView;
        private final Map<String, String> attrs;
        private final Integer color;
        private final OnSpanClickListener listener;

        TagSpan(TextView textView, Map<String, String> attrs, Integer color, OnSpanClickListener listener) {
            this.textView = textView;
            this.attrs = attrs;
            this.color = color;
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            // Unknown or missing actions do nothing on click, but the label is still styled.
            String action = attrs.get("action");
            String href = attrs.get("href");
            if ("outlink".equals(action) || "openlink".equals(action)) {
                // The view's context may be a wrapper; activityOf unwraps it and returns null when
                // it finds no Activity, and that value is passed to openBrowser.
                Activity activity = activityOf(textView.getContext());
                if (!AasUtils.openBrowser(activity, href)) {
                    AasLog.logger.w(AasLog.formatLog("AAS-UI", "open link failed href=" + href));
                }
            } else if ("realname".equals(action)) {
                listener.onRealnameClicked();
            } else if ("urs_realname".equals(action)) {
                listener.onUrsRealnameClicked(href);
            } else if ("ff_rules".equals(action)) {
                listener.onFFRulesClicked(href);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Without a tag color the span keeps the view's current text color instead of the
            // usual link color.
            ds.setColor(color != null ? color : textView.getCurrentTextColor());
            // Underlined only for underline="true", in any letter case, which replaces
            // ClickableSpan's default underline.
            ds.setUnderlineText("true".equalsIgnoreCase(attrs.get("underline")));
        }
    }

    private static Activity activityOf(Context context) {
        // Follows the getBaseContext chain until it reaches an Activity or a context that is not a
        // wrapper.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }
}
