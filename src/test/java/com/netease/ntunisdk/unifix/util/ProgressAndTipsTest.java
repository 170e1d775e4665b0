/*
 * Tests the progress display and the tip dialogs in Robolectric. screenProgress wraps a hidden
 * UniFixProgressBar and TextView in a ReflectProgressDialog, starts showing, and records the flag
 * passed to its callback. The hasUiKit feature and UNIFIX_DISABLE_UIKIT choose between the
 * screen's own views (flag true) and the UI kit's FullProgressDialog (flag false). The tip tests
 * register the activity lifecycle listener and set UniFixBase.aClass to the host's class.
 * TipDialogRegistry then tracks each TipDialogHelper dialog, shows it again on a recreated
 * activity, and drops it when the activity is destroyed.
 */
package com.netease.ntunisdk.unifix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.unifix.UniFixBase;
import com.netease.ntunisdk.unifix.listener.ActivityLifecycleListener;
import com.netease.ntunisdk.unifix.view.UniFixProgressBar;

import netease.permission.sdk.dialog.progress.FullProgressDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProgressAndTipsTest {
    private final UnifixHost host = new UnifixHost();

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Both views start out GONE, so the later visibility checks show whether showProgress itself
     * made them visible or left them hidden.
     */
    private ReflectProgressDialog screenProgress(List<Boolean> useDefault) {
        UniFixProgressBar bar = new UniFixProgressBar(host.activity);
        bar.setVisibility(View.GONE);
        TextView text = new TextView(host.activity);
        text.setVisibility(View.GONE);
        ReflectProgressDialog progress = new ReflectProgressDialog(host.activity, bar, text);
        // useDefault::add records every flag passed, so an extra or missing callback shows up in
        // the list's string.
        progress.showProgress("downloading", 0, useDefault::add);
        return progress;
    }

    /** Without the UI kit the patch screen's own bar and text show the progress. */
    @Test
    public void withoutTheUiKitTheScreensBarShowsTheProgress() {
        // hasUiKit is on, but UNIFIX_DISABLE_UIKIT set to 1 must still send the progress to the
        // screen's own views.
        SdkMgr.getInst().setFeature("hasUiKit", true);
        SdkMgr.getInst().setPropInt("UNIFIX_DISABLE_UIKIT", 1);
        List<Boolean> useDefault = new ArrayList<>();
        ReflectProgressDialog progress = screenProgress(useDefault);
        assertEquals("[true]", useDefault.toString());
        assertEquals(View.VISIBLE, progress.progressBar.getVisibility());
        assertEquals("downloading", progress.textView.getText().toString());
        // The bar reads back 100 after 120, because the value is capped at the bar's maximum. The
        // final text is that of the last non-empty update.
        progress.updateProgress(120);
        progress.updateContent("");
        progress.updateContent("matching");
        assertEquals(100, progress.progressBar.getProgress());
        assertEquals("matching", progress.textView.getText().toString());
    }

    /** The UI kit's dialog takes the progress; after a rotation a new one goes on with it. */
    @Test
    public void theUiKitsDialogIsRebuiltWithItsProgressAfterARotation() {
        SdkMgr.getInst().setFeature("hasUiKit", true);
        List<Boolean> useDefault = new ArrayList<>();
        ReflectProgressDialog progress = screenProgress(useDefault);
        // With the UI kit allowed, the callback gets false and the screen's bar stays hidden while
        // the kit's dialog shows.
        assertEquals("[false]", useDefault.toString());
        FullProgressDialog first = (FullProgressDialog) progress.dialog;
        assertTrue(first.isShowing());
        assertEquals(View.GONE, progress.progressBar.getVisibility());
        progress.updateProgress(30);
        progress.updateContent("matching");

        // After recreation the new dialog must carry the last progress (30) and text. picUrl is
        // the bundled asset's name because no background was downloaded.
        assertTrue(progress.recreateForConfigChange());
        FullProgressDialog second = (FullProgressDialog) progress.dialog;
        assertNotSame(first, second);
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        assertEquals(30, second.progress);
        assertEquals("matching", second.data.describe);
        assertEquals("unifix_background_picture.png", second.data.picUrl);
    }

    /** A tip dialog of UniFixBase's host survives the host's rotation and answers on the new one. */
    @Test
    public void aTipDialogIsShownAgainOnTheRecreatedHost() {
        ActivityLifecycleListener.registerActivityLifecycleListener(RuntimeEnvironment.getApplication());
        UniFixBase.getInstance().registerListeners();
        // The host activity is built up to its resumed state before the tip is shown, and aClass
        // marks its class as UniFixBase's host.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        UniFixBase.aClass = Activity.class;
        List<String> answers = new ArrayList<>();
        TipDialogHelper tip = new TipDialogHelper(controller.get(), null,
                (d, w) -> answers.add("ok"), (d, w) -> answers.add("cancel"));
        tip.show("tips", "a new version", "update", "later", null);
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("a new version", shadowOf(first).getMessage().toString());

        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        Activity before = controller.get();
        // A configuration change makes Robolectric destroy and recreate the activity. Idling the
        // main looper runs the posted work that shows the tip again.
        controller.configurationChange(landscape);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, controller.get());
        assertFalse(first.isShowing());
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(second.isShowing());
        // The helper must now point at the new activity, so its answers go to the live host.
        assertSame(controller.get(), tip.getActivity());
        assertEquals("a new version", shadowOf(second).getMessage().toString());

        // Clicking the re-shown dialog reaches the ok listener given at construction, which proves
        // the listeners moved with it.
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ok]", answers.toString());
        // Once the tip has been answered, pruning must leave the registry empty.
        TipDialogRegistry.prune();
        assertTrue(TipDialogRegistry.snapshot().isEmpty());
    }

    /** A host that is closed for good drops its tips; one of another class is never registered. */
    @Test
    public void aHostClosedForGoodDropsItsTips() {
        ActivityLifecycleListener.registerActivityLifecycleListener(RuntimeEnvironment.getApplication());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        UniFixBase.aClass = Activity.class;
        TipDialogHelper tip = new TipDialogHelper(controller.get(), null, null, null);
        tip.show("tips", "restart", "ok", null, null);
        assertEquals(1, TipDialogRegistry.snapshot().size());
        Dialog shown = ShadowDialog.getLatestDialog();
        // Destroying without a configuration change counts as closing for good, so the dialog is
        // dismissed and its entry removed.
        controller.pause().stop().destroy();
        assertFalse(shown.isShowing());
        assertTrue(TipDialogRegistry.snapshot().isEmpty());

        // With aClass set to another class, a tip on a plain Activity is shown but never
        // registered.
        UniFixBase.aClass = UniFixBase.class;
        new TipDialogHelper(Robolectric.buildActivity(Activity.class).setup().get(), null, null, null)
                .show("tips", "other host", "ok", null, null);
        assertTrue(TipDialogRegistry.snapshot().isEmpty());
    }
}
