/*
 * Named constants for the update state codes sent to the game. The class holds no behavior and
 * cannot be instantiated.
 */
package com.netease.ntunisdk.unifix.Share;

/**
 * The update's states as the game hears them: the "code" of the unifix_state_callback event
 * (SdkUniFix) and of UniFixUpdateStateListener.onUniFixUpdateFinish.
 * <ul>
 *   <li>0 UPDATE_STARTED: a custom update was accepted and its query is starting.</li>
 *   <li>1 UPDATE_QUERY_FINISHED: the query answered; the update it names follows.</li>
 *   <li>2 UPDATING_APK: an apk (diff or full) is being downloaded and applied.</li>
 *   <li>3 UPDATING_SO: a .so update is being downloaded and applied.</li>
 *   <li>4 UPDATE_SUCCESS_APK: the new apk is ready (patched, checked, optimized).</li>
 *   <li>5 UPDATE_SUCCESS_SO: the .so update is ready.</li>
 *   <li>6 UPDATE_FINISHED: the session is over (with or without an update); the game goes on.</li>
 *   <li>-1 CUSTOM_UPDATE_ERROR: a custom update could not run; errMsg says why.</li>
 * </ul>
 */
public final class ShareCallbackCode {
    public static final int UPDATE_STARTED = 0;
    public static final int UPDATE_QUERY_FINISHED = 1;
    public static final int UPDATING_APK = 2;
    public static final int UPDATING_SO = 3;
    public static final int UPDATE_SUCCESS_APK = 4;
    public static final int UPDATE_SUCCESS_SO = 5;
    public static final int UPDATE_FINISHED = 6;
    /**
     * The one negative value, so a check for code < 0 singles out the error; 0 to 6 keep the order
     * the list above gives for a session.
     */
    public static final int CUSTOM_UPDATE_ERROR = -1;

    /**
     * Private so the class serves only as a holder of constants.
     */
    private ShareCallbackCode() {
    }
}
