/*
 * Shows a custom-layout alert with a message and up to two buttons on the activity's UI thread.
 * The public alert overloads post to runOnUiThread, and alertImpl builds the dialog, shows it,
 * then installs the layout and wires the buttons. A null button text hides that button and the
 * shared separator. A non-null cancel text also routes the back key to the cancel action. Each
 * button calls its listener, if one is given, and then dismisses the dialog.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.netease.onmyoji.R;

public class UniAlertDialog{

    private final Activity mContext;

    public UniAlertDialog(Activity context) {
        super();
        this.mContext = context;
    }

    /**
     * Single-button form: it passes a null cancel text and listener, so only the ok button is
     * shown and no back-key handler is set.
     */
    public void alert(final String text, final String ok_text, final DialogInterface.OnClickListener ok_listener, final boolean cancelable){
        alert(text, ok_text, null, ok_listener, null, cancelable);
    }

    public void alert(final String text, final String ok_text, final String cancel_text, final DialogInterface.OnClickListener ok_listener, final DialogInterface.OnClickListener cancel_listener, final boolean cancelable){
        // alertImpl touches views and does not switch threads itself, so this overload posts it to
        // the UI thread.
        mContext.runOnUiThread(new Runnable() { public void run() {
            alertImpl(text, ok_text, cancel_text, ok_listener, cancel_listener, cancelable);
        }});
    }

    public void alertImpl(final String text, final String ok_text, final String cancel_text, final DialogInterface.OnClickListener ok_listener, final DialogInterface.OnClickListener cancel_listener, final boolean cancelable){
        // Null or empty text shows nothing, and neither listener is ever called.
        if( TextUtils.isEmpty( text) ) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(cancelable);
        final AlertDialog alert = builder.create();
        // show() runs before setContentView so the custom layout replaces the content AlertDialog
        // installs when first shown. A BadTokenException ends the call silently; any other
        // exception is printed and also aborts before any view is touched.
        try {
        	alert.show();
		} catch (WindowManager.BadTokenException e) {
			return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        alert.setContentView(R.layout.ntunisdk_scanner_dialog);
        if (alert.getWindow() != null) {
            // Color 0 makes the background transparent, so only the layout's own drawing shows,
            // and the window is centered.
            alert.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            alert.getWindow().setGravity(Gravity.CENTER);
        }
        ((TextView)alert.findViewById(R.id.ntunisdk_scanner_alert_message)).setText(text);

        //// ok button
        View sep = alert.findViewById(R.id.ntunisdk_scanner_alert_sep);
        TextView ok_btn = (TextView)alert.findViewById(R.id.ntunisdk_scanner_alert_btn_positive);
        // A click calls ok_listener with BUTTON_POSITIVE, if it is set, and then dismisses the
        // dialog.
        if( ok_text != null ){
            ok_btn.setText(ok_text);
            ok_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(ok_listener != null)
                        ok_listener.onClick(alert, DialogInterface.BUTTON_POSITIVE);
                    alert.dismiss();
                }
            });
            ok_btn.setVisibility(View.VISIBLE);
        }else{
            // Hiding either button also hides the separator, so a one-button dialog shows no
            // divider.
            sep.setVisibility(View.GONE);
            ok_btn.setVisibility(View.GONE);
        }

        //// cancel button
        TextView cancel_btn = (TextView)alert.findViewById(R.id.ntunisdk_scanner_alert_btn_negative);
        if( cancel_text != null ){
            // The cancel action is held in one Runnable so the button click and the back key run
            // the same listener-then-dismiss steps.
            final Runnable cansel_listener_obj = new Runnable() {
                public void run() {
                    if(cancel_listener != null)
                        cancel_listener.onClick(alert, DialogInterface.BUTTON_NEGATIVE);
                    alert.dismiss();
                }
            };
            cancel_btn.setText(cancel_text);
            cancel_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    cansel_listener_obj.run();
                }
            });
            cancel_btn.setVisibility(View.VISIBLE);
            // The back key is rerouted only when a cancel button exists; otherwise back follows
            // the cancelable flag.
            addOnBackPressedListener(alert, cansel_listener_obj);
        }else{
            sep.setVisibility(View.GONE);
            cancel_btn.setVisibility(View.GONE);
        }
    }

    /**
     * Returning true consumes the back key, so the dialog's default cancel does not also run;
     * other keys return false and keep their default handling.
     */
    private void addOnBackPressedListener(AlertDialog dialog, final Runnable callback) {
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
                if(keyCode == KeyEvent.KEYCODE_BACK ){
                    callback.run();
                    return true;
                }
                return false;
            }
        });
    }
}
