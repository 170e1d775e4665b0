/*
 * Attaches keyword suggestions to an EditText. A TextWatcher takes the word before the cursor, and
 * a Handler debounces it. The Handler then either serves a cached KeywordHistory result or sends a
 * GET request, and the parsed suggestions fill a ListView shown in a PopupWindow placed next to
 * the field. Global-layout and focus listeners measure the visible window once and adjust the
 * shared UniAutoConfig (mode, offsets, list width, bottom space), which showPopup later reads.
 * Handler messages run on the looper of the thread that called register. unregister stops the
 * callbacks and restores the field's own listeners.
 */
package com.netease.autotext;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances are only created through register, one per EditText, and each keeps its own Handler,
 * list, adapter and popup while sharing nothing but the static empty list and blank drawable.
 */
public class UniAutoTextProcessor {
    private static final String TAG = "UniAutoTextProcessor";

    /**
     * Shared by every instance as the empty result: it clears the adapter in emptyPopup and is
     * posted as the list when a response has no "res" items.
     */
    private final static List<String> EMPTY_LIST = new ArrayList<String>();
    /**
     * Background given to the popup in newPopupInstance when config.background stays null.
     */
    private final static Drawable BLANK_DRAWABLE = new ColorDrawable();

    // 布局高度差超过该值时认为虚拟键盘已弹出
    private static final int MIN_VISIBLE_HEIGHT = 150;

    /**
     * Set only after measureVirtualKeyboard has seen a height difference above MIN_VISIBLE_HEIGHT;
     * from then on further layout passes leave config unchanged.
     */
    private boolean mDidMeasureVirtualKeyboard = false;
    /**
     * The emulator path's counterpart of mDidMeasureVirtualKeyboard, so measureOnce adjusts config
     * at most once per instance.
     */
    private boolean mDidMeasureOnce = false;

    private TextWatcher mTextWatcher;
    /**
     * The field's listener captured at registration; the replacement focus listener forwards every
     * event to it, and invalidate puts it back.
     */
    private View.OnFocusChangeListener mOriginalOnFocusChangeListener;
    private DelayReqHandler mHandler;
    /**
     * invalidate checks this reference for null before touching the field.
     */
    private WeakReference<EditText> mEditRef;
    private ListView mListView;
    private CustomerTextAdapter mAdapter;
    private PopupWindow mPopup;
    /**
     * Tag, input and raw results of the last parsed response, replaced in
     * DelayReqHandler.processResult and attached to selection and result logs.
     */
    private LogUnit.Text mCachedText;
    /**
     * Same object the handler and the measure methods mutate, so the public sendSelectionLog logs
     * with the adjusted values.
     */
    private UniAutoConfig mCachedConfig;
    /**
     * Cleared by invalidate; the text watcher and the global-layout listener return at once when
     * it is false, since the layout listener itself is never removed.
     */
    private boolean mEnable = true;
    /**
     * True only when config.mode >= 0; when false, dismissPopupAndCancelReq, showPopup, emptyPopup
     * and refreshPopup all return after logging.
     */
    private boolean mEnablePopup = false;
    /**
     * EditText关注的字符对象
     */
    private static final class KeywordTextUnit {
        String keyword = null;
        int posStart = -1;
        int posEnd = -1;
    }

    private UniAutoTextProcessor(Context context, EditText e, String jsonConfig) {
        // A blank log text is set first so a selection made before any response still has
        // something to log.
        this.mCachedText = new LogUnit.Text();
        init(context, e, UniAutoConfig.createFromJson(jsonConfig, context));
    }

    /**
     *  注册自动补全
     * @param context 上下文
     * @param editText 自动补全的目标输入框
     * @param config json格式的配置
     * @return 代理类句柄
     */
    public static UniAutoTextProcessor register(
            Context context, EditText editText, String config
    ) {
        // Returns null instead of throwing when any argument is null, so callers must check the
        // handle.
        return context == null || editText == null || config == null ?
                null : new UniAutoTextProcessor(context, editText, config);
    }

    public static void unregister(UniAutoTextProcessor proxy) {
        if (null != proxy) {
            // Only this instance is switched off; a null handle is ignored.
            proxy.invalidate();
        }
    }

