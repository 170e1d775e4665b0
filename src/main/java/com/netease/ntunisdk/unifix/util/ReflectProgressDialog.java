/*
 * Shows progress either in a UI Kit dialog reached through reflection or, when that is unavailable
 * or fails, in the given fallback progress bar and text view. showProgress chooses the path and
 * tells the ProgressCallback which one was used. Later calls to updateProgress, addProgress and
 * updateContent go to the UI Kit dialog while dialog is non-null and to the default views
 * otherwise. buildDialog caches the reflected methods those updates invoke, and progress and
 * content are kept so recreateForConfigChange can rebuild the dialog after rotation.
 */
package com.netease.ntunisdk.unifix.util;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.netease.ntunisdk.unifix.ExceptionLogger;
import com.netease.ntunisdk.unifix.view.UniFixProgressBar;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 使用反射方案实现UI Kit进度条显示
 */
public class ReflectProgressDialog {
    public static final String TAG = "ReflectUiKitProgress";

    /**
     * Holds the last progress after clamping by updateProgress; addProgress adds to it.
     */
    public int progress;
    public int maxProgress = 100;
    public ProgressCallback listener;
    public Context context;
    public UniFixProgressBar progressBar;
    public TextView textView;
    public Dialog dialog;
    /**
     * Holds the latest text from showProgress or updateContent, reused when the dialog is rebuilt.
     */
    public String content;
    public ReflectProgressDialog(Context context, UniFixProgressBar progressBar, TextView textView) {
        this.context = context;
        this.progressBar = progressBar;
        this.textView = textView;

    }

    public static boolean isUrl(String imageUri) {
        if (imageUri == null) {
            return false;
        }

        return imageUri.toLowerCase().startsWith("http") ||
                imageUri.toLowerCase().startsWith("rtsp") ||
                imageUri.toLowerCase().startsWith("mms");

    }



    /**
     * Filled by each successful buildDialog and invoked on dialog; they stay null until then.
     */
    public Method setDescribeMethod;
    public Method updateMethod;
    public Method callDismissMethod;

    /**
     * Fills a ProgressData with the background picture path and the describe text, constructs
     * FullProgressDialog with context, calls its init, and caches update, setDescribe and
     * callDismiss. Any reflective failure is logged and yields null.
     */
    public final Dialog buildDialog(String describe) {
        try {
            // 1. 反射加载类
            Class<?> popupDialogClass = Class.forName("netease.permission.sdk.dialog.progress.FullProgressDialog");
            Class<?> progressDataClass = Class.forName("netease.permission.sdk.ProgressData");

            // 2. 反射获取构造函数
            Constructor<?> popupDialogConstructor = popupDialogClass.getDeclaredConstructor(Context.class);


            // 3. 获取ProgressData字段
            Field picUrlField = progressDataClass.getDeclaredField("picUrl");
            Field describeField = progressDataClass.getDeclaredField("describe");


            // 4. 设置ProgressData参数
            picUrlField.setAccessible(true);
            describeField.setAccessible(true);

            Object progressData = progressDataClass.newInstance();
            String dynamicPictureUrl = DynamicBgImageUtil.getBgPicturePath();
            UniFixLog.debug(TAG, "buildUiKitDialog -> dynamicBgImage: " + dynamicPictureUrl);
            picUrlField.set(progressData, dynamicPictureUrl);
            describeField.set(progressData, describe);

            // 5. 创建并初始化对话框
            if (context == null) {
                return null;
            }
            Dialog dialog = (Dialog) popupDialogConstructor.newInstance(context);
            Method initMethod = popupDialogClass.getDeclaredMethod("init", progressDataClass);
            initMethod.setAccessible(true);
            initMethod.invoke(dialog, progressData);

            // 6. 获取进度更新方法
            updateMethod = popupDialogClass.getDeclaredMethod("update", Integer.TYPE);
            setDescribeMethod = popupDialogClass.getDeclaredMethod("setDescribe", String.class);
            // Only callDismiss is made accessible; update and setDescribe are invoked as they were
            // found.
            callDismissMethod = popupDialogClass.getDeclaredMethod("callDismiss");
            callDismissMethod.setAccessible(true);
            return dialog;
        } catch (Exception e) {
            ExceptionLogger.logException(e, new StringBuilder("buildUiKitDialog e: "), TAG);
            return null;
        }
    }

    public interface ProgressCallback {
        /**
         * @param useDefault 是否使用默认进度条
         */
        void onResult(boolean useDefault);
    }


    public void dismiss() {
        // Does nothing on the default path; if the reflected dismiss throws, it falls back to the
        // plain Dialog.dismiss.
        if (dialog != null && callDismissMethod != null) {
            try {
                callDismissMethod.invoke(dialog);
            } catch (Exception e) {
                ExceptionLogger.logException(e, new StringBuilder("dismiss callDismiss e: "), TAG);
                try {
                    dialog.dismiss();
                } catch (Exception ignored) {
                }
            }
        }
    }



    public int getProgress() {
        return progress;
    }

    public void addProgress(int addProgress) {
        // The sum is capped only at the top, so 95 plus 10 stores 100.
        progress += addProgress;
        updateProgress(progress);
    }