    private void init(
            final Context context, final EditText editText, final UniAutoConfig config
    ) {
        // 调试模式下确保 SdkMgr 已初始化
        try {
            // In debug mode SdkMgr must exist; any Throwable is only printed so registration
            // continues.
            if (config.isDebug && SdkMgr.getInst() == null) {
                SdkMgr.init(context);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        mCachedConfig = config;
        // A negative mode disables every popup method; showPopup places mode 0 below the field,
        // mode 2 above it and mode 1 at the configured offsets.
        mEnablePopup = config.mode >= 0;
        mHandler = new DelayReqHandler();
        mEditRef = new WeakReference<EditText>(editText);

        // 联想词输入框设置字体
        Typeface typeface = UniAutoCompleteTextTypeface.getTypeface(context, config);
        // Text size, color and typeface of the list items are copied onto the field only when
        // applyToEditText is set; a null typeface keeps the field's own.
        if (config.applyToEditText) {
            editText.setTextSize(config.itemTextSize);
            editText.setTextColor(config.itemTextColor);
            if (typeface != null) {
                editText.setTypeface(typeface);
            }
        }

        // 初始化下拉框内容
        int layoutId = getResId(context, "uni_autotext_simple_dropdown_item", "layout");
        mAdapter = new CustomerTextAdapter(context, layoutId, config);
        int listLayoutId = getResId(context, "uni_autotext_simple_dropdown_list", "layout");
        mListView = (ListView) LayoutInflater.from(context).inflate(listLayoutId, null);
        mListView.setPadding(
                config.resultViewPaddingLeft,
                config.resultViewPaddingTop,
                config.resultViewPaddingRight,
                config.resultViewPaddingBottom
        );
        mListView.setAdapter(mAdapter);

        // 设置弹窗UI
        int resource = getResId(context, "ntes_autotext_background", "drawable");
        // getIdentifier returns 0 when the drawable is absent, and only then does
        // config.background keep its configured value.
        if (resource > 0) {
            config.background = context.getResources().getDrawable(resource);
        }
        // A divider color of 0 means no divider at all, and dividerHeight is then ignored.
        if (0 == config.dividerColor) {
            mListView.setDivider(null);
        } else {
            mListView.setDivider(new ColorDrawable(config.dividerColor));
            mListView.setDividerHeight(config.dividerHeight);
        }
        // A background color of 0 leaves the inflated layout's own background.
        if (0 != config.listBackgroundColor) {
            mListView.setBackgroundColor(config.listBackgroundColor);
        }

        // 参数设置弹窗，并与Handler绑定
        invalidPopup();
        // The handler gets its weak references before any listener can post a message, since
        // handleMessage dereferences them without checking.
        mHandler.setAdapter(context, this, config);
        mAdapter.setOnItemClickListener(new CustomerTextAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String string) {
                // onTextSelected already dismisses; the second call here is harmless because
                // dismissing an already hidden popup changes nothing.
                onTextSelected(context, string, editText, config);
                dismissPopupAndCancelReq();
            }
        });

        // 设置用户输入相关的监听
        mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count) {
                // Clearing the field dismisses at once and again after 100 ms, so a suggestion
                // refresh delivered in between does not leave the popup open on an empty field.
                if (TextUtils.isEmpty(s)) {
                    dismissPopupAndCancelReq();
                    mHandler.sendEmptyMessageDelayed(DelayReqHandler.MSG_DISMISS_POPUP, 100);
                }
            }

            @Override
            public void afterTextChanged (Editable s) {
                Log.i(TAG, "afterTextChanged: " + s);
                Log.i(TAG, "enable=" + mEnable);
                if (!mEnable) {
                    return;
                }
                final String string = s.toString();
                // Also called when appendText rewrites the field, because setText fires this
                // watcher too.
                KeywordTextUnit unit = processKeyword(editText, string);
                if (!TextUtils.isEmpty(unit.keyword)) {
                    onKeywordGot(unit.keyword);
                } else {
                    dismissPopupAndCancelReq();
                }
            }
        };
        editText.addTextChangedListener(mTextWatcher);


        // 监听虚拟键盘的弹出，重新计算弹窗偏移位置
        final View activityRootView = ((Activity) context).getWindow().getDecorView().getRootView();
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Log.i(TAG, "onGlobalLayout");
                        if (!mEnable) {
                            return;
                        }
                        // Every layout change hides the popup and queues a keyboard measurement
                        // 200 ms later; measureVirtualKeyboard itself does the work only once.
                        dismissPopupAndCancelReq();
                        Message msg = Message.obtain(mHandler, DelayReqHandler.MSG_MEASURE_KEYBOARD, activityRootView);
                        mHandler.sendMessageDelayed(msg, 200);
                    }
                }
        );

        // 监听输入框焦点变动，重新计算弹窗偏移位置
        final boolean isEtThenFocused = editText.isFocused();
        mOriginalOnFocusChangeListener = editText.getOnFocusChangeListener();
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    boolean isEmulatorChecked = false;
                    try {
                        // Any Throwable from the emulator check counts as not being an emulator.
                        isEmulatorChecked = UniSdkUtils.isEmulator(context);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    if (isEmulatorChecked) {
                        // On an emulator, measurement runs at once from the root view's full
                        // height instead of waiting for a keyboard-driven layout change.
                        measureOnce(activityRootView, editText, config);
                    } else {
                        // 如果输入框未获取焦点前，就要求在全局监听内进行处理
                        if ((!isEtThenFocused
                            && !mDidMeasureVirtualKeyboard)) {
                            Message msg = Message.obtain(mHandler, DelayReqHandler.MSG_MEASURE_KEYBOARD, activityRootView);
                            mHandler.sendMessageDelayed(msg, 200);
                        }
                    }
                } else {
                    Log.i(TAG, "onFocusChange-false");
                    // Losing focus hides suggestions and drops any pending request.
                    dismissPopupAndCancelReq();
                }
                // The original listener is always called after this logic, whether focus was
                // gained or lost.
                if (null != mOriginalOnFocusChangeListener) {
                    mOriginalOnFocusChangeListener.onFocusChange(view, hasFocus);
                }
            }
        });
    }

    /**
     * Returns 0 when no resource of that name and type exists in the app package.
     */
    private static int getResId (Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Removes the watcher and restores the old focus listener; the popup, queued handler messages
     * and the layout listener remain, but mEnable = false silences the listeners.
     */
    private void invalidate() {
        mEnable = false;
        EditText editText = mEditRef.get();
        if (null != editText) {
            if (null != mTextWatcher) {
                editText.removeTextChangedListener(mTextWatcher);
            }
            if (null != mOriginalOnFocusChangeListener) {
                editText.setOnFocusChangeListener(mOriginalOnFocusChangeListener);
            }
        }
    }

    /**
     * Only drops the reference, without dismissing a window that is showing, so the next showPopup
     * builds a window with the current listWidth.
     */
    private void invalidPopup() {
        mPopup = null;
    }

    private boolean isPopupShowing() {
        return mPopup != null && mPopup.isShowing();
    }

    private void newPopupInstance(UniAutoConfig config) {
        // A fixed height is used only when listHeight > 0 and either mode is 2 or the space below
        // exceeds it; e.g. listHeight 300, mode 0, bottomSpace 200 gives WRAP_CONTENT.
        boolean isDropDown =config.listHeight > 0
                && (2 == config.mode || config.bottomSpace > config.listHeight);
        mPopup = new PopupWindow(
                mListView,
                config.listWidth,
                isDropDown? config.listHeight : ViewGroup.LayoutParams.WRAP_CONTENT,
                false
        );
        // The window is created non-focusable and asks for the input method, so the field keeps
        // focus and the keyboard while the list is shown.
        mPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        mPopup.setTouchable(true);
        mPopup.setOutsideTouchable(true);
        if (null == config.background) {
            mPopup.setBackgroundDrawable(BLANK_DRAWABLE);
        } else {
            mPopup.setBackgroundDrawable(config.background);
        }
        // setOverlapAnchor exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mPopup.setOverlapAnchor(false);
        }
    }

    /**
     * Records the visible frame, then sets bottomSpace to the distance from the field's bottom to
     * the root view's bottom; e.g. root 1920, top 1500, height 100 gives 320.
     */
    private void measureOnce(View decor, EditText editText, UniAutoConfig config) {
        if (mDidMeasureOnce || !editText.isFocused()) {
            return;
        }

        Rect rect = new Rect();
        decor.getWindowVisibleDisplayFrame(rect);
        config.rootTop = rect.top;
        config.rootBottom = rect.bottom;
        final int[] locInWeb = { 0, 0 };
        editText.getLocationOnScreen(locInWeb);
        final int lX = locInWeb[0];
        final int lY = locInWeb[1];
        final int rX = lX + editText.getWidth();
        int keyboardH = decor.getRootView().getHeight() - lY - editText.getHeight();
        config.bottomSpace = keyboardH;
        int listHeight = config.getLimitedHeight(5);
        //强制切换为边缘模式变为下拉模式
        if (( ( keyboardH < config.getLimitedHeight(1)
                || keyboardH < lY ) && config.mode == 0)) {
            Log.w(TAG, "space is not enough to show as drop down(3)");
            config.mode = 2;
        }
        //弹出框已经超出屏幕范围变为自适应模式
        if ((2 == config.mode && lY < listHeight)) {
            Log.w(TAG, "space is not enough to show as drop down(4)");
            config.mode = 1;
        }

        // In mode 1 the horizontal offset is adjusted so the popup does not cover the field.
        if (1 == config.mode) {
            // 临界值的限制
            if ((config.listWidth <= 0
                    && config.offsetX < rX)) {
                Log.w(TAG, "offsetX is not allowed to cover edittext(4)");
                config.offsetX = rX + 1;
            } else if (config.listWidth > 0){
                // A popup straddling the field's left edge is shifted left, then clamped to
                // rect.left; e.g. offsetX 100, width 300, lX 200, rect.left 0 gives error 201,
                // offset -101, clamped to 0.
                if (config.offsetX <= lX
                        && config.offsetX + config.listWidth > lX) {
                    Log.w(TAG, "offsetX is not allowed to cover edittext(5)");
                    int error = (config.offsetX + config.listWidth + rect.left - lX)+1;
                    config.offsetX -= error;
                    if (config.offsetX <= rect.left) config.offsetX = rect.left;
                }
                // If it still overlaps (in the example above the right edge 300 > 200), the popup
                // goes right of the field.
                if ((config.offsetX <= lX
                        && config.offsetX + config.listWidth > lX)
                        || (config.offsetX < rX && config.offsetX >= lX)) {
                    Log.w(TAG, "offsetX is not allowed to cover edittext(6)");
                    config.offsetX = rX + 1;
                }
                // An offset past the decor width is reset to 0 and the width cut to lX, so the
                // list ends at the field's left edge.
                if (config.offsetX >= decor.getWidth()) {
                    Log.w(TAG, "offsetX is not allowed to cover edittext(10)");
                    config.offsetX = 0;
                    if (config.listWidth > lX) {
                        config.listWidth = lX;
                        invalidPopup();
                    }
                }
                // A popup running off the right edge is narrowed to fit, and the window is rebuilt
                // on the next show.
                if (config.offsetX + config.listWidth > decor.getWidth()) {
                    Log.w(TAG, "offsetX is not allowed to cover edittext(7)");
                    config.listWidth = decor.getWidth() - config.offsetX;
                    invalidPopup();
                }
            }
        }
        mDidMeasureOnce = true;
    }

    /**
     * The keyboard counts as open only when the root height minus the visible frame height exceeds
     * 150 px; otherwise the flag stays false and a later layout pass tries again.
     */
    private void measureVirtualKeyboard(View decor, EditText editText, UniAutoConfig config) {
        if (mDidMeasureVirtualKeyboard || !editText.isFocused()) {
            return;
        }

        Rect rect = new Rect();
        decor.getWindowVisibleDisplayFrame(rect);
        config.rootTop = rect.top;
        config.rootBottom = rect.bottom;
        config.rootLeft = rect.left;

        // 获取当前布局大小与原布局大小差，并计算间隙大小以确定是否并跳转至合适位置
        int screenHeight = decor.getRootView().getHeight();
        Log.i(TAG, screenHeight + "/" + rect);
        int heightDifference = screenHeight - (rect.bottom - rect.top);
        Log.i(TAG, "heightDiff:" + heightDifference);

        if (MIN_VISIBLE_HEIGHT < heightDifference) {
            int posInWindow[] = new int[]{0, 0};
            editText.getLocationInWindow(posInWindow);
            final int locInWeb[] = new int[]{0, 0};
            editText.getLocationOnScreen(locInWeb);
            int tempOffset;

            // Gaps under 100 px between screen and window coordinates raise rootLeft and rootTop,
            // which later offset the popup position.
            tempOffset = Math.abs(locInWeb[0] - posInWindow[0]);
            if (tempOffset < 100 && tempOffset > config.rootLeft) {
                config.rootLeft = tempOffset;
            }

            tempOffset = Math.abs(locInWeb[1] - posInWindow[1]);
            if (tempOffset < 100 && tempOffset > config.rootTop) {
                config.rootTop = tempOffset;
            }

            final int lX = locInWeb[0];
            final int lY = locInWeb[1];
            final int rX = lX + editText.getWidth();

            int spaceHeight = 0;
            // bottomSpace is the gap between the field's bottom and the keyboard top; e.g. screen
            // 1920, difference 800, field height 100, top 700 gives 320.
            if (screenHeight != 0) {
                spaceHeight = screenHeight - heightDifference - editText.getHeight() - lY;
            }
            Log.i(TAG, "spaceHeight:" + spaceHeight);
            config.bottomSpace = spaceHeight;
            int listHeight = config.getLimitedHeight(5);

            //强制切换为边缘模式变为下拉模式
            if (( ( spaceHeight < config.getLimitedHeight(1)
                        || spaceHeight < lY ) && config.mode == 0)) {
                Log.w(TAG, "space is not enough to show as drop down(1)");
                config.mode = 2;
            }
            //弹出框已经超出屏幕范围变为自适应模式
            if ((2 == config.mode && lY < listHeight)) {
                Log.w(TAG, "space is not enough to show as drop down(2)");
                config.mode = 1;
            }

            if (1 == config.mode) {
                // 临界值的限制
                if ((config.listWidth <= 0
                        && config.offsetX < rX)) {
                    Log.w(TAG, "offsetX is not allowed to cover edittext(1)");
                    config.offsetX = rX + 1;
                } else if (config.listWidth > 0){
                    if (config.offsetX <= lX
                            && config.offsetX + config.listWidth > lX) {
                        Log.w(TAG, "offsetX is not allowed to cover edittext(2)");
                        int error = (config.offsetX + config.listWidth + config.rootLeft - lX)+1;
                        config.offsetX -= error;
                        if (config.offsetX <= config.rootLeft) config.offsetX = config.rootLeft;
                    }
                    if ((config.offsetX <= lX
                            && config.offsetX + config.listWidth > lX)
                        || (config.offsetX < rX && config.offsetX >= lX)) {
                        Log.w(TAG, "offsetX is not allowed to cover edittext(3)");
                        config.offsetX = rX + 1;
                    }
                    if (config.offsetX >= decor.getWidth()) {
                        Log.w(TAG, "offsetX is not allowed to cover edittext(9)");
                        config.offsetX = 0;
                        if (config.listWidth > lX) {
                            config.listWidth = lX;
                            invalidPopup();
                        }
                    }
                    if (config.offsetX + config.listWidth > decor.getWidth()) {
                        Log.w(TAG, "offsetX is not allowed to cover edittext(8)");
                        config.listWidth = decor.getWidth() - config.offsetX;
                        invalidPopup();
                    }
                }
            }
            mDidMeasureVirtualKeyboard = true;
        }
    }

    /**
     * Only queued MSG_REQUEST_RESULT messages are removed; a request already sent still reaches
     * processResult and can post a refresh.
     */
    private void dismissPopupAndCancelReq() {
        if (!mEnablePopup) {
            UniSdkUtils.i(TAG, "popup disable");
            return;
        }
        mHandler.removeMessages(DelayReqHandler.MSG_REQUEST_RESULT);
        emptyPopup();
        if (mPopup != null) {
            mPopup.dismiss();
        }
    }

    /**
     * Scans left from the cursor to the nearest CustomerTokenizer character; e.g. "hi,wor" with
     * the cursor at 6 and ',' a separator gives keyword "wor", span 3..6.
     */
    private KeywordTextUnit processKeyword(EditText editText, String string) {
        KeywordTextUnit unit = new KeywordTextUnit();

        // 判断光标前的字符是否符合要求
        if (!TextUtils.isEmpty(string)) {
            int cursorPos = editText.getSelectionStart();
            // A cursor at 0 or a separator just before it yields an empty unit, which the watcher
            // treats as no keyword.
            if (cursorPos == 0) return unit;
            char firstChar = string.charAt(cursorPos - 1);
            if (CustomerTokenizer.characters.contains(firstChar)) return unit;

            // 从右往左进行判断
            String keyword = "";
            // Without a separator beginPos stays 0, so the whole text up to the cursor becomes the
            // keyword.
            int beginPos = 0;
            for (int i = cursorPos - 1; i >= 0; --i) {
                char ch = string.charAt(i);
                if (CustomerTokenizer.characters.contains(ch)) {
                    beginPos = i + 1;
                    break;
                }
            }

            // 截取光标位置前的词组
            keyword = string.substring(beginPos, cursorPos);
            unit.posStart = beginPos;
            unit.posEnd = cursorPos;
            unit.keyword = keyword;
        }
        return unit;
    }

    /**
     * Checks whether the popup rectangle and the field overlap by testing each rectangle's four
     * corners inside the other, with edges inclusive, so touching edges count as overlap.
     */
    private boolean hasCut(int posX[], int w, int h, UniAutoConfig config, int listHeight) {
        // 如果弹出框左上角在输入框内部
        int pX = config.offsetX + config.rootLeft;
        int pY = config.offsetY;
        if (pX >= posX[0] && pX <= posX[0] + w
                && pY >= posX[1] && pY <= posX[1] + h) {
            return true;
        }
        // 如果弹出框右上角在输入框内部
        pX = config.offsetX + config.listWidth + config.rootLeft;
        pY = config.offsetY;
        if (pX >= posX[0] && pX <= posX[0] + w
                && pY >= posX[1] && pY <= posX[1] + h) {
            return true;
        }
        // 如果弹出框左下角在输入框内部
        pX = config.offsetX + config.rootLeft;
        pY = config.offsetY + listHeight;
        if (pX >= posX[0] && pX <= posX[0] + w
                && pY >= posX[1] && pY <= posX[1] + h) {
            return true;
        }
        // 如果弹出框右下角在输入框内部
        pX = config.offsetX + config.listWidth + config.rootLeft;
        pY = config.offsetY + listHeight;
        if (pX >= posX[0] && pX <= posX[0] + w
                && pY >= posX[1] && pY <= posX[1] + h) {
            return true;
        }
        // 如果输入框左上角在弹出框内部
        pX = posX[0];
        pY = posX[1];
        if (pX >= config.offsetX && pX <= config.offsetX + config.listWidth
                && pY >= config.offsetY && pY <= config.offsetY + listHeight) {
            return true;
        }
        // 如果输入框右上角在弹出框内部
        pX = posX[0] + w;
        pY = posX[1];
        if (pX >= config.offsetX && pX <= config.offsetX + config.listWidth
                && pY >= config.offsetY && pY <= config.offsetY + listHeight) {
            return true;
        }
        // 如果输入框左下角在弹出框内部
        pX = posX[0];
        pY = posX[1] + h;
        if (pX >= config.offsetX && pX <= config.offsetX + config.listWidth
                && pY >= config.offsetY && pY <= config.offsetY + listHeight) {
            return true;
        }
        // 如果输入框右下角在弹出框内部
        pX = posX[0] + w;
        pY = posX[1] + h;
        if (pX >= config.offsetX && pX <= config.offsetX + config.listWidth
                && pY >= config.offsetY && pY <= config.offsetY + listHeight) {
            return true;
        }
        return false;
    }

    /**
     * When the popup, shifted by rootLeft, straddles the field's left edge, rootLeft is removed
     * from the offset; otherwise offsetX is returned unchanged.
     */
    private int getSuitablePosX(int posX[], UniAutoConfig config) {
        int px = config.offsetX;
        if (px + config.rootLeft < posX[0] && px + config.rootLeft + config.listWidth > posX[0]) {
            Log.w(TAG, "getSuitablePosX(1)");
            px -= config.rootLeft;
        }
        return px;
    }

    /**
     * A popup straddling the field's top edge is moved above it, clamped to 0; e.g. offsetY 500,
     * listHeight 300, field top 600 gives 300.
     */
    private int getSuitablePosY(View decor, int posX[], int listHeight, UniAutoConfig config) {
        int py = config.offsetY;
        if (py < posX[1] && py + listHeight > posX[1] ) {
            Log.w(TAG, "getSuitablePosY(1)");
            py = posX[1] - listHeight;
            if (py < 0) py = 0;
        }
        // 如果弹出框与输入框下边缘重叠且下方空间足够，则移到输入框下方
        if (py < posX[1] + decor.getHeight()
                && py + listHeight > posX[1] + decor.getHeight()
                && config.bottomSpace > listHeight) {
            Log.w(TAG, "getSuitablePosY(2)");
            py = posX[1] + decor.getHeight() + 1;
        }
        return py;
    }

    private void showPopup(UniAutoConfig config) {
        if (!mEnablePopup) {
            UniSdkUtils.i(TAG, "popup disable");
            return;
        }
        if (null == mPopup) {
            newPopupInstance(config);
        }
        // 获取可用的最大高度，不留空白或一条残缺内容
        final View decor = mEditRef.get();
        final int posX[] = { 0, 0 };
        decor.getLocationOnScreen(posX);
        // The popup height used for placement is the limited height of the adapter's current rows.
        int listHeight = config.getLimitedHeight(mAdapter.getCount());
        Log.i(TAG, "view loc: " + Arrays.toString(posX));
        Log.i(TAG, "view size: " + decor.getWidth() + "/" + decor.getHeight());
        Log.i(TAG, "popup: " + mPopup.getWidth() + "/" + mPopup.getHeight());
        Log.i(TAG, "config: " + config);
        Log.i(TAG, "listHeight: " + listHeight);
        // 是否要进行位置变更，已经进行变更后再获取一次相关的数据
        if (1 == config.mode) {
            int px = config.offsetX;
            int py = config.offsetY;
            if (hasCut(posX, decor.getWidth(), decor.getHeight(), config, listHeight)) {
                px = getSuitablePosX(posX, config);
                py = getSuitablePosY(decor, posX, listHeight, config);
            }
            Log.i(TAG, "posX/Y: " + px + "/" + py);
            mPopup.showAtLocation(decor, Gravity.NO_GRAVITY, px, py - config.rootTop);
        } else if (config.mode == 0) {
            // Mode 0 puts the list's top-left at the field's bottom-left corner.
            mPopup.showAtLocation(decor, Gravity.NO_GRAVITY,
                    posX[0] - config.rootLeft, posX[1] + decor.getHeight() - config.rootTop);
        } else if (2 == config.mode) {
            // Mode 2 puts the list's bottom edge on the field's top, which is why the height must
            // be known before showing.
            mPopup.showAtLocation(decor, Gravity.NO_GRAVITY,
                    posX[0] - config.rootLeft, posX[1] - listHeight - config.rootTop);
        }
    }

    private void emptyPopup() {
        if (!mEnablePopup) {
            UniSdkUtils.i(TAG, "popup disable");
            return;
        }
        // Scrolls to the top before clearing, so the next results start at their first row.
        mListView.smoothScrollToPosition(0);
        mAdapter.refreshData(EMPTY_LIST);
    }

    private void refreshPopup(List<String> list, UniAutoConfig config) {
        if (!mEnablePopup) {
            UniSdkUtils.i(TAG, "popup disable");
            return;
        }

        // In mode 2 the y position depends on the row count, so a showing popup whose count
        // changes is dismissed and shown again at the new height.
        if (2 == config.mode
                && mAdapter.getCount() != list.size()
                && isPopupShowing()) {
            dismissPopupAndCancelReq();
        } else {
            mListView.smoothScrollToPosition(0);
        }

        mAdapter.refreshData(list);
        // A non-empty list shows the popup only if hidden; an empty one hides a showing popup.
        if (!list.isEmpty()) {
            if (!isPopupShowing()) {
                showPopup(config);
            }
        } else {
            if (isPopupShowing()) {
                dismissPopupAndCancelReq();
            }
        }
    }

    /**
     * Notifies the callback, logs with the last response's metadata, then replaces the keyword in
     * the field.
     */
    private void onTextSelected(Context context, String string, EditText editText, UniAutoConfig config) {
        Log.i(TAG, "selected: " + string);
        UniAutoCompleteTextExtCallback.onTextSelected(string);
        LogUnit.sendSelectionLog(context, string, config, mCachedText);
        appendText(string, editText);
        dismissPopupAndCancelReq();
    }

    /**
     * Builds a log text from the given values instead of the cached one; any exception is only
     * printed.
     */
    public void sendSelectionLog(Context context, int tag, String es_content, String res, String selected) {
        try {
            LogUnit.Text cText = new LogUnit.Text(tag, es_content, res);
            LogUnit.sendSelectionLog(context, selected, mCachedConfig, cText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The chosen text replaces the keyword span and the cursor moves by the length difference;
     * e.g. "ab wor" with cursor 6 and "world" gives "ab world" with cursor 8.
     */
    private void appendText(String string, EditText editText) {
        String text = editText.getText().toString();
        KeywordTextUnit unit = processKeyword(editText, text);
        // No keyword found replaces the whole field and puts the cursor at the end.
        if (-1 == unit.posStart) {
            editText.setText(string);
            editText.setSelection(string.length());
        } else {
            String pre = text.substring(0, unit.posStart);
            String post = text.substring(unit.posEnd);
            int len = string.length() - unit.keyword.length();
            int cursorPos = editText.getSelectionStart();
            editText.setText(pre + string + post);
            editText.setSelection(cursorPos + len);
        }
    }

    /**
     * Keywords longer than 21 bytes in the platform default charset close the popup instead of
     * querying.
     */
    private void onKeywordGot(String string) {
        Log.i(TAG, "gotWord: " + string);
        byte[] byteData = string.getBytes();
        Log.i(TAG, "gotWord: " + byteData.length + "/" + Arrays.toString(byteData));
        if (TextUtils.isEmpty(string) || byteData.length > 21) {
            dismissPopupAndCancelReq();
        } else {
            // Each new keyword cancels the pending one, so a request goes out only after 100 ms
            // without typing.
            mHandler.removeMessages(DelayReqHandler.MSG_REQUEST_RESULT);
            Message msg = Message.obtain();
            msg.what = DelayReqHandler.MSG_REQUEST_RESULT;
            msg.obj = string;
            mHandler.sendMessageDelayed(msg, 100);
        }
    }

    private static String getReqUrl(String encodedKeyword, UniAutoConfig config) {
        // The first placeholder takes gameId again as the host prefix; only the keyword is
        // URL-encoded, and other config values are inserted unchanged.
        String path = "http://%s-recommend-api.example/recommender/association?request=association_data&" +
                "gameId=%s&" +
                "token=%s&" +
                "orderId=%s&" +
                "server=%s&" +
                "roleId=%s&" +
                "channel=%s&" +
                "es_content=%s";
        String pathFormat = String.format(Locale.US, path, config.gameId, config.gameId, config.token, config.orderId, config.server, config.roleId, config.channel, encodedKeyword);
        return pathFormat;
    }

    /**
     * The debug request uses fixed parameters and only the encoded keyword varies.
     */
    private static String getReqUrlForTest(String encodedKeyword) {
        String devPath = "http://g51-recommend-api.example/recommender/association?request=association_data&" +
                "gameId=g51&" +
                "token=YOUR_TEST_TOKEN&" +
                "orderId=1639872241&" +
                "server=13010&" +
                "roleId=YOUR_TEST_ROLE_ID&" +
                "channel=2&" +
                "es_content=" + encodedKeyword;
        return devPath;
    }

    /**
     * Holds weak references to the context and processor and a strong one to the shared config;
     * every case checks the processor reference before use.
     */
    private final static class DelayReqHandler extends Handler {
        private static final String TAG = "DelayReqHandler";
        private WeakReference<Context> mContextRef;
        private WeakReference<UniAutoTextProcessor> mProcessorRef;
        private UniAutoConfig mConfig;

        /**
         * key word got
         */
        final static int MSG_REQUEST_RESULT = 1;
        /**
         * refresh list view
         */
        final static int MSG_REFRESH_POPUP = 2;
        /**
         * dismiss popup window
         */
        final static int MSG_DISMISS_POPUP = 3;
        /**
         * measure keyboard
         */
        final static int MSG_MEASURE_KEYBOARD = 4;
        DelayReqHandler() {}

        /**
         * Must be called before any message is handled, since handleMessage reads these references
         * without a null check on the references themselves.
         */
        void setAdapter(Context context, UniAutoTextProcessor processor, UniAutoConfig config) {
            mContextRef = new WeakReference<Context>(context);
            mProcessorRef = new WeakReference<UniAutoTextProcessor>(processor);
            mConfig = config;
        }

        /**
         * Needs a JSON object with success true; entries equal to es_content are dropped, and true
         * is returned only if at least one suggestion remains.
         */
        private boolean processResult(String result) {
            List<String> list = null;
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.optBoolean("success")) {
                    LogUnit.Text text = new LogUnit.Text();
                    JSONArray array = jsonObject.optJSONArray("res");
                    String es_content;

                    // "[]" stays the logged results when "res" is missing or empty.
                    text.results = "[]";
                    text.tag = jsonObject.optInt("tag");
                    es_content = text.input = jsonObject.optString("es_content");

                    if (null != array && array.length() > 0) {
                        text.results = array.toString();
                        list = new ArrayList<String>(array.length());
                        for (int i = 0; i != array.length(); ++i) {
                            String string = array.optString(i);
                            // 跳过正在查询的原词
                            if (!string.equals(es_content)) {
                                list.add(string);
                            }
                        }
                    } else {
                        list = EMPTY_LIST;
                    }

                    if (null != mProcessorRef.get()) {
                        // The new metadata is stored before the refresh is posted, so a selection
                        // from this list logs the matching response.
                        mProcessorRef.get().mCachedText = text;
                    }
                    Message msg = Message.obtain();
                    msg.what = MSG_REFRESH_POPUP;
                    msg.obj = list;
                    // The refresh goes through the queue instead of calling refreshPopup directly,
                    // so it runs on this handler's looper thread.
                    sendMessage(msg);
                }
            } catch (Exception e) {
                Log.w(TAG, "" + e);
                e.printStackTrace();
            }

            // A parse error, a false success flag or an all-filtered list counts as failure and
            // skips the result log.
            boolean successful = list != null && !list.isEmpty();
            if (successful && null != mContextRef.get() && null != mProcessorRef.get()) {
                LogUnit.sendResultsLog(mContextRef.get(), mConfig, mProcessorRef.get().mCachedText);
            }
            return successful;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_MEASURE_KEYBOARD:
                    if (null != mProcessorRef.get()) {
                        mProcessorRef
                                .get()
                                .measureVirtualKeyboard(
                                        (View) msg.obj,
                                        mProcessorRef.get().mEditRef.get(),
                                        mConfig
                                );
                    }
                    break;
                case MSG_DISMISS_POPUP:
                    if (null != mProcessorRef.get()) {
                        mProcessorRef.get().dismissPopupAndCancelReq();
                    }
                    break;
                case MSG_REFRESH_POPUP:
                    List<String> list = (List<String>) msg.obj;
                    if (null != mProcessorRef.get()) {
                        mProcessorRef.get().refreshPopup(list, mConfig);
                    }
                    break;
                case MSG_REQUEST_RESULT:
                    final String originalValue = (String) msg.obj;
                    UniAutoCompleteTextExtCallback.onKeyword(originalValue);
                    String cacheValue;
                    // 获取缓存结果
                    if (null != (cacheValue = KeywordHistory.getCacheResult(mConfig.channel, originalValue))) {
                        Log.i(TAG, "ProcessCache: " + cacheValue);
                        processResult(cacheValue);
                        UniAutoCompleteTextExtCallback.onKeywordResult(cacheValue);
                        break;
                    } else if (!KeywordHistory.shouldContinue(mConfig.channel, originalValue)) {
                        if (null != mProcessorRef.get()) {
                            mProcessorRef.get().refreshPopup(EMPTY_LIST, mConfig);
                        }
                        UniAutoCompleteTextExtCallback.onFailCachedResult(originalValue, mConfig.orderId);
                        break;
                    }
                    String value = originalValue;
                    try {
                        // UTF-8 is always supported, so the raw-value fallback is only reached if
                        // encoding fails.
                        value = URLEncoder.encode(originalValue, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // 进行网络请求
                    SendTask.send(
                            (mProcessorRef.get() != null && mConfig.isDebug) ?
                                    getReqUrlForTest(value) : getReqUrl(value, mConfig),
                            "",
                            "GET",
                            new SendTask.Callback() {
                                @Override
                                public void ProcessResult(String result) {
                                    Log.i(TAG, "ProcessReqResult: " + result);
                                    // A response with suggestions is cached under the channel and
                                    // raw keyword; any other response marks the keyword invalid in
                                    // KeywordHistory.
                                    if (processResult(result)) {
                                        KeywordHistory.append(
                                                mConfig.channel,
                                                originalValue,
                                                result
                                        );
                                    } else {
                                        KeywordHistory.markInvalid(
                                                mConfig.channel,
                                                originalValue
                                        );
                                    }
                                    UniAutoCompleteTextExtCallback.onKeywordResult(result);
                                }
                            }
                    );
                    break;
                default:
                    break;
            }
        }
    }
}