    /**
     * 横竖屏切换后重建UI Kit弹窗，成功才返回 true
     */
    public boolean recreateForConfigChange() {
        // Returns false on the default path, where dialog is null.
        if (dialog == null || context == null) {
            return false;
        }
        Dialog newDialog = buildDialog(content);
        if (newDialog == null) {
            return false;
        }
        // The new dialog is shown before the old one is dismissed. If show fails, the old one is
        // put back so updates keep reaching it.
        Dialog oldDialog = dialog;
        dialog = newDialog;
        try {
            dialog.show();
        } catch (Exception e) {
            dialog = oldDialog;
            ExceptionLogger.logException(e, new StringBuilder("recreateForConfigChange show e: "), TAG);
            return false;
        }
        try {
            // Reapplies the kept progress, since init receives only the picture and the text.
            updateUiKitProgress(progress);
        } catch (InvocationTargetException | IllegalAccessException e) {
            UniFixLog.error(TAG, "recreateForConfigChange updateProgress e: " + e.getMessage());
        }
        try {
            callDismissMethod.invoke(oldDialog);
        } catch (Exception e) {
            ExceptionLogger.logException(e, new StringBuilder("recreateForConfigChange dismiss old e: "), TAG);
            try {
                oldDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
        UniFixLog.info(TAG, "recreateForConfigChange done, progress: " + progress);
        return true;
    }

    /**
     * Puts progress and content directly on the fallback views and makes them visible.
     */
    public void showDefault(String content, int progress) {
        UniFixLog.info(TAG, "showDefault");
        applyViewValue(progressBar, progress);
        applyViewValue(textView, content);
    }

    /**
     * Makes the view visible, then sets an Integer on a UniFixProgressBar or a non-empty String on
     * a TextView; any other pairing only changes visibility.
     */
    public void applyViewValue(View view, Object value) {
        UniFixLog.info(TAG, "showNumberProgressBarAndText");
        if (view == null) {
            return;
        }
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
        if (view instanceof UniFixProgressBar && value instanceof Integer) {
            ((UniFixProgressBar) view).setProgress((int) value);
        } else if (view instanceof TextView && value instanceof String) {
            String str = (String) value;
            if (!TextUtils.isEmpty(str)) {
                ((TextView) view).setText(str);
            }
        }
    }


    public void showProgress(String content, int progress, ProgressCallback progressListener) {
        UniFixLog.info(TAG, "showProgress");
        this.content = content;
        this.listener = progressListener;

        boolean useDefault;
        // UI Kit is tried only when UiKitChecker reports it available; a failed build or show
        // falls back to the default views.
        if (!UiKitChecker.isUiKitAvailable() || !showUiKit(content)) {
            showDefault(content, progress);
            useDefault = true;
        } else {
            useDefault = false;
        }
        // Runs on both paths so the stored progress is clamped and pushed to whichever display is
        // active.
        updateProgress(progress);

        if (listener != null) {
            listener.onResult(useDefault);
        } else {
            UniFixLog.error(TAG, "showProgressListener is null");
        }
    }


    /**
     * Storing the dialog switches all later updates to the UI Kit path; resetting it to null on
     * failure sends them to the default views.
     */
    public boolean showUiKit(String content) {
        try {
            dialog = buildDialog(content);
            if (dialog == null) {
                dialog = null;
                return false;
            }
            dialog.show();
            return true;
        } catch (Exception e) {
            dialog = null;
            ExceptionLogger.logException(e, new StringBuilder("showUiKit e: "), TAG);
            return false;
        }
    }


    public void updateContent(String content) {
        UniFixLog.info(TAG, "updateContent: " + content);
        // Empty text is ignored and does not replace the stored content.
        if (TextUtils.isEmpty(content)) {
            return;
        }
        this.content = content;
        if (dialog == null) {
            updateDefaultContent(content);
        } else {
            try {
                updateUiKitContent(content);
            } catch (InvocationTargetException | IllegalAccessException e) {
                UniFixLog.error(TAG, "updateContent e: " + e.getMessage());
            }
        }
    }

    public final void updateDefaultContent(String content) {
        UniFixLog.info(TAG, "updateDefaultContent");
        // The default views are written only while visible, which showDefault ensures.
        if (textView != null && textView.getVisibility() == View.VISIBLE) {
            textView.setText(content);
        }
    }

    public final void updateDefaultProgress(int progress) {
        UniFixLog.info(TAG, "updateDefaultProgress");
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setProgress(progress);
        }
    }


    /**
     * 最大允许到100%
     */
    public void updateProgress(int progress) {
        UniFixLog.info(TAG, "updateProgress progress: " + progress);
        // Values above maxProgress are capped, so 130 becomes 100, while negative values pass
        // through unchanged.
        this.progress = Math.min(maxProgress, progress);
        if (dialog == null) {
            updateDefaultProgress(this.progress);
        } else {
            try {
                updateUiKitProgress(this.progress);
            } catch (InvocationTargetException | IllegalAccessException e) {
                UniFixLog.error(TAG, "updateProgress e: " + e.getMessage());
            }
        }

    }

    public void updateUiKitContent(String content) throws InvocationTargetException, IllegalAccessException {
        UniFixLog.info(TAG, "updateUiKitContent");
        // A null context skips the call; setDescribeMethod comes from the last successful
        // buildDialog.
        if (context == null) {
            UniFixLog.error(TAG, "updateUiKitContent, context is null");
            return;
        }
        setDescribeMethod.invoke(dialog, content);
    }

    public final void updateUiKitProgress(int progress) throws InvocationTargetException, IllegalAccessException {
        UniFixLog.info(TAG, "updateUiKitProgress");
        // A null context silently skips the reflected update.
        if (context == null) {
            return;
        }
        updateMethod.invoke(dialog, progress);
    }


}
