/*
 * Runs an in-app update flow for an Android app. A singleton UniFixBase holds the host Activity,
 * the listeners and the session flags. It starts a background worker (UniFixHandlerThread) and a
 * main-thread UiHandler, then queries an update server whose URL is built from manifest meta-data.
 * The worker posts Messages back to UiHandler, which moves each update through its stages by
 * `what` code: query result (1000/1100), diff MD5 (3002), patch (4002), APK MD5 (5002) and split
 * (6002), with SO download stages chained through SoFixManager and an overlay-install path. All
 * parts share state through ShareFunc props; IS_EXECUTE_QUERY_UPDATE marks a running session and
 * is reset to 0 on most terminal branches next to an UPDATE_FINISHED callback. Dialogs are held in
 * a queue while more than one Activity is counted and are drained when the count drops or after 5
 * seconds; init must run before unifixCustomUpdate, and quit tears the singleton down.
 */
package com.netease.ntunisdk.unifix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dev.storagespeed.Tester;
import com.netease.ntunisdk.ThrowableLogger;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.modules.personalinfolist.HookManager;
import com.netease.ntunisdk.unifix.Share.ShareCallbackCode;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.hdpsv2.cps.ApkChannelTool;
import com.netease.ntunisdk.unifix.impl.NetCallbackController;
import com.netease.ntunisdk.unifix.impl.NetworkCallbackHelper;
import com.netease.ntunisdk.unifix.listener.ActivityLifecycleListener;
import com.netease.ntunisdk.unifix.listener.CheckBoxListener;
import com.netease.ntunisdk.unifix.listener.UFPatchEventListener;
import com.netease.ntunisdk.unifix.listener.UFVersionChangeListener;
import com.netease.ntunisdk.unifix.listener.UniFixUpdateStateListener;
import com.netease.ntunisdk.unifix.model.FallbackConfig;
import com.netease.ntunisdk.unifix.model.FallbackReportData;
import com.netease.ntunisdk.unifix.model.FallbackStrategy;
import com.netease.ntunisdk.unifix.model.PostRequestHelper;
import com.netease.ntunisdk.unifix.model.UpdateSessionCounter;
import com.netease.ntunisdk.unifix.thread.UiThread;
import com.netease.ntunisdk.unifix.util.ApkInstaller;
import com.netease.ntunisdk.unifix.util.ConfirmDialog;
import com.netease.ntunisdk.unifix.util.CrashFallbackExecutor;
import com.netease.ntunisdk.unifix.util.DownloadSizeChecker;
import com.netease.ntunisdk.unifix.util.DownloadUtil;
import com.netease.ntunisdk.unifix.util.EbChecker;
import com.netease.ntunisdk.unifix.util.FallbackInAppDownloadMarker;
import com.netease.ntunisdk.unifix.util.FallbackLauncher;
import com.netease.ntunisdk.unifix.util.FallbackPolicyExecutor;
import com.netease.ntunisdk.unifix.util.FallbackReporter;
import com.netease.ntunisdk.unifix.util.HttpUtils;
import com.netease.ntunisdk.unifix.util.FileUtil;
import com.netease.ntunisdk.unifix.util.ResetFlagController;
import com.netease.ntunisdk.unifix.util.ResourceUtil;
import com.netease.ntunisdk.unifix.util.SoFixManager;
import com.netease.ntunisdk.unifix.util.SoFixUtils;
import com.netease.ntunisdk.unifix.util.StepProgressReporter;
import com.netease.ntunisdk.unifix.util.TimeStatistics;
import com.netease.ntunisdk.unifix.util.TipDialogHelper;
import com.netease.ntunisdk.unifix.util.TipDialogRegistry;
import com.netease.ntunisdk.unifix.util.UniFixLog;
import com.netease.ntunisdk.unifix.util.UniFixUtils;
import com.netease.ntunisdk.unifix.util.UpdateInfoCallback;
import com.netease.ntunisdk.unifix.util.VerifyInfoUtils;
import com.netease.ntunisdk.unifix.view.NotificationUtil;
import com.netease.ntunisdk.aas.AasUtils;
import com.netease.ntunisdk.unifix_hotfix_library.util.FileProcessingUtils;
import com.netease.ntunisdk.unifix_hotfix_library.util.LogUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixInfoUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixSoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UniFixBase {

	/**
	 * Reported as "unifix_level" in the JSON that unifixVersionInfo builds.
	 */
	public static final String UNIFIX_VERSION = "1.6.2";
	/**
	 * Class of the first host Activity handed to setContext. liveHost and the created-listener
	 * compare against it to recognise a recreated host of the same type, and quit clears it so the
	 * listener ignores later Activities.
	 */
	public static Class aClass;
	public static String aClassName;
	public static final String TAG = "UniFixBase";

	/**
	 * Lazily created by getInstance without locking. quit sets it to null, so the next getInstance
	 * call builds a fresh object whose instance fields start from defaults while static fields
	 * such as listenersRegistered keep their values.
	 */
	public static UniFixBase instance;
	/**
	 * Once true, registerListeners returns at once. quit does not reset it, so the two lifecycle
	 * hooks stay registered for the life of the process.
	 */
	public static boolean listenersRegistered;
	/**
	 * Static worker shared by UniFixBase and UiHandler. Several paths recreate it through
	 * UniFixHandlerThread.getInstance when quit has set it to null.
	 */
	public static UniFixHandlerThread mUniFixHandlerThread;
	/**
	 * Filled by checkVersionChange and passed, together with currentVersionCode, to the
	 * UFVersionChangeListener during init.
	 */
	public int baseVersionCode;
	public int currentVersionCode;
	public UniFixUpdateStateListener updateStateListener;
	public UFPatchEventListener eventListener;
	/**
	 * Set from isDownloadApp in unifixCustomUpdate. While true, notifyUpdateState and the
	 * UiHandler callbacks are muted, and onQueryResult stores the query result in pendingMessage
	 * instead of showing any dialog.
	 */
	public boolean silentUpdate;
	/**
	 * A copy of the last silent query result. The next initWorkerThread posts it to the UI handler
	 * instead of querying again, and recycles it only when that post succeeds.
	 */
	public Message pendingMessage;
	public WeakReference<SdkBase> sdkRef;
	public UiHandler mUIHandler = null;

	/** 记录托管 Activity */
	public WeakReference<Activity> activityRef = null;

	/**
	 * Becomes true only at the end of init's first full pass. unifixCustomUpdate refuses to run
	 * before that, and getVersionChangeCode returns -1 after it.
	 */
	public boolean initialized = false;
	/**
	 * True until the first query result passes through dispatchQueryResult. The forced-install
	 * branch of code 0 runs only while it is true, so a later query in the same run lands in the
	 * unknown-status branch instead.
	 */
	public boolean isAppLaunchStatus = true;
	/**
	 * Set by setIsDebug. When it is still false at init, logging is switched off, so setIsDebug
	 * must be called before init to keep logs.
	 */
	public boolean isCallDebug = false;
	/**
	 * Written and read through the synchronized accessors below; unifixCustomUpdate stores the
	 * caller's forWhat here.
	 */
	public volatile String updateStateTag = null;
	/**
	 * Stops onResume from stacking another overlay-install dialog while one is open. Its button
	 * handlers and finishOverlayInstall clear it.
	 */
	public volatile boolean overlayDialogShowing = false;

	/**
	 * 返回一个传入 Activity 的存活版本：
	 * - 若 {@code activity} 仍存活，原样返回；
	 * - 若已死亡且与当前托管 Activity 类型一致，优先返回单例里存活的托管 Activity；
	 * - 若无可用托管 Activity，返回原 {@code activity}。
	 */
	public static Activity liveHost(Activity activity) {
		try {
			// Example: after a rotation the old host is gone but its class equals aClass, so the
			// caller gets the new instance that the created-listener stored in activityRef. A gone
			// Activity of any other class is returned unchanged.
			if (AasUtils.isActivityGone(activity)) {
				Class managed = aClass;
				if (activity != null && managed != null && activity.getClass() == managed) {
					WeakReference<Activity> managedRef = getInstance().activityRef;
					Activity managedAlive = managedRef != null ? managedRef.get() : null;
					if (!AasUtils.isActivityGone(managedAlive)) {
						return managedAlive;
					}
				}
			}
			return activity;
		} catch (Throwable t) {
			ThrowableLogger.logThrowable(t, new StringBuilder("liveHost e: "), TAG);
			return activity;
		}
	}

	/**
	 * Registers the process-wide hooks once. The created hook rebinds the singleton to each new
	 * instance of the host class, and the configuration hook re-shows tip dialogs whose windows
	 * were lost.
	 */
	public final void registerListeners() {
		if (listenersRegistered) {
			return;
		}
		listenersRegistered = true;

		ActivityLifecycleListener.registerCreatedListener((activity, restored) -> {
			try {
				// Only instances of the recorded host class are adopted; Activities of other
				// classes, such as the patch screen, are ignored here.
				if (activity != null && aClass != null && activity.getClass() == aClass) {
					UniFixLog.info(TAG, "host activity created: " + activity.getClass().getSimpleName()
							+ ", recreated=" + restored);
					// Rebinding must come first: TipDialogRegistry then shows pending dialogs on
					// the new host, and UiHandler button callbacks resolve the same new instance
					// through getCurrentHost.
					UniFixBase.getInstance().updateHostActivity(activity);
					// 在新的托管 Activity 上重显未关闭的提示框
					TipDialogRegistry.reshowPendingOn(activity);
				}
			} catch (Throwable t) {
				UniFixErrorLogger.logError("onHostActivityCreated -> t: ", t, TAG);
			}
		});

		ActivityLifecycleListener.registerConfigurationChangedListener(() -> {
			try {
				UniFixLog.info(TAG, "onConfigurationChanged: restore tip dialogs whose window is gone");
				// Runs for any configuration change, without the host class check used above.
				TipDialogRegistry.reshowPendingOnAliveHosts();
			} catch (Throwable t) {
				UniFixErrorLogger.logError("onConfigurationChanged -> t: ", t, TAG);
			}
		});
	}

	/**
	 * Not synchronized. The first caller creates the object, and after quit the next caller
	 * creates a new one.
	 */
	public static UniFixBase getInstance() {
		if (instance == null) {
			instance = new UniFixBase();
		}
		return instance;
	}

	/**
	 * Binds the first host Activity, derives the device id and, on the first successful pass,
	 * starts the worker thread, resets the session props, queues start-up work and, in
	 * default-update mode, the first update query. Later calls repeat the binding and device-id
	 * steps but skip the first-pass block.
	 */
	public void init(Activity context, boolean isDefUpdate, UFPatchEventListener listener,
	                 UFVersionChangeListener
			                 versionChangeListener, UniFixUpdateStateListener
			                 updateStateListener) {

		try {
			UniFixLog.info(TAG, "begin init ... ");
			UniFixLog.warn(TAG, "isDefUpdata = " + isDefUpdate);
			UniFixUtils.resetHardExitRequirement();
			UniFixInfoUtil.writeUnifixApplicationInfo(UniFixUtils.getDir(context), "base_apk_path", "");

			// setContext keeps the Activity from the first call. A different Activity passed to a
			// later init is ignored; only updateHostActivity replaces the host.
			setContext(context);

			registerListeners();

			// Caches config info before anything reads it through VerifyInfoUtils.getConfigInfo,
			// for example unifixVersionInfo and checkVersionChange.
			VerifyInfoUtils.cacheConfigInfo(context);

			this.updateStateListener = updateStateListener;
			// The patch Activity reads this static listener, so both receive the same state
			// callbacks.
			UniFixPatchActivity.updateStateListener = updateStateListener;

			// An Activity that has already been collected ends init here, before the API check and
			// before initialized is set.
			if (activityRef.get() == null) {
				UniFixLog.warn(TAG, "context instance is null");
				return;
			}

			ModulesManager.getInst().init(activityRef.get());

			String deviceId = UniFixUtils.getAndroidId(activityRef.get());
			UniFixLog.info(TAG, "init device id : " + deviceId);
			String packageName = UniFixUtils.getAppPackageName(activityRef.get());
			UniFixLog.info(TAG, "init package name : " + packageName);
			// The id is a hash of the Android id, the package name and a debug suffix.
			// unifixVersionInfo recomputes it with the same formula when the prop is empty, so
			// both paths agree.
			String unifix_device_id = UniFixUtils.getHashHex(deviceId + packageName + UniFixUtils.getDebugSuffix(activityRef.get()));
			ShareFunc.setPropStr("unifix_device_id", unifix_device_id);

			writeDeviceId2Device(context, deviceId);

			UniFixLog.info(TAG, "init unifix_device_id : " + unifix_device_id);

			// hidden log
			Log.i("unifix", "hide unifix_device_id : " + unifix_device_id);

			// Below API 21, init stops after the device id. No worker thread is started and
			// initialized stays false, so unifixCustomUpdate later reports the "must be init"
			// error.
			int sdkInt = Build.VERSION.SDK_INT;
			if (sdkInt < 21) {
				UniFixLog.info(TAG, "sdk version is " + sdkInt + ",too low");
				return;
			}

			if (listener != null) {
				this.eventListener = listener;
			}

			// getVersionChangeCode returns -1 once initialized is true, so a repeated init reports
			// -1 with whatever version codes are left in the fields.
			if (versionChangeListener != null) {
				int vch = getVersionChangeCode(context);
				versionChangeListener.result(vch, baseVersionCode, currentVersionCode);
			}

			// On a repeated init the existing worker receives the new listener.
			if (mUniFixHandlerThread != null) {
				mUniFixHandlerThread.setUpdateStateListener(this.updateStateListener);
			}

			EbChecker.checkEb(context.getApplicationContext());

			// This block runs at most once per UniFixBase instance, provided it completes and sets
			// initialized.
			if (!initialized) {

				boolean firstTimeReportFlag = false;
				if (activityRef.get() != null) {
					// The reset flag decides below whether the worker gets a start-update message;
					// it is cleared right before that message is sent.
					firstTimeReportFlag = ResetFlagController.getResetFlag(activityRef.get());
					UniFixLog.debug(TAG, "init -> firstTimeReportFlag: " + firstTimeReportFlag);
				}

				if (!isCallDebug) {
					UniFixLog.setEnabled(false);
				}

				// Session props start cleared. IS_EXECUTE_QUERY_UPDATE 0 means no session is
				// running, and startUpdateQuery and unifixCustomUpdate check it before starting
				// one.
				ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);

				ShareFunc.setPropInt("IS_DOWNLOAD_STATUS", 0);

				ShareFunc.setPropInt("IS_APP_LAUNCH_STATUS", 0);

				// 1 selects default mode, where init queries at once and custom updates are
				// refused. 0 selects custom mode, where the host app calls unifixCustomUpdate and
				// custom dialog texts are honoured.
				ShareFunc.setPropInt("is_unifix_default_update", isDefUpdate ? 1 : 0);

				// The handler runs on the main looper and registers an Activity-count listener
				// when it is built, so dialog queueing is live from here on.
				mUIHandler = new UiHandler(activityRef.get(), this);
				mUIHandler.listener = updateStateListener;
				// A worker that already exists keeps its previous UI handler here;
				// unifixCustomUpdate and the later stages rebind it before use.
				if (mUniFixHandlerThread == null) {
					mUniFixHandlerThread = UniFixHandlerThread.getInstance();
					mUniFixHandlerThread.setUiHandler(mUIHandler);
					mUniFixHandlerThread.start();
					mUniFixHandlerThread.ensureWorkerHandler();
					mUniFixHandlerThread.setUpdateStateListener(updateStateListener);

					// The start-update message goes only to a newly created worker, and only when
					// the reset flag was set at start.
					if (activityRef.get() != null && firstTimeReportFlag) {
						// reset
						boolean resetFlag = ResetFlagController.setResetFlag(activityRef.get(), false);
						if (!resetFlag) {
							UniFixLog.error(TAG, "init -> reset failed");
						}

						mUniFixHandlerThread.sendStartUpdate(activityRef.get());
					}
				}
				if (activityRef.get() != null) {
					// Post-update and release-resources messages are queued on each first pass,
					// ahead of the first-report message.
					mUniFixHandlerThread.sendPostUpdate(activityRef.get());
					mUniFixHandlerThread.sendReleaseResources(activityRef.get());
				}

				// First time reporting
				mUniFixHandlerThread.sendFirstReport(this);

				// net_type 0 means Wi-Fi and 1 means any other network; dispatchQueryResult and
				// shouldSkipPrompt read it when choosing dialogs.
				boolean isWifi = UniFixUtils.isWifiState(activityRef.get().getApplicationContext());
				UniFixLog.info(TAG, "init: isWifi = " + isWifi);
				ShareFunc.setPropInt("net_type", isWifi ? 0 : 1);

				// In default mode the query starts right after the worker is ready;
				// startUpdateQuery first sets IS_EXECUTE_QUERY_UPDATE to 1.
				if (isDefUpdate) {
					startUpdateQuery();
				}

				if (activityRef.get() != null) {
					NetworkCallbackHelper.getInstance().registerNetworkCallback(activityRef.get().getApplicationContext());
				}

				// Set last, so an exception anywhere above leaves it false and the next init runs
				// the whole block again; the catch below swallows that exception.
				initialized = true;
			} else {
				UniFixLog.info(TAG, "init: already init");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts one update query on the worker, or resends a stashed silent result, and reports
	 * UPDATE_STARTED. On a failure inside this method it sends UPDATE_FINISHED.
	 */
	public void initWorkerThread() {
		UniFixLog.info(TAG, "initWorkerThread...");

		int isDefaultUpdate = ShareFunc.getPropInt("is_unifix_default_update", 1);

		boolean isSuccessfullyQueryUpdate = false;
		boolean preActivated;
		// In default mode NetCallbackController holds a single reservation for the update request.
		// When tryPreActivate returns false, another request already holds it, and this call
		// returns without any callback.
		if (isDefaultUpdate == 1) {
			preActivated = NetCallbackController.tryPreActivate();
			if (!preActivated) {
				UniFixLog.info(TAG, "initWorkerThread ignored: update request already reserved");
				return;
			}
		} else {
			preActivated = false;
		}

		// From here on, each failure path releases the reservation it took and sends
		// UPDATE_FINISHED. On success the reservation is left for onQueryResult to confirm or
		// cancel.
		notifyUpdateState(ShareCallbackCode.UPDATE_STARTED, null);

		// Recreates the worker when quit has cleared it, using the same start sequence as init.
		if (mUniFixHandlerThread == null) {
			mUniFixHandlerThread = UniFixHandlerThread.getInstance();
			mUniFixHandlerThread.setUiHandler(mUIHandler);
			mUniFixHandlerThread.start();
			mUniFixHandlerThread.ensureWorkerHandler();
		}

		// 检测是否包含根Context
		if (activityRef == null || activityRef.get() == null) {
			UniFixLog.error(TAG, "WeakReference is null / activity instance by WeakReference is null");

			if (preActivated) {
				NetCallbackController.cancelPreActivate();
			}

			notifyUpdateState(ShareCallbackCode.UPDATE_FINISHED, null);
			return;
		}

		Context context = activityRef.get();

		// These calls also store the report, config and latest-version URLs in props, where the
		// worker reads them. That is why getUncontrollableUrlPath is called even though its return
		// value is not kept.
		String urlPath = buildPostUrlPath(context);
		String configUrl = buildConfigUrl(context);
		getUncontrollableUrlPath(context);
		String directory = UniFixUtils.getDir(context);

		UniFixLog.info(TAG, "initWorkerThread directory : " + directory);

		File file = new File(directory);

		if (!file.exists()) {
			file.mkdirs();
		}

		// Other parts read the update directory from this prop.
		ShareFunc.setPropStr("directory", directory);

		// 已缓存的查询结果优先直接发送
		if (mUniFixHandlerThread != null) {
			// A result stashed by a silent query is posted to the UI handler, which dispatches it
			// with the current silentUpdate value. If posting fails, it stays for the next
			// attempt.
			if (pendingMessage != null) {

				isSuccessfullyQueryUpdate = mUniFixHandlerThread.sendToUi(pendingMessage);

				if (isSuccessfullyQueryUpdate) {
					pendingMessage.recycle();
					pendingMessage = null;
				}
			} else {
				isSuccessfullyQueryUpdate = mUniFixHandlerThread.queryUpdate(mUniFixHandlerThread, context, urlPath, configUrl, directory);
			}
		}

		UniFixLog.info(TAG, "initWorkerThread isSuccessfullyQueryUpdate : " + isSuccessfullyQueryUpdate);

		// The query was neither started nor resent, so the reservation is released and the caller
		// sees the session end.
		if (!isSuccessfullyQueryUpdate) {
			if (preActivated) {
				NetCallbackController.cancelPreActivate();
			}

			notifyUpdateState(ShareCallbackCode.UPDATE_FINISHED, null);
		}
	}

	public final String getUncontrollableUrlPath(Context context) {

		// Example: with base B, this yields B + "latest_version", stored under
		// get_uncontrollable_url_path.
		String buildUrl = buildBaseUrl(context) + "latest_version";

		ShareFunc.setPropStr("get_uncontrollable_url_path", buildUrl);

		return buildUrl;
	}

	public Context getContext() {
		return activityRef != null ? activityRef.get() : null;
	}

	/**
	 * Returns the live host Activity of the UI handler, or {@code null} when there is none.
	 */
	public Activity liveHostActivity() {
		try {
			UiHandler handler = mUIHandler;
			if (handler == null) return null;
			return handler.getCurrentHost();
		} catch (Throwable t) {
			ThrowableLogger.logThrowable(t, new StringBuilder("liveHostActivity e: "), TAG);
			return null;
		}
	}

	/**
	 * Reads the whole asset as text in the platform default charset. Returns "" for a null
	 * context, a missing asset or any read error.
	 */
	public final String readAsset(Context context, String assetName) {

		if (context == null) return "";

		InputStream is = null;
		try {
			is = context.getAssets().open(assetName);

			// available() is taken as the full size, and a single read fills the buffer.
			int size = is.available();

			byte[] buffer = new byte[size];
			//noinspection ResultOfMethodCallIgnored
			is.read(buffer);

			return new String(buffer);
		} catch (Exception e) {
			UniFixLog.warn(TAG, "" + e.getMessage());

		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					UniFixLog.warn(TAG, "" + e.getMessage());
				}
			}
		}
		return "";
	}

	public final String buildPostUrlPath(Context context) {
		String urlPath = buildBaseUrl(context) + "report";
		ShareFunc.setPropStr("post_url_path", urlPath);
		return urlPath;
	}

	/**
	 * Combines manifest meta-data UNIFIX_PROJECT and UNIFIX_CHANNEL_ID into
	 * "project/<key>/channel/<id>/" under one of two hosts. The host is picked by
	 * EbChecker.ebEnabled, which init sets through checkEb.
	 */
	public final String buildBaseUrl(Context context) {

		String projectKey = UniFixUtils.getAppMetaDataValue(context, "UNIFIX_PROJECT");

		String channelId = UniFixUtils.getAppMetaDataValue(context, "UNIFIX_CHANNEL_ID");

		String baseUrl = EbChecker.ebEnabled ? "https://patch-global.example/api/v1/project/" : "https://patch.example/api/v1/project/";

		String redirectUrl = baseUrl + projectKey + "/channel/" + channelId + "/";

		// With no host Activity ever set, this returns "", so the report, config and
		// latest-version URLs become bare suffixes.
		if (activityRef == null) return "";

		String mUnifixDebugInfoStr = readAsset(activityRef.get(), "unifix_debug_info");

		// Any asset text starting with "http" replaces the host part. Example: asset text H with
		// key P and channel C gives H + "/api/v1/project/P/channel/C/".
		if (mUnifixDebugInfoStr.startsWith("http")) {
			return mUnifixDebugInfoStr + "/api/v1/project/" + projectKey + "/channel/" + channelId + "/";
		}

		return redirectUrl;
	}

	public final String buildConfigUrl(Context context) {
		String urlPath = buildBaseUrl(context) + "uniconfig";
		ShareFunc.setPropStr("get_config_url_path", urlPath);
		return urlPath;
	}

	/**
	 * Handles the return from the unknown-sources permission screen. Granted records status 4 and
	 * starts the install; denied records status 5 and, for forced, overlay or optional
	 * patch-screen updates, shows the install prompt again. Other request codes do nothing.
	 */
	public void unifixOnActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
		UniFixLog.info(TAG, "requestCode | resultCode : " + requestCode + " | " + resultCode);
		int installRequestCode = ApkInstaller.REQUEST_CODE_UNKNOWN_SOURCES;
		if (requestCode == installRequestCode && resultCode == Activity.RESULT_OK) {
			FileUtil.writeOtherInfo(UniFixUtils.getDir(context), "overlay_install_status", 4);
			ApkInstaller.saveVersionAndInstall(context, UniFixUtils.getNewApkDir(context)
					+ File.separator + ShareFunc.getPropStr("new_apk_name", ""));
			notifyUpdateState(ShareCallbackCode.UPDATE_FINISHED, null);
		} else {
			if (requestCode == installRequestCode && resultCode != Activity.RESULT_OK) {
				UniFixLog.info(TAG, "unifixOnActivityResult...");
				FileUtil.writeOtherInfo(UniFixUtils.getDir(context), "overlay_install_status", 5);
				if (ShareFunc.getPropInt("forced_installation", 0) == 1 || ShareFunc.getPropInt("is_overlay_update", 0) == 1) {
					// The two-argument overload skips the overlayDialogShowing guard, so this path
					// always builds a new dialog.
					handlerOverlayInstallApkForce(UniFixUtils.getDir(context), context);
				} else if (context instanceof UniFixPatchActivity && UniFixPatchActivity.unforcedUpdate == 1) {
					handlerOverlayInstallApkForce(UniFixUtils.getDir(context), context);
				} else {
					// In the remaining case the session ends without installing.
					ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
					notifyUpdateState(ShareCallbackCode.UPDATE_FINISHED, null);
				}
			}
		}
	}

	/**
	 * Runs from the host's onResume. A pending browser fallback takes priority; otherwise it acts
	 * only when overlay_install_status is 2, meaning the installer was launched and the user came
	 * back without the app being replaced.
	 */
	public void unifixOnResume(Activity context) {
		try {
			UniFixLog.info(TAG, "unifixOnResume...");
			if (ShareFunc.getPropInt("fallback_browser_pending", 0) == 1) {
				FallbackPolicyExecutor.showBrowserFallbackResumeDialog(context);
				return;
			}
			if (ShareFunc.getPropInt("overlay_install_status", 0) != 2) return;

			boolean forceOverlay = ShareFunc.getPropInt("forced_installation", 0) == 1
					|| ShareFunc.getPropInt("is_overlay_update", 0) == 1;
			boolean optional = ShareFunc.getPropInt("overlay_update_optional", 0) == 1;
			// Example: forced_installation 1 with overlay_update_optional 0 prompts again. With
			// overlay_update_optional 1, control moves on to the patch-screen check below.
			if (forceOverlay && !optional) {
				handlerOverlayInstallApkForce(context);
				return;
			}

			if (context instanceof UniFixPatchActivity && UniFixPatchActivity.unforcedUpdate == 1) {
				handlerOverlayInstallApkForce(context);
			} else {
				// An optional install that was left unfinished just ends the session.
				ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
				notifyUpdateState(ShareCallbackCode.UPDATE_FINISHED, null);
			}

		} catch (Throwable e) {
			if (UniFixLog.enabled) e.printStackTrace();
			UniFixErrorLogger.logError("unifixOnResume ", e, TAG);
		}
	}

	/**
	 * Copies the listener to a local so the null check and the call see the same reference.
	 * Nothing is delivered while silentUpdate is true.
	 */
	public final void notifyUpdateState(int code, String tag) {

		if (!silentUpdate) {
			UniFixUpdateStateListener listener = updateStateListener;
			if (listener != null) {
				listener.onUniFixUpdateFinish(code, tag);
			}
		}
	}

	/**
	 * Marks debug as chosen even when isDebug is false, so init then keeps the logging state set
	 * here instead of forcing it off.
	 */
	public void setIsDebug(boolean isDebug) {
		UniFixLog.setEnabled(isDebug);
		LogUtil.setIsDebug(isDebug);
		isCallDebug = true;
	}

	public void setSdkInst(SdkBase sdkBase) {
		// Held weakly; onQueryResult hands the referent to UpdateInfoCallback after a silent
		// query.
		sdkRef = new WeakReference<>(sdkBase);
	}

	/**
	 * Builds a JSON description with the system level, library version, base and current version
	 * codes and names, device id and optional SO info. Each value is cached in props after its
	 * first lookup; returns null on a JSON error.
	 */
	public String unifixVersionInfo() {
		try {

			Context context = activityRef.get();
			JSONObject jsonObject = new JSONObject();

			String systemVersion = ShareFunc.getPropStr("system_level");
			if (TextUtils.isEmpty(systemVersion)) {
				systemVersion = UniFixUtils.getSystemVersion();
				ShareFunc.setPropStr("system_level", systemVersion);
			}
			jsonObject.put("system_level", systemVersion);
			jsonObject.put("unifix_level", UNIFIX_VERSION);

			int baseVersionCode = ShareFunc.getPropInt("base_version_code", -1);
			if (baseVersionCode == -1) {
				baseVersionCode = UniFixUtils.getAppVersionCode(context);
				ShareFunc.setPropInt("base_version_code", baseVersionCode);
			}
			jsonObject.put("base_version_code", baseVersionCode);

			String baseVersionName = ShareFunc.getPropStr("base_version_name");
			if (TextUtils.isEmpty(baseVersionName)) {
				baseVersionName = UniFixUtils.getAppVersionName(context);
				ShareFunc.setPropStr("base_version_name", baseVersionName);
			}
			jsonObject.put("base_version_name", baseVersionName);

			String configInfoStr = VerifyInfoUtils.getConfigInfo(context);

			// A non-empty config file overrides the cached is_unifix value.
			int isUnifix = ShareFunc.getPropInt("is_unifix", 0);
			if (!TextUtils.isEmpty(configInfoStr)) {
				isUnifix = VerifyInfoUtils.getIntAttribute("is_unifix", configInfoStr, 0);
				ShareFunc.setPropInt("is_unifix", isUnifix);
			}
			jsonObject.put("is_unifix", isUnifix);

			// Example: is_unifix 1, config present, prop version_code 0 and config
			// new_apk_version_code 120 give 120. is_unifix 0 or an empty config always use the
			// installed app's versionCode.
			int versionCode = ShareFunc.getPropInt("version_code", 0);
			if (isUnifix == 0) {
				versionCode = UniFixUtils.getAppVersionCode(context);
			} else {
				if (TextUtils.isEmpty(configInfoStr)) {
					versionCode = UniFixUtils.getAppVersionCode(context);
				} else {
					if (versionCode == 0) {
						versionCode = VerifyInfoUtils.getIntAttribute("new_apk_version_code", configInfoStr, 0);
					}
				}
			}
			ShareFunc.setPropInt("version_code", versionCode);
			jsonObject.put("version_code", versionCode);

			// Same rule as the version code: the cached name is kept unless it is empty and a
			// config exists.
			String versionName = ShareFunc.getPropStr("version_name", "");
			if (isUnifix == 0) {
				versionName = UniFixUtils.getAppVersionName(context);
			} else {
				if (TextUtils.isEmpty(configInfoStr)) {
					versionName = UniFixUtils.getAppVersionName(context);
				} else {
					if ("".equals(versionName)) {
						versionName = VerifyInfoUtils.getStringAttribute("new_apk_version_name", configInfoStr, "");
					}
				}
			}
			ShareFunc.setPropStr("version_name", versionName);
			jsonObject.put("version_name", versionName);

			String unifix_device_id = ShareFunc.getPropStr("unifix_device_id");
			if (TextUtils.isEmpty(unifix_device_id)) {
				unifix_device_id = UniFixUtils.getHashHex(UniFixUtils.getAndroidId(activityRef.get()) + UniFixUtils.getAppPackageName(activityRef.get()) + UniFixUtils.getDebugSuffix(activityRef.get()));
				ShareFunc.setPropStr("unifix_device_id", unifix_device_id);
			}
			jsonObject.put("unifix_device_id", unifix_device_id);

			// SO info is attached only when its version is newer than the version code just
			// chosen.
			JSONObject jsonSoObject = getSoFixInfo(versionCode);

			if (jsonSoObject != null) {
				jsonObject.put("so_fix_info", jsonSoObject);
			}

			UniFixLog.info(TAG, "unifixVersionInfo json = " + jsonObject.toString());

			return jsonObject.toString();
		} catch (JSONException e) {
			UniFixLog.error(TAG, "unifixVersionInfo JSONException : " + e.getMessage());
		}

		return null;
	}

	/**
	 * Returns null unless the SO config has so_fix_flag 1 and a so_version_code above versionCode;
	 * for example, 121 against 120 gives an object and 120 against 120 gives null. full_fix_apk_*
	 * keys are re-exported as base_*, and any missing required key yields null through the
	 * JSONException catch.
	 */
	public JSONObject getSoFixInfo(int versionCode) {

		if (activityRef.get() == null) {
			return null;
		}

		JSONObject fixJsonObject = new JSONObject();

		JSONObject soInfoObject = UniFixSoUtils.getUniFixSoConfigContent(activityRef.get());

		if (soInfoObject != null && soInfoObject.optInt("so_fix_flag") == 1) {
			try {
				int soVersionCode = soInfoObject.getInt("so_version_code");

				if (soVersionCode <= versionCode) {
					return null;
				}

				String soVersionName = soInfoObject.getString("so_version_name");
				int fullApkVersionCode = soInfoObject.getInt("full_fix_apk_version_code");
				String fullApkVersionName = soInfoObject.getString("full_fix_apk_version_name");
				boolean isCompatible = soInfoObject.getBoolean("compatible");
				String engineVersion = soInfoObject.optString("engine_version");

				fixJsonObject.put("so_version_code", soVersionCode);
				fixJsonObject.put("so_version_name", soVersionName);
				fixJsonObject.put("base_version_code", fullApkVersionCode);
				fixJsonObject.put("base_version_name", fullApkVersionName);
				fixJsonObject.put("is_compatible", isCompatible);
				fixJsonObject.put("engine_version", engineVersion);

				// Optional keys are copied only when non-empty.
				String soAdditionDir = soInfoObject.optString("so_addition_dir", "");
				if (!TextUtils.isEmpty(soAdditionDir)) {
					fixJsonObject.put("so_addition_dir", soAdditionDir);
				}

				String soAdditionZipPath = soInfoObject.optString("so_addition_zip_path", "");
				if (!TextUtils.isEmpty(soAdditionZipPath)) {
					fixJsonObject.put("so_addition_zip_path", soAdditionZipPath);
				}

				return fixJsonObject;
			} catch (JSONException e) {
				UniFixLog.error(TAG, "getSoFixInfo Exception: " + e.getMessage());
				return null;
			}
		}

		return null;
	}

	/**
	 * Only String and Integer values are stored; a Long or Boolean is logged and dropped.
	 */
	public void unifixSetProp(String key, Object value) {
		if (value instanceof String) {
			ShareFunc.setPropStr(key, (String) value);
		} else if (value instanceof Integer) {
			ShareFunc.setPropInt(key, (Integer) value);
		} else {
			UniFixLog.warn(TAG, "unifixSetProp : Unsupported type");
		}
	}

	/**
	 * The second argument is both the default and the type selector; for any other type null is
	 * returned.
	 */
	public Object unifixGetProp(String key, Object value) {
		if (value instanceof String) {
			return ShareFunc.getPropStr(key, (String) value);
		} else if (value instanceof Integer) {
			return ShareFunc.getPropInt(key, (Integer) value);
		} else {
			UniFixLog.warn(TAG, "unifixGetProp : Unsupported type");
		}
		return null;
	}

	public String unifixGetProp(String key) {
		return ShareFunc.getPropStr(key);
	}

	/**
	 * Writes "device_id:<id>" to DeviceId.txt in the app's external files directory, skipping the
	 * write when the file already holds exactly that text.
	 */
	public void writeDeviceId2Device(Context context, String deviceId) {
		if (context == null) {
			return;
		}

		String content = "device_id:" + deviceId;
		File externalFilesDir = context.getExternalFilesDir("");

		File device_id = new File(externalFilesDir, "DeviceId.txt");
		if (device_id.exists() && content.equals(FileProcessingUtils.readStringLocked(device_id))) {
			UniFixLog.info(TAG, "writeDeviceId2Device file exists");
			return;
		}

		FileProcessingUtils.writeStringLocked(device_id, content);
	}

	/** The overlay-install dialog's answer on the patch screen (BaseClickListener). */
	public static void finishOverlayInstall(UniFixBase base, String directory, Activity activity, boolean confirmed) {
		// Static so the patch screen's click listener can call it. Confirm records status 2 and
		// installs; decline on an optional update closes the patch screen and ends the session;
		// decline on a forced update exits the app.
		base.overlayDialogShowing = false;
		if (confirmed) {
			FileUtil.writeOtherInfo(directory, "overlay_install_status", 2);
			ShareFunc.setPropInt("overlay_install_status", 2);
			ApkInstaller.saveVersionAndInstall(activity,
					UniFixUtils.getNewApkDir(activity) + File.separator + ShareFunc.getPropStr("new_apk_name", ""));
			base.notifyUpdateState(ShareCallbackCode.UPDATE_FINISHED, null);
			return;
		}
		if (UniFixPatchActivity.unforcedUpdate == 1) {
			activity.finish();
			ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
			base.notifyUpdateState(ShareCallbackCode.UPDATE_FINISHED, null);
			return;
		}
		base.exitApp(activity);
	}

	/**
	 * When called from the patch screen, closes it and the game host; then calls exitProcess for
	 * any context, including null.
	 */
	public void exitApp(Activity context) {

		UniFixLog.info(TAG, "context : " + context);
		try {
			if (context instanceof UniFixPatchActivity) {
				context.finish();

				Activity gameActivity = activityRef != null ? activityRef.get() : null;
				if (gameActivity != null) {
					UniFixLog.info(TAG, "exitApp : " + context);
					gameActivity.finish();
				}
			}
		} catch (Throwable t) {
			ThrowableLogger.logThrowable(t, new StringBuilder("exitApp e: "), TAG);
		}

		UniFixUtils.exitProcess(context);
	}

	/**
	 * Runs only after init, in custom mode (is_unifix_default_update 0) and with no session
	 * running. isDownloadApp bypasses the running check, leaves the flag untouched and makes the
	 * run silent, so the result goes to UpdateInfoCallback. Example: default mode always yields
	 * CUSTOM_UPDATE_ERROR.
	 */
	public void unifixCustomUpdate(String forWhat, boolean isDownloadApp) {
		if (initialized) {
			if ((ShareFunc.getPropInt("IS_EXECUTE_QUERY_UPDATE", 0) != 0 && !isDownloadApp)
					|| ShareFunc.getPropInt("is_unifix_default_update", 1) != 0) {
				UniFixLog.warn(TAG, "In the process of updating");
				notifyUpdateState(ShareCallbackCode.CUSTOM_UPDATE_ERROR, "In the process of UniFix updating;" + forWhat);
			} else {
				if (!isDownloadApp) {
					ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 1);
				}

				// A normal custom update sets silentUpdate back to false, so a stashed result is
				// dispatched with dialogs on the next run.
				silentUpdate = isDownloadApp;

				setUniFixUpdateStateTag(forWhat);

				if (mUniFixHandlerThread != null) {
					// Points an existing worker at the current UI handler before querying.
					mUniFixHandlerThread.setUiHandler(mUIHandler);
				}
				initWorkerThread();
			}
		} else {
			UniFixLog.warn(TAG, "must be init");
			notifyUpdateState(ShareCallbackCode.CUSTOM_UPDATE_ERROR, "UniFix must be init;" + forWhat);
		}
	}

	/**
	 * Returns -1 once initialized; otherwise binds the Activity and compares versions. When the
	 * reset flag is set, an empty directory string is passed, so the record in the update
	 * directory is not read.
	 */
	public int getVersionChangeCode(Activity context) {
		if (initialized) {
			return -1;
		}
		setContext(context);
		return checkVersionChange(ResetFlagController.getResetFlag(context) ? "" : UniFixUtils.getDir(activityRef.get()));
	}

	/**
	 * 比较记录的补丁事件版本与当前版本：0 相同，1 升级，2 降级
	 */
	public final int checkVersionChange(String directory) {
		// Both codes start as the installed versionCode, so no record or no patch event gives 0.
		// Example: event versionCode 100 and current 120 give 1; 120 and 100 give 2; a parse error
		// gives 0.
		String applicationInfo = VerifyInfoUtils.readFileText(directory + File.separator + "unifixApplication.info");
		currentVersionCode = baseVersionCode = UniFixUtils.getAppVersionCode(activityRef.get());
		if (!TextUtils.isEmpty(applicationInfo)) {
			String patchEvent = VerifyInfoUtils.getStringAttribute("unifix_patch_and_hotfix_event", applicationInfo, "");
			if (!TextUtils.isEmpty(patchEvent)) {
				try {
					baseVersionCode = new JSONObject(patchEvent).optInt("versionCode");
					// -1 means no version is cached, so it is derived from the config file.
					currentVersionCode = ShareFunc.getPropInt("version_code", -1);
					if (currentVersionCode == -1) {
						String configInfo = VerifyInfoUtils.getConfigInfo(activityRef.get());
						currentVersionCode = PostRequestHelper.getInstance().getPresentVersionCode(configInfo, activityRef.get());
					}
				} catch (Exception e) {
					UniFixLog.warn(TAG, "" + e.getMessage());
					return 0;
				}
				if (currentVersionCode == baseVersionCode) {
					return 0;
				}
				if (currentVersionCode > baseVersionCode) {
					return 1;
				}
				return 2;
			}
		}
		return 0;
	}

	/**
	 * Only the first non-null Activity is stored and its class recorded. Any later call just logs;
	 * replacing the host goes through updateHostActivity.
	 */
	public final void setContext(Activity activity) {
		if (activity != null && activityRef == null) {
			activityRef = new WeakReference<>(activity);
			aClass = activityRef.get().getClass();
			aClassName = aClass.getName();
			ModulesManager.getInst().init(activity);
			// The storage pre-check runs only with the first host.
			Tester.preCheck(activity);
			return;
		}
		UniFixLog.info(TAG, "setContext: context instance is not null");
	}

	/**
	 * Tears the singleton down. Props and caches are cleared, and the worker is stopped and the
	 * network callback unregistered while the host reference is still usable. Then, in finally,
	 * the static instance is nulled and the UI handler's listener, timer and queue are released.
	 */
	public void quit() {
		try {
			UniFixLog.info(TAG, "quit");
			ShareFunc.reset();
			VerifyInfoUtils.clearCache();
			if (mUniFixHandlerThread != null) {
				UniFixLog.info(TAG, "quit mUniFixHandlerThread is not null");
				mUniFixHandlerThread.quit();
				mUniFixHandlerThread = null;
			}
			// activityRef is cleared only when its Activity is still alive; a collected referent
			// leaves the old reference in this object.
			if (activityRef != null && activityRef.get() != null) {
				UniFixLog.info(TAG, "quit context instance is not null");
				NetworkCallbackHelper.getInstance().unregisterNetworkCallback(activityRef.get().getApplicationContext());
				activityRef = null;
			}
		} catch (Throwable t) {
			UniFixLog.error(TAG, "quit e: " + t.getMessage());
		} finally {
			// The finally block runs even when the steps above throw, so the static singleton and
			// host class are cleared in every case.
			instance = null;
			UiHandler handler = mUIHandler;
			if (handler != null) {
				try {
					// Unregistering the Activity-count listener stops further count-driven queue
					// draining.
					ActivityLifecycleListener.unregisterListener(handler.activityCountListener);
				} catch (Throwable t) {
					ThrowableLogger.logThrowable(t, new StringBuilder("quit unregisterListener e: "), TAG);
				}
				try {
					UiHandler current = mUIHandler;
					// Cancels the pending 5-second drain so no queued dialog runs after quit.
					current.removeCallbacks(current.runnable);
				} catch (Throwable t) {
					ThrowableLogger.logThrowable(t, new StringBuilder("quit removeCallbacks e: "), TAG);
				}
				try {
					mUIHandler.clearPendingDialogs();
				} catch (Throwable t) {
					ThrowableLogger.logThrowable(t, new StringBuilder("quit clearPendingDialogs e: "), TAG);
				}
			}
			mUIHandler = null;
			aClass = null;
			aClassName = null;
			TipDialogRegistry.clearAll();
		}
	}

	/**
	 * Guards against onResume calling twice while the dialog is already up. The flag is set before
	 * the dialog is built and reset by its buttons.
	 */
	public void handlerOverlayInstallApkForce(Activity context) {
		if (overlayDialogShowing) {
			UniFixLog.info(TAG, "unifixOnResume: overlay dialog already showing, skip");
			return;
		}
		overlayDialogShowing = true;
		handlerOverlayInstallApkForce(UniFixUtils.getDir(context), context);
	}

	/**
	 * Records the pending overlay install in the other-info file, then asks the user to install or
	 * exit. On the patch screen a ConfirmDialog routes the answer to finishOverlayInstall;
	 * elsewhere a tip dialog installs or exits directly.
	 */
	public void handlerOverlayInstallApkForce(String directory, Activity activity) {
		UniFixLog.info(TAG, "handlerOverlayInstallApkForce...");
		// Status 1 and the APK name and hashes are written first, so the pending install is
		// recorded even if the dialog never appears.
		FileUtil.writeOtherInfo(directory, "overlay_install_status", 1);
		FileUtil.writeOtherInfo(directory, "new_apk_name", ShareFunc.getPropStr("new_apk_name", ""));
		FileUtil.writeOtherInfo(directory, "new_apk_md5", ShareFunc.getPropStr("new_apk_md5", ""));
		FileUtil.writeOtherInfo(directory, "new_apk_md5_hex", ShareFunc.getPropStr("new_apk_md5_hex", ""));
		FileUtil.writeOtherInfo(directory, "overlay_update_optional", ShareFunc.getPropInt("overlay_update_optional", 0));

		String title = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_tips", 1);

		String positiveButton = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_BUTTON_INSTALL_EXECUTE");
		if (TextUtils.isEmpty(positiveButton)) {
			positiveButton = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_positive_confirm", 1);
		}

		String defMsgInfo = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_info_overlay_install_after_update", 1);
		String msgInfo = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_INFO_OVERLAY_INSTALL_AFTER_UPDATE");
		// Custom message text applies only in custom mode; in default mode the resource text is
		// used even when a custom text is set.
		if (TextUtils.isEmpty(msgInfo) || ShareFunc.getPropInt("is_unifix_default_update", 1) != 0) {
			msgInfo = defMsgInfo;
		}

		String negativeButton = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_BUTTON_INSTALL_FORCE_CANCEL");
		if (TextUtils.isEmpty(negativeButton)) {
			negativeButton = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_cancel_exit", 1);
		}

		if (activity instanceof UniFixPatchActivity) {
			ConfirmDialog.Params params = new ConfirmDialog.Params();
			params.title = title;
			params.message = msgInfo;
			params.positiveText = positiveButton;
			params.negativeText = negativeButton;
			// An optional update on the patch screen turns the negative button into a plain cancel
			// instead of exit.
			if (UniFixPatchActivity.unforcedUpdate == 1) {
				String optionalCancel = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_BUTTON_INSTALL_OPTIONAL_CANCEL");
				if (TextUtils.isEmpty(optionalCancel)) {
					params.negativeText = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_cancel_cancel", 1);
				} else {
					params.negativeText = optionalCancel;
				}
			}
			new ConfirmDialog(activity, params, new BaseClickListener(this, directory, activity)::onClick).show();
			return;
		}

		new TipDialogHelper(activity, null, (dialog, which) -> {
			try {
				overlayDialogShowing = false;
				// The host is looked up at click time because the Activity that showed the dialog
				// may have been destroyed since. With no live host the install is skipped, but the
				// session still ends.
				Activity hostActivity = liveHostActivity();
				if (hostActivity == null) {
					UniFixLog.error(TAG, "overlay install force: no live host, skip installApk");
				} else {
					FileUtil.writeOtherInfo(directory, "overlay_install_status", 2);
					// The prop mirrors the file so unifixOnResume sees status 2 when the user
					// returns from the installer.
					ShareFunc.setPropInt("overlay_install_status", 2);
					ApkInstaller.saveVersionAndInstall(hostActivity,
							UniFixUtils.getNewApkDir(hostActivity) + File.separator + ShareFunc.getPropStr("new_apk_name", ""));
				}
			} catch (Throwable t) {
				UniFixErrorLogger.logError("overlay install force click -> t: ", t, TAG);
			}
			try {
				ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
				notifyUpdateState(ShareCallbackCode.UPDATE_FINISHED, null);
			} catch (Throwable t) {
				UniFixErrorLogger.logError("overlay install force click reset -> t: ", t, TAG);
			}
		}, (dialog, which) -> {
			try {
				overlayDialogShowing = false;
				// liveHostActivity may return null; exitApp then skips finishing any Activity and
				// still calls exitProcess.
				exitApp(liveHostActivity());
			} catch (Throwable t) {
				UniFixErrorLogger.logError("overlay install force cancel -> t: ", t, TAG);
			}
		}).show(title, msgInfo, positiveButton, negativeButton, null);
	}

	/**
	 * 开始在线升级查询
	 */
	public final void startUpdateQuery() {

		//复位查询标志
		if (ShareFunc.getPropInt("IS_EXECUTE_QUERY_UPDATE", 0) == 0) {
			// Starts a query only when none is running. The flag is set to 1 before
			// initWorkerThread, so a second call in between is ignored.
			ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 1);
			initWorkerThread();
		}
	}

	/**
	 * 将包信息写入 unifixOther info 文件并上报
	 */
	public static void postAndWriteOtherInfo(String directory, Context context) {
		// Reports a failed patch attempt. Full-APK mode records status 4 and sends reports 4 and 7
		// with the full APK version; diff mode records status 2 and sends 2 and 7 with the diff's
		// version.
		UniFixLog.info(TAG, "postAndWriteOtherInfo: ");

		try {
			int downloadFullApkFlag = ShareFunc.getPropInt("download_full_apk_flag", 0);
			if (downloadFullApkFlag == 1) {

				int newApkVersionCode = ShareFunc.getPropInt("new_full_apk_version_code", 0);

				UniFixLog.debug(TAG, "postAndWriteOtherInfo: newApkVersionCode: " + newApkVersionCode);

				FileUtil.writeOtherInfo(directory, "record_unifix_status", 4);

				PostRequestHelper.getInstance().sendPostRequest(context, ShareFunc.getPropStr(
						"post_url_path", ""), 4,
						newApkVersionCode);

				PostRequestHelper.getInstance().sendPostRequest(context, ShareFunc.getPropStr(
						"post_url_path", ""), 7,
						newApkVersionCode);
			} else {
				FileUtil.writeOtherInfo(directory, "record_unifix_status", 2);

				PostRequestHelper.getInstance().sendPostRequest(context, ShareFunc.getPropStr(
						"post_url_path", ""), 2,
						ShareFunc.getPropInt("new_apk_version_code", 0));

				PostRequestHelper.getInstance().sendPostRequest(context, ShareFunc.getPropStr(
						"post_url_path", ""), 7,
						ShareFunc.getPropInt("new_apk_version_code", 0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// These writes sit outside the try, so the hashes are persisted even when a report throws.
		FileUtil.writeOtherInfo(directory, "diff_md5", ShareFunc.getPropStr("diff_md5", ""));
		FileUtil.writeOtherInfo(directory, "diff_name", ShareFunc.getPropStr("diff_name", ""));
		FileUtil.writeOtherInfo(directory, "diff_size", ShareFunc.getPropLong("diff_size", 0L));
		FileUtil.writeOtherInfo(directory, "new_apk_md5", ShareFunc.getPropStr("new_apk_md5", ""));
		FileUtil.writeOtherInfo(directory, "old_apk_md5", ShareFunc.getPropStr("old_apk_md5", ""));
		FileUtil.writeOtherInfo(directory, "sign_md5", ShareFunc.getPropStr("sign_md5", ""));
		FileUtil.writeOtherInfo(directory, "sign_sha1", ShareFunc.getPropStr("sign_sha1", ""));
	}

	/**
	 * 点击时的宿主：原 Activity 仍存活则直接使用，否则取当前存活的托管 Activity。
	 */
	public static Activity resolveClickHost(final Activity ctx) {
		// Resolves the Activity to use when a button is pressed: the original when still alive,
		// otherwise the UI handler's current host, which can be null.
		try {
			if (!AasUtils.isActivityGone(ctx)) {
				return ctx;
			}
			UniFixBase base = getInstance();
			if (base == null) return null;
			return base.liveHostActivity();
		} catch (Throwable t) {
			ThrowableLogger.logThrowable(t, new StringBuilder("resolveClickHost e: "), TAG);
			return null;
		}
	}

	/**
	 * Sends report type 3 with version 0 to the report URL, then records patch event 0 in the
	 * application info file; the log shows which thread runs it.
	 */
	public void firstTimeReport() {

		if (activityRef.get() == null) return;

		UniFixLog.info(TAG, "firstTimeReport -> " + Thread.currentThread().getName());

		// send
		Context context = activityRef.get();
		PostRequestHelper.getInstance().doSendPostRequest(context, buildPostUrlPath(context),
				3, 0, true, -1);

		// write info
		FileUtil.writeApplicationInfo(UniFixUtils.getDir(context), "unifix_patch_and_hotfix_event", UniFixUtils.callbackRecordStr(0, true));
	}

	public synchronized void setUniFixUpdateStateTag(String tag) {
		updateStateTag = tag;
	}

	public synchronized String getUniFixUpdateStateTag() {
		return updateStateTag;
	}

	public WeakReference<Activity> getmActivityRef() {
		return activityRef;
	}

	/**
	 * Unlike setContext, this always replaces the host and also retargets the UI handler, so
	 * dialogs and intents use the new instance.
	 */
	public final void updateHostActivity(Activity activity) {
		if (activity == null) return;
		activityRef = new WeakReference<>(activity);
		UiHandler handler = mUIHandler;
		if (handler != null) {
			handler.setHostActivity(activity);
		}
		UniFixLog.info(TAG, "updateHostActivity: ".concat(activity.getClass().getSimpleName()));
	}

	/**
	 * Main-thread handler that receives worker results and runs each update stage, dialog and
	 * install step. It also queues dialogs while extra Activities are on screen, and receives SO
	 * completion through onSoFixFinished.
	 */
	public static class UiHandler extends Handler implements SoFixManager.SoFixFinishListener {

		/**
		 * After this delay, queued dialogs are drained anyway, with the hard-exit requirement set.
		 */
		public static final long DELAY_MILLIS = 5000L;
		public UniFixUpdateStateListener listener;
		/**
		 * which stage
		 * -1 default
		 * 0 after apk update
		 * 1 so fix stage
		 * 2 so fix before overlay install
		 */
		public int stage = -1;

		/**
		 * True while at most one Activity is counted; when false, queueDialogRunnable holds
		 * dialogs back.
		 */
		public boolean isActive = true;
		public LinkedList<Runnable> runnableLinkedList = new LinkedList<>();

		/**
		 * Timer body for the delayed drain; passing true sets the hard-exit requirement before the
		 * queued dialogs run.
		 */
		public final Runnable runnable = new Runnable() {
			@Override
			public void run() {

				try {
					drainPendingDialogs(true);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		};

		/**
		 * Checkbox state of the optional SO dialog; read when that dialog is declined.
		 */
		public boolean isChecked = false;
		/**
		 * Separate from UniFixBase.activityRef and kept in step with it through setHostActivity.
		 */
		public WeakReference<Activity> activityRef;
		/**
		 * The application context outlives the host Activity, so button callbacks use it for
		 * reports, restart and exit.
		 */
		public final Context appContext;
		public WeakReference<UniFixBase> baseRef;
		public ActivityLifecycleListener.IActivityCountListener activityCountListener;

		public UiHandler(Activity context, UniFixBase uniFixBase) {
			// Bound to the main looper, so each message from the worker and each stage below runs
			// on the UI thread.
			super(Looper.getMainLooper());
			this.activityRef = new WeakReference<>(context);
			this.appContext = UniFixUtils.appContext(context);
			this.baseRef = new WeakReference<>(uniFixBase);

			ActivityLifecycleListener.registerListener(activityCountListener = new ActivityLifecycleListener.IActivityCountListener() {
				@Override
				public void onCountChanged(int count) {
					try {

						UniFixLog.debug(TAG, "onCountChanged count: " + count
								+ "  , runnableLinkedList size: " + runnableLinkedList.size());

						// Example: a second Activity raises the count to 2, and dialogs start
						// queueing. When the count falls back to 1, the queue runs at once without
						// the hard-exit requirement.
						isActive = count <= 1;

						// 回到单 Activity 状态时执行排队的弹窗
						if (isActive && runnableLinkedList.size() > 0) {
							drainPendingDialogs(false);
						}

					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
		}

		/**
		 * Delivers the callback unless the base is alive and in silent mode; a collected base does
		 * not mute it.
		 */
		private void uniFixUpdateStateCallback(int code, String tag) {
			try {
				if (baseRef == null || baseRef.get() == null || !baseRef.get().silentUpdate) {
					UniFixUpdateStateListener stateListener = listener;
					if (stateListener != null) {
						stateListener.onUniFixUpdateFinish(code, tag);
					}
				}
			} catch (Throwable t) {
				UniFixErrorLogger.logError("uniFixUpdateStateCallback -> t: ", t, TAG);
			}
		}

		/**
		 * Static accessors that give other classes in the package access to handler internals.
		 */
		public static WeakReference<Activity> getActivityRef(UiHandler handler) {
			return handler.activityRef;
		}

		public static void notifyUpdateStateOf(UiHandler handler, int code, String tag) {
			handler.uniFixUpdateStateCallback(code, tag);
		}

		public static void handleDex2OatResultOf(UiHandler handler, String directory) {
			handler.handlerDex2OatSucOrFail(directory);
		}

		/** The invalid-config dialog's answer: restart when it can and was chosen, else exit. */
		public static void onInvalidConfigClick(UiHandler handler, boolean canRestart, boolean confirmed) {
			restartOrExitApp(handler, canRestart, confirmed);
		}

		/** The restart dialog's answer: restart when it can and was chosen, else exit. */
		public static void restartOrExitApp(UiHandler handler, boolean canRestart, boolean confirmed) {
			// Example: canRestart false with confirmed true exits, because restarting needs both.
			if (canRestart && confirmed) {
				UniFixUtils.restartApplication(handler.appContext);
				return;
			}
			UniFixUtils.exitProcess(handler.appContext);
		}

		/**
		 * Handles message 3002. A matching diff MD5 records status 0, reports 0 and asks the
		 * worker to apply the diff; a mismatch records code 101, reports 4 and 7, deletes the diff
		 * and ends the session.
		 */
		public final void onMatchDiffFinish(Message msg) {
			UniFixLog.info(TAG, "matchDiffFinish...");
			// A collected host is only logged; the steps below continue with a null context.
			if (activityRef.get() == null) {
				UniFixLog.error(TAG, "matchDiffFinish: context instance is null");
			}
			boolean isEqualsDiffMd5 = msg.getData().getBoolean("isEqualsDiffMd5");
			// 校验MD5成功
			String dir = UniFixUtils.getDir(activityRef.get());
			if (isEqualsDiffMd5) {
				// 写入状态码到unifixOther.info文件
				FileUtil.writeOtherInfo(dir, "record_unifix_status", 0);

				PostRequestHelper.getInstance().sendPostRequest(activityRef.get(),
						ShareFunc.getPropStr("post_url_path", ""), 0,
						ShareFunc.getPropInt("new_apk_version_code", 0));

				// The worker is recreated if quit cleared it, and is re-bound to the current UI
				// handler and started before work is posted, as init does.
				if (mUniFixHandlerThread == null) {
					mUniFixHandlerThread = UniFixHandlerThread.getInstance();
				}
				mUniFixHandlerThread.setUiHandler(baseRef.get().mUIHandler);
				mUniFixHandlerThread.start();
				mUniFixHandlerThread.ensureWorkerHandler();

				mUniFixHandlerThread.patchApk(activityRef.get(), dir + File.separator + ShareFunc.getPropStr("diff_name"));
				return;
			}

			ShareFunc.setPropInt("diff_download_code", 101);
			TimeStatistics.diffDownloadCode = 101;

			FileUtil.writeOtherInfo(UniFixUtils.getDir(activityRef.get()), "record_unifix_status", 4);

			PostRequestHelper.getInstance().sendPostRequest(activityRef.get(), ShareFunc.getPropStr(
					"post_url_path", ""), 4,
					ShareFunc.getPropInt("new_apk_version_code", 0));

			PostRequestHelper.getInstance().sendPostRequest(activityRef.get(), ShareFunc.getPropStr(
					"post_url_path", ""), 7,
					ShareFunc.getPropInt("new_apk_version_code", 0));

			File diffApkFile = new File(UniFixUtils.getDir(activityRef.get()), ShareFunc.getPropStr("diff_name", ""));
			if (FileUtil.deleteFileSafely(diffApkFile)) {
				UniFixLog.info(TAG, "matchDiffFinish: delete diff file success");
			} else {
				UniFixLog.error(TAG, "matchDiffFinish: delete diff file fail, execute deleteOnExit");
			}

			// 复位升级标记位
			ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
			uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
			TimeStatistics.endFullUpdate(activityRef.get(), false);
		}

		/**
		 * Persists the checkbox choice together with the hashes it refers to. For the unforced
		 * key, showDialogUnforced later honours it only when diff_md5 and new_apk_md5 still match;
		 * unknown keys only log.
		 */
		public final void setNotNextTime(String key, Context context) {
			UniFixLog.info(TAG, "notNextTime...");

			String directory = UniFixUtils.getDir(context);

			if (key.equals("is_not_next_time_uncontrollable_ver")) {

				FileUtil.writeOtherInfo(directory, key, ShareFunc.getPropInt(key, 0));

				FileUtil.writeOtherInfo(directory, "apk_md5", ShareFunc.getPropStr("apk_md5", ""));
				return;
			}
			if (key.equals("is_not_next_time_unforced")) {

				FileUtil.writeOtherInfo(directory, key, ShareFunc.getPropInt(key, 0));

				FileUtil.writeOtherInfo(directory, "diff_md5", ShareFunc.getPropStr("diff_md5", ""));
				FileUtil.writeOtherInfo(directory, "new_apk_md5", ShareFunc.getPropStr("new_apk_md5", ""));
				return;
			}
			UniFixLog.warn(TAG, "type falseness");
		}

		/**
		 * Shows a notification only when notification_prompt is 1 and online_status is non-zero.
		 * On the post-split call with both SO flags set, it defers by setting need_notify_full,
		 * which onSoFixFinished reads when the SO step fails.
		 */
		public final void showPromptNotification(boolean isReboot) {
			if (ShareFunc.getPropInt("notification_prompt", 0) == 1 && ShareFunc.getPropInt("online_status", 0) != 0) {

				int isSoNotifyFlag = ShareFunc.getPropInt("so_notification_prompt", 0);
				int isSoFixFlag = ShareFunc.getPropInt("is_so_fix_flag", 0);

				if (isReboot && isSoFixFlag == 1 && isSoNotifyFlag == 1) {
					ShareFunc.setPropInt("need_notify_full", 1);
					return;
				}

				String title = ShareFunc.getPropStr("prompt_title", "");
				String content = ShareFunc.getPropStr("prompt_content", "");
				String channelId = ShareFunc.getPropStr("channel_id", "");
				// API 26 and above need a notification channel; the id doubles as the channel
				// name, with importance 3.
				if (Build.VERSION.SDK_INT >= 26) {
					// Android 8.0 及以上需要设置 channel
					NotificationUtil.createChannel(activityRef.get(), channelId, channelId, 3);
				}

				int smallIcon = ResourceUtil.getResIdentifier(activityRef.get(), "ic_dialog_info", "drawable");
				NotificationUtil.showNotification(activityRef.get(), channelId, title, content, smallIcon,
						System.currentTimeMillis());
			}
		}

		public final void uniFixHandleStatus(String directory) {
			uniFixHandlerAndMatchStatus(directory, false);
		}

		/**
		 * Ends a failed patch or match. It counts a merge failure in diff mode, which feeds the
		 * fallback thresholds, optionally deletes the built APK, marks IS_RETRY_PATCH 1, reports
		 * and ends the session.
		 */
		public final void uniFixHandlerAndMatchStatus(String directory, boolean isNew) {

			UniFixLog.info(TAG, "patchAndMatchFail... ");

			boolean downloadDiff = ShareFunc.getPropInt("download_full_apk_flag", 0) == 0;
			UniFixLog.info(TAG, "patchAndMatchFail downloadDiff : " + downloadDiff);

			if (downloadDiff) {
				UpdateSessionCounter.getInstance().incrementMergeFail();
			}

			// delete apk
			if (isNew) {
				try {
					String newApkName = ShareFunc.getPropStr("new_apk_name", "");
					String newApkPath = UniFixUtils.getNewApkDir(activityRef.get()) + File.separator + newApkName;
					UniFixLog.info(TAG, "patchAndMatchFail filePath : " + newApkPath);
					File newApk = new File(newApkPath);
					if (newApk.exists()) {
						UniFixLog.info(TAG, "patchAndMatchFail deleted : " + newApk.delete());
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			FileUtil.writeOtherInfo(directory, "IS_RETRY_PATCH", 1);

			postAndWriteOtherInfo(directory, activityRef.get());

			ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);

			uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
		}

		/**
		 * Handles message 4002. A successful patch with a known expected MD5 goes to MD5 matching
		 * on the worker, which answers with 5002; anything else ends as a failure with the new APK
		 * deleted.
		 */
		public final void onPatchApkFinish(Message msg) {
			UniFixLog.info(TAG, "patchApkFinish...");

			if (activityRef.get() == null) {
				UniFixLog.error(TAG, "patchApkFinish: context instance is null");
			}

			boolean isPatchSuccess = msg.getData().getBoolean("isPatchSuccess");
			UniFixLog.info(TAG, "patchApkFinish isPatchSuccess = " + isPatchSuccess);

			String directory = UniFixUtils.getDir(activityRef.get());
			// 差分合并
			if (isPatchSuccess && !TextUtils.isEmpty(ShareFunc.getPropStr("new_apk_md5"))) {
				if (mUniFixHandlerThread == null) {
					mUniFixHandlerThread = UniFixHandlerThread.getInstance();
				}

				mUniFixHandlerThread.setUiHandler(baseRef.get().mUIHandler);
				mUniFixHandlerThread.start();
				mUniFixHandlerThread.ensureWorkerHandler();

				String newApkPath = UniFixUtils.getNewApkDir(activityRef.get()) + File.separator +
						ShareFunc.getPropStr("new_apk_name", "");

				mUniFixHandlerThread.matchApk(ShareFunc.getPropStr("new_apk_md5"), newApkPath);
				return;
			}

			uniFixHandlerAndMatchStatus(directory, true);
		}

		/**
		 * Switches the session to a full-APK download when a fallback resume is due. Returns true
		 * if already prepared; otherwise it needs the stored config, a reached trigger and
		 * new_apk_address. It then copies the new APK version into the full-APK props and records
		 * the scene with action 2.
		 */
		public final boolean prepareFallbackInAppDownloadResume(Context context) {
			if (context == null) return false;
			try {
				if (ShareFunc.getPropInt("fallback_inapp_download_resume", 0) == 1) {
					return true;
				}

				String configInfoStr = ShareFunc.getPropStr("config_info_str", "");
				if (TextUtils.isEmpty(configInfoStr)) {
					UniFixLog.info(TAG, "prepareFallbackInAppDownloadResumeIfNeeded: configInfoStr is empty");
					return false;
				}

				if (!shouldFallbackInAppDownloadResume(context, configInfoStr)) {
					UniFixLog.info(TAG, "prepareFallbackInAppDownloadResumeIfNeeded: fallback resume not reached");
					return false;
				}

				String newApkAddress = VerifyInfoUtils.getStringAttribute("new_apk_address", configInfoStr, "");
				if (TextUtils.isEmpty(newApkAddress)) {
					UniFixLog.info(TAG, "prepareFallbackInAppDownloadResumeIfNeeded: newApkAddress is empty");
					return false;
				}

				ShareFunc.setPropStr("new_apk_address", newApkAddress);
				ShareFunc.setPropInt("new_full_apk_version_code", ShareFunc.getPropInt("new_apk_version_code", 0));
				ShareFunc.setPropStr("new_full_apk_version_name", ShareFunc.getPropStr("new_apk_version_name", ""));
				int scene = getFallbackScene(context);
				ShareFunc.setPropInt("fallback_inapp_download_resume", 1);
				ShareFunc.setPropInt("fallback_inapp_download_resume_scene", scene);
				ShareFunc.setPropInt("fallback_inapp_download_resume_action", 2);
				UniFixLog.info(TAG, "prepareFallbackInAppDownloadResumeIfNeeded: url=" + newApkAddress);
				return true;
			} catch (Throwable t) {
				UniFixErrorLogger.logError("prepareFallbackInAppDownloadResumeIfNeeded -> t: ", t, TAG);
				return false;
			}
		}

		/**
		 * Handles query messages 1000 and 1100. It settles the default-mode reservation and
		 * announces UPDATE_QUERY_FINISHED, then either stashes the result for a silent run or
		 * dispatches it.
		 */
		public final void onQueryResult(Message msg) {
			int queryReturnCode = msg.arg1;
			UniFixLog.info(TAG, "handleMessage: query return code = " + queryReturnCode);

			if (ShareFunc.getPropInt("is_unifix_default_update", 1) == 1) {
				// Code 16 cancels the reservation; every other code confirms it.
				if (queryReturnCode != 16) {
					NetCallbackController.confirmActivate();
				} else {
					NetCallbackController.cancelPreActivate();
				}
			}

			UniFixBase uniFixBase = baseRef.get();
			if (uniFixBase == null) {
				UniFixLog.error(TAG, "queryUpdateFinish-> uniFixBase is null ");
				ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
				uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, "uniFixBase is null");
				return;
			}

			uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_QUERY_FINISHED, null);

			if (uniFixBase.silentUpdate) {
				UniFixLog.debug(TAG, "just get update info");

				// The copy is needed because the Looper recycles msg once handleMessage returns.
				Message cloneMsg = Message.obtain();
				uniFixBase.pendingMessage = cloneMsg;
				cloneMsg.copyFrom(msg);

				UpdateInfoCallback.sendUpdateInfo(activityRef.get(), uniFixBase.sdkRef.get(), queryReturnCode);
				return;
			}

			dispatchQueryResult(msg);
		}

		/**
		 * Reports scene 3 with action 2 only when the version came from a crash rollback.
		 */
		public final void reportCrashRollbackExecuted(Context context) {
			try {
				if (context != null
						&& ShareFunc.getPropInt("uncontrollable_ver_from_crash_rollback", 0) == 1) {
					FallbackReporter.reportExecuted(context, 3, 2);
				}
			} catch (Throwable t) {
				UniFixErrorLogger.logError("reportCrashRollbackInAppDownloadExecutedIfNeeded -> t: ", t, TAG);
			}
		}

		/**
		 * Reports the scene and action stored by prepareFallbackInAppDownloadResume, only while a
		 * resume is active.
		 */
		public final void reportFallbackResumeExecuted(Context context) {
			try {
				if (context != null
						&& ShareFunc.getPropInt("fallback_inapp_download_resume", 0) == 1) {
					FallbackReporter.reportExecuted(context,
							ShareFunc.getPropInt("fallback_inapp_download_resume_scene", 0),
							ShareFunc.getPropInt("fallback_inapp_download_resume_action", 0));
				}
			} catch (Throwable t) {
				UniFixErrorLogger.logError("reportFallbackResumeExecutedIfNeeded -> t: ", t, TAG);
			}
		}

		/**
		 * A stored marker scene of 1 or 2 wins; otherwise merge failures are checked before
		 * download failures. Example: merge count 3 with threshold 3 gives 2 even when downloads
		 * also reached theirs; no strategy gives 1.
		 */
		public final int getFallbackScene(Context context) {
			int scene = FallbackInAppDownloadMarker.getScene(context);
			if (scene == 1 || scene == 2) {
				return scene;
			}

			FallbackConfig fallbackConfig = FallbackConfig.getInstance();
			if (fallbackConfig.hasFallbackStrategy()) {
				FallbackStrategy strategy = fallbackConfig.getFallbackStrategy();
				UpdateSessionCounter counter = UpdateSessionCounter.getInstance();
				if (counter.getMergeFailCount() >= strategy.getMergeFailedThreshold()) {
					return 2;
				}
				if (counter.getDownloadFailCount() >= strategy.getDownloadFailedThreshold()) {
					return 1;
				}
			}

			return 1;
		}

		/**
		 * Catches each dialog's failure so a drain loop goes on to the next queued runnable.
		 */
		public final void runDialogRunnable(Runnable runnable) {
			try {
				runnable.run();
			} catch (Throwable t) {
				ThrowableLogger.logThrowable(t, new StringBuilder("runDialogRunnable e: "), TAG);
			}
		}

		public void setListener(UniFixUpdateStateListener listener) {
			this.listener = listener;
		}

		/**
		 * Example: 2 download failures with threshold 2 return true even when merges are below
		 * their threshold. Without a strategy, only the marker can return true.
		 */
		public final boolean shouldFallbackInAppDownloadResume(Context context, String configInfoStr) {

			if (FallbackInAppDownloadMarker.checkDownloadingMarker(context, configInfoStr, false)) {
				UniFixLog.info(TAG, "shouldFallbackInAppDownloadResume: marker matched");
				return true;
			}

			FallbackConfig fallbackConfig = FallbackConfig.getInstance();

			if (!fallbackConfig.hasFallbackStrategy()) {
				return false;
			}

			FallbackStrategy strategy = fallbackConfig.getFallbackStrategy();
			UpdateSessionCounter counter = UpdateSessionCounter.getInstance();

			boolean downloadReached = counter.getDownloadFailCount() >= strategy.getDownloadFailedThreshold();
			boolean mergeReached = counter.getMergeFailCount() >= strategy.getMergeFailedThreshold();

			if (!downloadReached && !mergeReached) {
				return false;
			}

			UniFixLog.info(TAG, "shouldFallbackInAppDownloadResume: counter reached, "
					+ "downloadFailCount=" + counter.getDownloadFailCount()
					+ ", downloadThreshold=" + strategy.getDownloadFailedThreshold()
					+ ", mergeFailCount=" + counter.getMergeFailCount()
					+ ", mergeThreshold=" + strategy.getMergeFailedThreshold());

			return true;
		}

		/**
		 * Forced update dialog. Confirm reports the fallback resume and opens the patch screen in
		 * forced mode; decline launches the fallback, passing report data only while a resume is
		 * active.
		 */
		public final void showDialogForced(final Context context, String configMsgInfo, final int isSoFixFlag) {
			try {
				String defMsgTitle = ResourceUtil.getStringSafe(context, "unifix_alert_dialog_tips", 1);

				String positiveBtnStr = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_BUTTON_FORCE_UPDATE_EXECUTE");
				if (TextUtils.isEmpty(positiveBtnStr)) {
					positiveBtnStr = ResourceUtil.getStringSafe(context, "unifix_alert_dialog_positive_confirm", 1);
				}

				String negativeBtnStr = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_BUTTON_FORCE_UPDATE_CANCEL");
				if (TextUtils.isEmpty(negativeBtnStr)) {
					negativeBtnStr = ResourceUtil.getStringSafe(context, "unifix_alert_dialog_cancel_exit", 1);
				}

				new TipDialogHelper(context, null, (dialog, which) -> {
					try {
						reportFallbackResumeExecuted(appContext);
						startUpdateActivity(0);
					} catch (Throwable t) {
						UniFixErrorLogger.logError("showDialogForced click -> t: ", t, TAG);
					}
				}, (dialog, which) -> {
					try {
						if (ShareFunc.getPropInt("fallback_inapp_download_resume", 0) == 1) {
							FallbackLauncher.launch(appContext, true, isSoFixFlag == 1,
									new FallbackReportData(
											ShareFunc.getPropInt("fallback_inapp_download_resume_scene", 0),
											1,
											ShareFunc.getPropInt("fallback_inapp_download_resume_action", 0)));
						} else {
							FallbackLauncher.launch(appContext, true, isSoFixFlag == 1, null);
						}
					} catch (Throwable t) {
						UniFixErrorLogger.logError("showDialogForced exit -> t: ", t, TAG);
					}
				}).show(defMsgTitle, configMsgInfo, positiveBtnStr, negativeBtnStr, null);
			} catch (Throwable t) {
				UniFixErrorLogger.logError("showDialogForced -> t: ", t, TAG);
			}
		}

		/**
		 * Optional update dialog. When promptUpdates is set and the user earlier ticked the box
		 * for this same diff and APK hash pair, the dialog is skipped; the session ends and report
		 * 9 is sent with reason 4.
		 */
		public final void showDialogUnforced(final Context context,
		                                     String configMsgInfo,
		                                     final int downloadBehavior,
		                                     boolean promptUpdates,
		                                     final int isSoFixFlag) {

			UniFixLog.info(TAG, "showDialogUnforced...");

			if (promptUpdates) {
				String unifixOtherInfo = VerifyInfoUtils.readFileText(UniFixUtils.getDir(context) + File.separator + "unifixOther.info");
				String diffMd5 = ShareFunc.getPropStr("diff_md5", "");
				String newApkMd5 = ShareFunc.getPropStr("new_apk_md5", "");

				// The remembered choice applies only while shouldSkipPrompt is false. With Wi-Fi,
				// unforced_wifi 0, prompt_after 0 and notification_prompt 0 it returns true, and
				// the dialog shows anyway.
				if (!UniFixUtils.isNullOrNil(new String[]{diffMd5, newApkMd5})
						&& VerifyInfoUtils.getIntAttribute("is_not_next_time_unforced", unifixOtherInfo, 0) == 1
						&& diffMd5.equals(VerifyInfoUtils.getStringAttribute("diff_md5", unifixOtherInfo, ""))
						&& newApkMd5.equals(VerifyInfoUtils.getStringAttribute("new_apk_md5", unifixOtherInfo, ""))
						&& !shouldSkipPrompt()) {
					UniFixLog.info(TAG, "The current version is not prompted");

					ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);

					uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);

					int newApkVCode = ShareFunc.getPropInt("new_apk_version_code",
							ShareFunc.getPropInt("new_full_apk_version_code", 0));

					PostRequestHelper.getInstance().sendPostRequest(context,
							ShareFunc.getPropStr("post_url_path", ""), 9,
							newApkVCode, 4);
					return;
				}
			}

			String msgTitle = ResourceUtil.getStringSafe(context, "unifix_alert_dialog_tips", 1);

			String positiveBtnStr;
			// downloadBehavior 0 means updating now on the patch screen; any other value means
			// downloading in the background, which changes the confirm text.
			if (downloadBehavior == 0) {
				positiveBtnStr = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_BUTTON_OPTIONAL_UPDATE_EXECUTE_NOW");
				if (TextUtils.isEmpty(positiveBtnStr)) {
					positiveBtnStr = ResourceUtil.getStringSafe(context, "unifix_alert_dialog_positive_bg_download_instantly", 1);
				}
			} else {
				positiveBtnStr = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_BUTTON_OPTIONAL_UPDATE_BACKGROUND_DOWNLOAD");
				if (TextUtils.isEmpty(positiveBtnStr)) {
					positiveBtnStr = ResourceUtil.getStringSafe(context, "unifix_alert_dialog_positive_bg_download", 1);
				}
			}

			String negativeBtnStr = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_BUTTON_OPTIONAL_UPDATE_CANCEL");
			if (TextUtils.isEmpty(negativeBtnStr)) {
				negativeBtnStr = ResourceUtil.getStringSafe(context, "unifix_alert_dialog_cancel_no_update", 1);
			}

			String checkBoxInfo = null;
			if (promptUpdates) {
				checkBoxInfo = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_CHECK_BOX_TEXT");
				if (TextUtils.isEmpty(checkBoxInfo)) {
					checkBoxInfo = ResourceUtil.getStringSafe(activityRef.get(), "unifix_alert_dialog_not_next_time", 1);
				}
			}

			CheckBoxListener checkBoxListener = null;
			if (promptUpdates) {
				// Ticking only sets the prop; setNotNextTime, called by either button, writes it
				// to the file.
				checkBoxListener = (isCheckedOn) -> {
					try {
						ShareFunc.setPropInt("is_not_next_time_unforced", isCheckedOn ? 1 : 0);
					} catch (Throwable t) {
						UniFixErrorLogger.logError("showDialogUnforced check -> t: ", t, TAG);
					}
				};
			}

			new TipDialogHelper(context, checkBoxListener, (dialog, which) -> {
				try {
					// 勾选标记处理
					setNotNextTime("is_not_next_time_unforced", appContext);
					reportFallbackResumeExecuted(appContext);
					if (ShareFunc.getPropInt("fallback_inapp_download_resume", 0) == 1) {
						// A confirmed resume also marks the download as running so a later launch
						// can detect it.
						FallbackInAppDownloadMarker.markDownloading(appContext,
								ShareFunc.getPropInt("fallback_inapp_download_resume_scene", 1));
					}
					// 可选更新的立即更新
					if (downloadBehavior == 0) {
						startUpdateActivity(1);
						return;
					}
					// 下载差分包
					new DownloadUtil(appContext).downloadDiff(listener);
				} catch (Throwable t) {
					UniFixErrorLogger.logError("showDialogUnforced click -> t: ", t, TAG);
				}
			}, (dialog, which) -> {
				try {
					// 勾选标记处理
					setNotNextTime("is_not_next_time_unforced", appContext);
					ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
					uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
					int newApkVCode = ShareFunc.getPropInt("new_apk_version_code",
							ShareFunc.getPropInt("new_full_apk_version_code", 0));
					// Declining reports 9 with reason 2, cancels an active fallback resume and,
					// for SO updates, reports SO status 8 with reason 2.
					PostRequestHelper.getInstance().sendPostRequest(appContext,
							ShareFunc.getPropStr("post_url_path", ""), 9,
							newApkVCode, 2);
					if (ShareFunc.getPropInt("fallback_inapp_download_resume", 0) == 1) {
						FallbackReporter.reportAndCancel(appContext,
								ShareFunc.getPropInt("fallback_inapp_download_resume_scene", 0),
								ShareFunc.getPropInt("fallback_inapp_download_resume_action", 0));
					}
					if (isSoFixFlag == 1) {
						SoFixUtils.reportSoStatusAsync(appContext, 8,
								ShareFunc.getPropInt("current_so_version", 0),
								ShareFunc.getPropInt("new_so_version_code", 0),
								-1,
								-1,
								2);
					}
				} catch (Throwable t) {
					UniFixErrorLogger.logError("showDialogUnforced -> t: ", t, TAG);
				}
			}).show(msgTitle, configMsgInfo, positiveBtnStr, negativeBtnStr, checkBoxInfo);
		}

		/**
		 * Shown to lite packages for an unsupported code. It has one exit button when the app
		 * cannot restart itself, otherwise restart and exit buttons. A gone Activity only clears
		 * the running flag.
		 */
		public final void showInvalidConfigDialog(final Activity activity) {
			try {
				if (AasUtils.isActivityGone(activity)) {
					UniFixLog.error(TAG, "showInvalidConfigDialog: activity unavailable, skip");
					ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
					return;
				}
				activity.runOnUiThread(() -> {
					try {
						String title = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_tips", 1);
						String message = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_info_invalid_config", 1);
						String exitText = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_cancel_exit", 1);
						String restartText = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_positive_restart", 1);
						boolean canRestartApplication = UniFixUtils.canRestartApplication(appContext);
						ConfirmDialog.Params params = new ConfirmDialog.Params();
						params.title = title;
						params.message = message;
						// When restart is impossible, the positive button reads exit; since
						// canRestartApplication is false, confirming exits.
						params.positiveText = !canRestartApplication ? exitText : restartText;
						params.negativeText = !canRestartApplication ? null : exitText;
						new ConfirmDialog(activity, params, confirmed -> {
							try {
								if (canRestartApplication && confirmed) {
									UniFixUtils.restartApplication(appContext);
									return;
								}
								UniFixUtils.exitProcess(appContext);
							} catch (Throwable t) {
								ThrowableLogger.logThrowable(t, new StringBuilder("showInvalidConfigDialog click e: "), TAG);
							}
						}).show();
					} catch (Throwable t) {
						UniFixLog.error(TAG, "showInvalidConfigDialog: error=" + t.getMessage());
						ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
					}
				});
			} catch (Throwable t) {
				UniFixLog.error(TAG, "showInvalidConfigDialog -> " + t);
				ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
			}
		}

		/**
		 * Same layout and click rule as showInvalidConfigDialog, with the restart-ready message.
		 */
		public final void showLiteRestartDialog(final Activity activity) {
			try {
				if (AasUtils.isActivityGone(activity)) {
					UniFixLog.error(TAG, "showLiteRestartDialog: activity unavailable, skip");
					ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
					return;
				}
				activity.runOnUiThread(() -> {
					try {
						String title = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_tips", 1);
						String message = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_force_update_ready_action_content_restart", 1);
						String exitText = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_cancel_exit", 1);
						String restartText = ResourceUtil.getStringSafe(activity, "unifix_alert_dialog_positive_restart", 1);
						boolean canRestartApplication = UniFixUtils.canRestartApplication(appContext);
						ConfirmDialog.Params params = new ConfirmDialog.Params();
						params.title = title;
						params.message = message;
						params.positiveText = !canRestartApplication ? exitText : restartText;
						params.negativeText = !canRestartApplication ? null : exitText;
						new ConfirmDialog(activity, params, confirmed -> {
							try {
								if (canRestartApplication && confirmed) {
									UniFixUtils.restartApplication(appContext);
									return;
								}
								UniFixUtils.exitProcess(appContext);
							} catch (Throwable t) {
								ThrowableLogger.logThrowable(t, new StringBuilder("showLiteRestartDialog click e: "), TAG);
							}
						}).show();
					} catch (Throwable t) {
						UniFixLog.error(TAG, "showLiteRestartDialog: error=" + t.getMessage());
						ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
					}
				});
			} catch (Throwable t) {
				UniFixLog.error(TAG, "showLiteRestartDialog -> " + t);
				ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
			}
		}

		/**
		 * SO 强制更新前的确认弹窗。
		 */
		public final void showSoForcedDialog(final Context context, final int netFlag) {
			// Forced SO download prompt. A zero size means nothing to download, so the session
			// ends. Confirm opens the patch screen with mode 11 and leaves the session to it, or
			// ends the session when no host is live; decline launches the fallback.
			try {

				long soSize = ShareFunc.getPropInt("half_size_of_all_so", 0);

				if (soSize == 0L) {
					uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
					ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
					return;
				}

				// A partially cached download replaces the total, so the message shows what
				// remains.
				long remainingDownloadLength = DownloadSizeChecker.getCacheSoRemainingDownloadSize();
				if (remainingDownloadLength > 0L) {
					soSize = remainingDownloadLength;
				}

				String message;
				if (netFlag == 0) {
					message = getDialogInfoTextWithSize("UNIFIX_ALERT_DIALOG_INFO_BEFORE_UPDATE", soSize);
				} else {
					message = getDialogInfoTextWithSize("UNIFIX_ALERT_DIALOG_INFO_UNWIFI_BEFORE_UPDATE", soSize);
				}
				// Without a custom text, the message is prefix + formatted size + suffix, chosen
				// by network type.
				if (message == null) {
					List<String> textList = getSizeTextParts(context, netFlag);
					message = textList.get(0) + formatSize(soSize) + textList.get(1);
				}

				String title = ResourceUtil.getStringSafe(context, "unifix_alert_dialog_tips", 1);

				String positiveBtnStr = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_BUTTON_FORCE_UPDATE_EXECUTE");
				if (TextUtils.isEmpty(positiveBtnStr)) {
					positiveBtnStr = ResourceUtil.getStringSafe(context, "unifix_alert_dialog_positive_confirm", 1);
				}

				String negativeBtnStr = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_BUTTON_FORCE_UPDATE_CANCEL");
				if (TextUtils.isEmpty(negativeBtnStr)) {
					negativeBtnStr = ResourceUtil.getStringSafe(context, "unifix_alert_dialog_cancel_exit", 1);
				}

				final Context reboundContext = UniFixUtils.appContext(context);

				new TipDialogHelper(context, null, (dialog, which) -> {
					try {
						Activity hostActivity = getCurrentHost();
						if (hostActivity != null) {
							UniFixLog.info(TAG, "to UniFixPatchActivity");
							Intent intent = new Intent();
							intent.setClass(hostActivity, UniFixPatchActivity.class);
							intent.putExtra("uncontrollable_ver_force", 11);
							HookManager.startActivity(hostActivity, intent);
							return;
						}
						UniFixLog.error(TAG, "show So forced: no live host, skip startActivity");
					} catch (Throwable t) {
						UniFixErrorLogger.logError("show So forced -> throwable: ", t, TAG);
					}
					try {
						// 复位升级标记位
						ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
						uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
					} catch (Throwable t) {
						UniFixErrorLogger.logError("show So forced reset -> t: ", t, TAG);
					}
				}, (dialog, which) -> {
					try {
						FallbackLauncher.launch(reboundContext, false, true, null);
					} catch (Throwable t) {
						UniFixErrorLogger.logError("show So forced exit -> throwable: ", t, TAG);
					}
				}).show(title, message, positiveBtnStr, negativeBtnStr, null);
			} catch (Throwable t) {
				UniFixErrorLogger.logError("show So forced -> t: ", t, TAG);
			}
		}

		/**
		 * Optional SO download prompt. In default mode, state 1 ends the session silently and
		 * state 2 starts SoFixManager without a dialog. Otherwise confirm opens the patch screen
		 * or starts the background SO download, and decline records the refusal.
		 */
		public final void showSoUnforcedDialog(final Context context, final int netFlag, final int downloadBehavior, boolean
				isPromptUpdate) {

			long soSize = ShareFunc.getPropInt("half_size_of_all_so", 0);
			if (soSize == 0L) {
				uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
				ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
				return;
			}

			long remainingDownloadLength = DownloadSizeChecker.getCacheSoRemainingDownloadSize();
			if (remainingDownloadLength > 0L) {
				soSize = remainingDownloadLength;
			}

			String message;
			if (netFlag == 0) {
				message = getDialogInfoTextWithSize("UNIFIX_ALERT_DIALOG_INFO_BEFORE_UPDATE", soSize);
			} else {
				message = getDialogInfoTextWithSize("UNIFIX_ALERT_DIALOG_INFO_UNWIFI_BEFORE_UPDATE", soSize);
			}
			if (message == null) {
				List<String> textList = getSizeTextParts(context, netFlag);
				message = textList.get(0) + formatSize(soSize) + textList.get(1);
			}

			String msgTitle = ResourceUtil.getStringSafe(context, "unifix_alert_dialog_tips", 1);

			String positiveBtnStr;
			if (downloadBehavior == 0) {
				positiveBtnStr = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_BUTTON_OPTIONAL_UPDATE_EXECUTE_NOW");
				if (TextUtils.isEmpty(positiveBtnStr)) {
					positiveBtnStr = ResourceUtil.getStringSafe(context, "unifix_alert_dialog_positive_bg_download_instantly", 1);
				}
			} else {
				positiveBtnStr = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_BUTTON_OPTIONAL_UPDATE_BACKGROUND_DOWNLOAD");
				if (TextUtils.isEmpty(positiveBtnStr)) {
					positiveBtnStr = ResourceUtil.getStringSafe(context, "unifix_alert_dialog_positive_bg_download", 1);
				}
			}

			String negativeBtnStr = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_BUTTON_OPTIONAL_UPDATE_CANCEL");
			if (TextUtils.isEmpty(negativeBtnStr)) {
				negativeBtnStr = ResourceUtil.getStringSafe(context, "unifix_alert_dialog_cancel_no_update", 1);
			}

			String checkBoxInfo = null;
			if (isPromptUpdate) {
				checkBoxInfo = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_CHECK_BOX_TEXT");
				if (TextUtils.isEmpty(checkBoxInfo)) {
					checkBoxInfo = ResourceUtil.getStringSafe(context, "unifix_alert_dialog_not_next_time", 1);
				}
			}

			if (ShareFunc.getPropInt("is_unifix_default_update", 1) != 0) {
				if (SoFixUtils.currentState == 1) {

					SoFixUtils.setSoFixEnabled(true);

					uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
					ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);

					return;
				}
				if (SoFixUtils.currentState == 2) {
					new SoFixManager(context).startSoFix(null, null, this, listener);
					return;
				}
			}

			CheckBoxListener checkBoxListener = null;
			if (isPromptUpdate) {
				checkBoxListener = (isCheckedOn) -> {
					try {
						isChecked = isCheckedOn;
					} catch (Throwable t) {
						UniFixErrorLogger.logError("show So Unforced check -> t: ", t, TAG);
					}
				};
			}

			new TipDialogHelper(context, checkBoxListener, (dialog, which) -> {
				try {
					Activity hostActivity = getCurrentHost();
					if (hostActivity != null) {
						if (downloadBehavior == 0) {
							Intent intent = new Intent();
							// 跳转至升级页面
							intent.setClass(hostActivity, UniFixPatchActivity.class);
							intent.putExtra("unforcedUpdateInstantly", 1);
							intent.putExtra("uncontrollable_ver_force", 11);
							HookManager.startActivity(hostActivity, intent);
							return;
						}
						new SoFixManager(hostActivity).startSoFix(null, null, this, listener);
						return;
					}
					UniFixLog.error(TAG, "show So Unforced: no live host, skip");
				} catch (Throwable t) {
					UniFixErrorLogger.logError("show So Unforced click -> t: ", t, TAG);
				}
				try {
					ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
					uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
				} catch (Throwable t) {
					UniFixErrorLogger.logError("show So Unforced reset -> t: ", t, TAG);
				}
			}, (dialog, which) -> {
				try {
					SoFixUtils.reportSoStatusAsync(appContext, 8,
							ShareFunc.getPropInt("current_so_version", 0),
							ShareFunc.getPropInt("new_so_version_code", 0),
							-1,
							-1,
							2);

					SoFixUtils.setSoFixEnabled(true);

					// State 1 makes the next default-mode call end without a dialog.
					SoFixUtils.currentState = 1;
					if (isChecked) {
						// 记录忘记当前修复版本
						int targetVersionCode = ShareFunc.getPropInt("target_so_version_code", 0);
						UniFixSoUtils.saveOtherConfigValue(appContext, "forget_current_so_fix_version_code", targetVersionCode);
					}

					// Offline pre-download continues with a silent diff download on Wi-Fi and ends
					// the session on other networks.
					if (ShareFunc.getPropInt("pre_download", 0) == 1 && ShareFunc.getPropInt("online_status", 0) == 0) {
						baseRef.get().isAppLaunchStatus = false;
						if (netFlag == 0) {
							// 下载补丁
							new DownloadUtil(activityRef.get()).downloadDiff(listener);
							return;
						}
						ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
						uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
						return;
					}
					uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
					ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
				} catch (Throwable t) {
					UniFixErrorLogger.logError("show So Unforced -> t: ", t, TAG);
				}
			}).show(msgTitle, message, positiveBtnStr, negativeBtnStr, checkBoxInfo);
		}

		/**
		 * Forced full-APK dialog. Confirm reports a crash-rollback run and opens the patch screen
		 * with mode 1; decline launches the fallback, with report data 3, 1, 2 when the version
		 * came from a crash rollback.
		 */
		public final void handleUncontrollableUpdateInForce(final Context ctx, String msgTitle, String
				msgInfo, String unifixPositive, String unifixNegative) {
			new TipDialogHelper(ctx, null, (dialog, which) -> {
				try {
					reportCrashRollbackExecuted(appContext);
					Activity hostActivity = getCurrentHost();
					if (hostActivity != null) {
						final Intent intent = new Intent();
						intent.setClass(hostActivity, UniFixPatchActivity.class);
						intent.putExtra("uncontrollable_ver_force", 1);
						HookManager.startActivity(hostActivity, intent);
						return;
					}
					UniFixLog.error(TAG, "uncontrollable force: no live host, skip startActivity");
				} catch (Throwable t) {
					UniFixErrorLogger.logError("uncontrollable force click -> t: ", t, TAG);
				}
				try {
					// 复位升级标记位
					ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
					uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
				} catch (Throwable t) {
					UniFixErrorLogger.logError("uncontrollable force click reset -> t: ", t, TAG);
				}
			}, (dialog, which) -> {
				try {
					if (ShareFunc.getPropInt("uncontrollable_ver_from_crash_rollback", 0) == 1) {
						FallbackLauncher.launch(appContext, true, false, new FallbackReportData(3, 1, 2));
					} else {
						FallbackLauncher.launch(appContext, true, false, null);
					}
				} catch (Throwable t) {
					UniFixErrorLogger.logError("uncontrollable force exit -> t: ", t, TAG);
				}
			}).show(msgTitle, msgInfo, unifixPositive, unifixNegative, null);
		}

		/**
		 * Handles message 6002. Code 0 runs the success steps on a new thread; any other code ends
		 * timing and the session as a failure without deleting the APK.
		 */
		public final void onSplitApkFinish(Message msg) {
			UniFixLog.info(TAG, "splitApkFinish: ");
			if (activityRef.get() == null && baseRef.get() != null) {
				UniFixLog.error(TAG, "splitApkFinish: context instance is null");
			}

			int splitApkCode = msg.arg1;
			final String directory = UniFixUtils.getDir(activityRef.get());
			if (splitApkCode == 0) {
				// A plain thread runs the success steps; handlerDex2OatSucOrFail posts its UI work
				// through UiThread.runSafely.
				new Thread(new Runnable() {
					@Override
					public void run() {
						handlerDex2OatSucOrFail(directory);
					}
				}).start();
				return;
			}
			/* 失败 */
			TimeStatistics.endFullUpdate(activityRef.get(), false);
			uniFixHandlerAndMatchStatus(directory, false);
		}

		public void setHostActivity(Activity ctx) {
			if (ctx != null) {
				this.activityRef = new WeakReference<>(ctx);
			}
		}

		/**
		 * Called when SoFixManager finishes. It switches to the UI thread and shows the matching
		 * notification, then continues by stage: 0 continueHandle, 1 restart prompt, 2 overlay
		 * install with cleanup.
		 */
		@Override
		public void onSoFixFinished(final boolean isSuccess, int soFixResultCode) {

			UiThread.runSafely(activityRef.get(), new Runnable() {
				@Override
				public void run() {
					if (isSuccess) {
						SoFixUtils.showUpdateNotification(activityRef.get());
					} else if (ShareFunc.getPropInt("need_notify_full", 0) == 1) {
						showPromptNotification(false);
					}

					if (stage == 0) {
						continueHandle(isSuccess);
						return;
					}
					if (stage == 1) {
						showRestartPrompt(isSuccess);
						return;
					}
					if (stage == 2) {
						uniFixOverlayInstallApkCallback(activityRef.get(), UniFixUtils.getDir(activityRef.get()), true, false);
					}
				}
			});

		}

		/**
		 * 转换byte
		 */
		public final String formatSize(long length) {
			// Converts bytes to a display size. Example: 1,572,864 gives "1.5 MB"; 157,286,400
			// gives "150 MB" because values above 100 drop the decimal; exactly 1024 gives "1024
			// B" since KB needs more than 1024. The MB and KB branches format with the default
			// locale.
			UniSdkUtils.d(TAG, "byteToMB -> size: " + length);

			if (length >= 1073741824) {
				return String.format(Locale.US, "%.1f GB", (float) length / 1073741824);
			}
			if (length >= 1048576) {
				float tSize = (float) length / 1048576;
				return String.format(tSize > 100.0F ? "%.0f MB" : "%.1f MB", tSize);
			}
			if (length > 1024) {
				float tSize = (float) length / 1024;
				return String.format(tSize > 100.0F ? "%.0f KB" : "%.1f KB", tSize);
			}
			return String.format(Locale.US, "%d B", length);
		}

		public final void clearPendingDialogs() {
			runnableLinkedList.clear();
		}

		/**
		 * Looks for a saved SO config marked for update whose full APK version equals
		 * runApkVersionCode and whose SO version equals newRunApkVersion, both non-zero. Example:
		 * 120 and 121 matching one entry return true; in custom mode the restart prompt is also
		 * shown.
		 */
		public boolean compareSoInfo(int runApkVersionCode, int newRunApkVersion) {
			try {
				UniFixLog.debug(TAG, "compareSoInfo -> baseApkVersionCode: " + runApkVersionCode);
				UniFixLog.debug(TAG, "compareSoInfo -> targetSoVersionCode: " + newRunApkVersion);

				ArrayList<JSONObject> soConfigs = (ArrayList<JSONObject>) UniFixSoUtils.getSoConfigs(activityRef.get());
				int size = soConfigs.size();
				for (int i = 0; i < size; i++) {
					JSONObject jsonObject = soConfigs.get(i);
					// Null entries and entries with missing keys are skipped one by one.
					if (jsonObject == null) continue;

					try {

						int isSoFixFlag = jsonObject.getInt("so_fix_flag");
						if (isSoFixFlag != 1) continue;

						long fullFixApkVersionCode = jsonObject.getLong("full_fix_apk_version_code");
						int soVersionCode = jsonObject.getInt("so_version_code");

						if (runApkVersionCode != 0 && runApkVersionCode == fullFixApkVersionCode
								&& newRunApkVersion != 0 && newRunApkVersion == soVersionCode) {
							UniFixLog.debug(TAG, "compareSoInfo -> already downloaded");
							if (ShareFunc.getPropInt("is_unifix_default_update", 1) == 0) {
								showRestartPrompt(true);
							}
							return true;
						}
					} catch (JSONException e) {
						UniFixLog.error(TAG, "compareSoInfo Exception " + e.getMessage());
					}
				}
			} catch (Exception e) {
				UniFixLog.error(TAG, "compareSoInfo -> Exception: " + e);
			}

			return false;
		}

		/**
		 * Offline pre-download ends with UPDATE_FINISHED only. Otherwise it records patch event 2
		 * with the new version and moves on to the restart prompt.
		 */
		public final void continueHandle(boolean isSuccess) {

			UniFixLog.info(TAG, "continueHandle");

			if (ShareFunc.getPropInt("online_status", 0) == 0 && ShareFunc.getPropInt("pre_download", 0) != 0) {
				uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
				return;
			}

			UniFixUtils.callbackPatchEvent(2, ShareFunc.getPropInt("new_apk_version_code", 1), ShareFunc.getPropStr("new_apk_version_name"), true);

			showRestartPrompt(isSuccess);
		}

		/**
		 * 获取当前用于 UI 响应的存活 Activity，已销毁时返回 null。
		 */
		public final Activity getCurrentHost() {
			Activity ctx;
			boolean gone;
			// Any error while checking is logged and treated as no host.
			try {
				ctx = this.activityRef.get();
				gone = AasUtils.isActivityGone(ctx);
			} catch (Throwable t) {
				ThrowableLogger.logThrowable(t, new StringBuilder("currentHost e: "), TAG);
				return null;
			}
			if (gone) {
				return null;
			}
			return ctx;
		}

		/**
		 * Returns a custom text only in custom mode, with %s replaced by getFileSizeText(0); that
		 * call may fetch the file size over HTTP when no size prop is set. Otherwise returns null.
		 */
		public final String getDialogInfoText(String key) {

			String resultStr = ShareFunc.getPropStr(key);

			if (!TextUtils.isEmpty(resultStr) && ShareFunc.getPropInt("is_unifix_default_update", 1) == 0) {
				return resultStr.contains("%s") ? resultStr.replaceAll("%s", getFileSizeText(0L)) : resultStr;
			}

			return null;
		}

		/**
		 * Maps worker results: 1000/1100 query, 3002 diff MD5, 4002 patch, 5002 APK MD5, 6002
		 * split. Exceptions are swallowed and printed only with logging on.
		 */
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
					case 1000:
					case 1100:
						onQueryResult(msg);
						break;
					case 3002:
						onMatchDiffFinish(msg);
						break;
					case 4002:
						onPatchApkFinish(msg);
						break;
					case 5002:
						onMatchApkFinish(msg);
						break;
					case 6002:
						onSplitApkFinish(msg);
						break;
					default:
						UniFixLog.info(TAG, "handleMessage: message code fail");
						break;
				}
			} catch (Exception e) {
				if (UniFixLog.enabled) e.printStackTrace();
			}
		}

		/**
		 * Same as getDialogInfoText, but the placeholder becomes the formatted SO size.
		 */
		public final String getDialogInfoTextWithSize(String key, long soSize) {

			String resultStr = ShareFunc.getPropStr(key);

			if (!TextUtils.isEmpty(resultStr) && ShareFunc.getPropInt("is_unifix_default_update", 1) == 0) {
				return resultStr.contains("%s") ? resultStr.replaceAll("%s", formatSize(soSize)) : resultStr;
			}

			return null;
		}

		/**
		 * Routes a query result through the lite-package filter, the crash and browser fallbacks
		 * and the SO-only path used when no download URL exists. The rest is handled per code: 6
		 * patch, 14 forced overlay, 2 existing config, 0 normal update, 10/17/15/21 full-APK
		 * prompts, 12/13/18 overlay install.
		 */
		public final void dispatchQueryResult(Message msg) {
			int queryReturnCode = msg.arg1;

			// Lite packages accept only the listed codes. Code 2 shows the restart dialog even
			// though it is not in the list, and any other code gets the invalid-config dialog.
			if (UniFixLiteActivity.sIsLitePackage) {
				// 轻量包可处理的返回码
				int[] validStatusList = new int[]{0, 6, 11, 12, 13, 14, 15, 21, 10, 17, 18, 19, 20};

				boolean isValid = false;
				for (int item : validStatusList) {
					if (queryReturnCode == item) {
						isValid = true;
						break;
					}
				}
				if (queryReturnCode == 2) {
					queueDialogRunnable(() -> showLiteRestartDialog(activityRef.get()));
					return;
				}

				if (!isValid) {
					UniFixLog.warn(TAG, "doQueryUpdateFinish: no handle logic for lite package, requestCode=" + queryReturnCode);
					queueDialogRunnable(() -> showInvalidConfigDialog(activityRef.get()));
					return;
				}
			}

			// Codes 19 and 20 are handled before the SoFix and network checks. Code 19 runs the
			// crash fallback at once when FallbackPolicyExecutor lets the game resume; otherwise it is
			// queued like a dialog.
			if (queryReturnCode == 19) {
				UniFixLog.info(TAG, "queryUpdateFinish: QUERY_STATUS_CRASH_ROLLBACK_BROWSER_FALLBACK, executing crash fallback");
				// Example: when canResumeGame(false) is true, the crash fallback runs now with
				// true; otherwise it waits in the dialog queue and runs with false.
				if (FallbackPolicyExecutor.canResumeGame(false)) {
					CrashFallbackExecutor.execute(activityRef.get(), true);
					return;
				}
				queueDialogRunnable(() -> {
					try {
						CrashFallbackExecutor.execute(activityRef.get(), false);
					} catch (Throwable t) {
						t.printStackTrace();
						ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
						uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, String.valueOf(t));
					}
				});
				return;
			}

			// 浏览器兜底下载，弹窗事件统一经 queueDialogRunnable 排队
			if (queryReturnCode == 20) {
				UniFixLog.info(TAG, "queryUpdateFinish: QUERY_STATUS_BROWSER_FALLBACK, dispatch via BrowserFallbackHandler");
				// The callback routes the handler's dialogs through the queue, its Activity
				// lookups to the live host and its end of session to the state listener.
				BrowserFallbackHandler.handle(activityRef.get(), listener, new BrowserFallbackHandler.BrowserFallbackCallback() {
					@Override
					public void runOnUi(Runnable runnable) {
						queueDialogRunnable(runnable);
					}

					@Override
					public Activity getActivity() {
						return getCurrentHost();
					}

					@Override
					public void finishUpdate(int code, String message) {
						uniFixUpdateStateCallback(code, message);
					}
				});
				return;
			}

			int isSoFixFlag = ShareFunc.getPropInt("is_so_fix_flag", -1);
			UniFixLog.info(TAG, "is_so_fix_flag: " + isSoFixFlag);

			// soSize is the remaining SO download when cached, else half_size_of_all_so, and 0
			// without an SO update; it is added to the APK size in messages.
			long soSize = isSoFixFlag == 1 ? DownloadSizeChecker.getCacheSoRemainingDownloadSize() : 0L;
			if (soSize <= 0L && isSoFixFlag == 1) {
				soSize = ShareFunc.getPropInt("half_size_of_all_so", 0);
			}
			UniFixLog.info(TAG, "soSize: " + soSize);

			// Taken when neither a diff nor a full-APK URL exists, when code 0 comes with
			// pre-download and an SO update, or for code 11. Only the SO path can run here.
			if ((TextUtils.isEmpty(ShareFunc.getPropStr("diff_address", "")) &&
					TextUtils.isEmpty(ShareFunc.getPropStr("apk_download_address", "")))
					|| (queryReturnCode == 0 && ShareFunc.getPropInt("pre_download", 0) == 1 && isSoFixFlag == 1)
					|| queryReturnCode == 11
			) {

				UniFixLog.warn(TAG, "The url was not found");
				UniFixLog.info(TAG, "queryUpdateFinish getUpdateSoFix: " + SoFixUtils.getSoFixEnabled());
				if (isSoFixFlag == 1 && SoFixUtils.getSoFixEnabled() && !SoFixUtils.pendingFlag && SoFixManager.isEnabled()) {
					// The SO switch is turned off while this block decides and turned back on at
					// each early exit.
					SoFixUtils.setSoFixEnabled(false);

					// An SO set that is already downloaded needs no new download.
					if (compareSoInfo(ShareFunc.getPropInt("so_fix_new_run_version_code", 0),
							ShareFunc.getPropInt("new_so_version_code", 0))) {

						SoFixUtils.setSoFixEnabled(true);
						ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
						uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
						return;
					}
					int soFixCurrentRunVersion = ShareFunc.getPropInt("so_fix_current_run_version", -1);
					int soFixNewRunVersionCode = ShareFunc.getPropInt("so_fix_new_run_version_code", -1);

					UniFixLog.info(TAG, "currentRunVersion: " + soFixCurrentRunVersion + "  newRunVersion: " + soFixNewRunVersionCode);

					// -1 means a run version is unknown, so nothing can be compared and the
					// session ends.
					if (soFixCurrentRunVersion == -1 || soFixNewRunVersionCode == -1) {

						SoFixUtils.setSoFixEnabled(true);
						ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
						uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
						return;
					}

					if (soFixCurrentRunVersion != soFixNewRunVersionCode) {
						SoFixUtils.setSoFixEnabled(true);
						uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
						ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
						return;
					}

					final int netFlag = ShareFunc.getPropInt("net_type", 1);
					int soNetWorkLimitation = ShareFunc.getPropInt("so_network_limitation", 0);

					// Cellular with so_network_limitation 0 ends the session and reports SO status
					// 8 with reason 1.
					if (netFlag == 1 && soNetWorkLimitation == 0) {

						UniFixLog.debug(TAG, "queryUpdateFinish net limit");
						SoFixUtils.setSoFixEnabled(true);
						ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
						uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);

						SoFixUtils.reportSoStatusAsync(activityRef.get(), 8,
								ShareFunc.getPropInt("current_so_version", 0),
								ShareFunc.getPropInt("new_so_version_code", 0),
								-1,
								-1,
								1
						);
						return;
					}

					// Stage 1 makes onSoFixFinished show the restart prompt.
					stage = 1;
					int isSoFixForce = ShareFunc.getPropInt("is_so_fix_force_flag", 0);

					int forceWifi = ShareFunc.getPropInt("so_forced_wifi", 0);
					int unForceWifi = ShareFunc.getPropInt("so_unforced_wifi", 0);

					int unforctime = ShareFunc.getPropInt("so_download_behavior", 0);

					boolean promptUpdates = ShareFunc.getPropInt("so_unforce_prompt_update", 1) == 1;

					// Example: an optional SO update on cellular with so_unforced_wifi 1 shows the
					// optional dialog, while 0 starts the background download at once. A forced SO
					// update on Wi-Fi with so_forced_wifi 0 opens the patch screen directly.
					if (isSoFixForce == 0) {
						if (netFlag == 0) {
							if (forceWifi == 0) {
								if (unforctime == 0) {
									Intent intent = new Intent();
									intent.setClass(activityRef.get(), UniFixPatchActivity.class);
									intent.putExtra("unforcedUpdateInstantly", 1);
									intent.putExtra("uncontrollable_ver_force", 11);
									HookManager.startActivity(activityRef.get(), intent);
									return;
								}
								new SoFixManager(activityRef.get()).startSoFix(null, null, this, listener);
								return;
							}
							showSoUnforcedDialog(activityRef.get(), netFlag, unforctime, promptUpdates);
							return;
						}
						if (unForceWifi == 0) {
							new SoFixManager(activityRef.get()).startSoFix(null, null, this, listener);
							return;
						}
						showSoUnforcedDialog(activityRef.get(), netFlag, unforctime, promptUpdates);
						return;
					}
					if (netFlag == 0) {
						if (forceWifi == 0) {
							Intent intent = new Intent();
							intent.setClass(activityRef.get(), UniFixPatchActivity.class);
							intent.putExtra("uncontrollable_ver_force", 11);
							HookManager.startActivity(activityRef.get(), intent);
							return;
						}
						queueDialogRunnable(() -> showSoForcedDialog(activityRef.get(), netFlag));
						return;
					}
					if (unForceWifi == 0) {
						Intent intent = new Intent();
						intent.setClass(activityRef.get(), UniFixPatchActivity.class);
						intent.putExtra("uncontrollable_ver_force", 11);
						HookManager.startActivity(activityRef.get(), intent);
						return;
					}
					queueDialogRunnable(() -> showSoForcedDialog(activityRef.get(), netFlag));
					return;
				}
				// Without an SO update, this branch just ends the session.
				uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
				ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
				return;
			}

			// A collected host with a live base ends the session before the directory lookup.
			if (activityRef.get() == null && baseRef.get() != null) {

				UniFixLog.error(TAG, "context instance is null");

				ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);

				uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
				return;
			}

			final String directory = UniFixUtils.getDir(activityRef.get());

			// Code 6 goes straight to applying the diff file named by diff_name in the update
			// directory.
			if (queryReturnCode == 6) {
				if (mUniFixHandlerThread == null) {
					mUniFixHandlerThread = UniFixHandlerThread.getInstance();
				}

				mUniFixHandlerThread.setUiHandler(baseRef.get().mUIHandler);
				mUniFixHandlerThread.start();
				mUniFixHandlerThread.ensureWorkerHandler();
				mUniFixHandlerThread.patchApk(activityRef.get(), directory + File.separator + ShareFunc.getPropStr("diff_name"));

			} else if (queryReturnCode != 12 && queryReturnCode != 13 && queryReturnCode != 18) {

				// Code 14 queues the forced overlay dialog. Codes 12, 13 and 18 skip this whole
				// block and reach the overlay install at the end, treated as a completed in-app
				// download.
				if (queryReturnCode == 14) {
					queueDialogRunnable(() -> {
						try {
							baseRef.get().handlerOverlayInstallApkForce(directory, activityRef.get());
						} catch (Throwable t) {
							UniFixErrorLogger.logError("handlerOverlayInstallApkForce -> t: ", t, TAG);
						}
					});

				} else if (queryReturnCode == 2) {
					// Handled only in custom-update mode; in default-update mode that method just
					// ends the session.
					uniFixHandlerStatusConfigAlreadyExist();
				} else {

					int netFlag = ShareFunc.getPropInt("net_type", 1);
					// not wifi
					if (ShareFunc.getPropInt("network_limitation", 1) == 0 && netFlag == 1) {

						// network_limitation 0 on cellular ends the session and reports 9 with
						// reason 1, plus SO status 8 when an SO update is pending.
						ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
						uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);

						int newApkVersionCode = ShareFunc.getPropInt("new_apk_version_code", ShareFunc.getPropInt("new_full_apk_version_code", 0));

						PostRequestHelper.getInstance().sendPostRequest(activityRef.get(),
								ShareFunc.getPropStr("post_url_path", ""), 9,
								newApkVersionCode, 1);

						if (isSoFixFlag == 1) {
							SoFixUtils.reportSoStatusAsync(activityRef.get(), 8,
									ShareFunc.getPropInt("current_so_version", 0),
									ShareFunc.getPropInt("new_so_version_code", 0),
									-1,
									-1,
									1);
						}

						return;
					}

					if (queryReturnCode == 0) {

						// Offline pre-download skips all dialogs: on Wi-Fi the diff downloads
						// silently, on cellular the session ends.
						if (ShareFunc.getPropInt("pre_download", 0) == 1 && ShareFunc.getPropInt("online_status", 0) == 0) {

							baseRef.get().isAppLaunchStatus = false;

							if (netFlag == 0) {
								new DownloadUtil(activityRef.get()).downloadDiff(listener);
								return;
							}
							ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
							uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
							return;
						}

						int isForcedInstall = ShareFunc.getPropInt("forced_installation", 0);
						int isPromptNetwork = ShareFunc.getPropInt("prompt_network", 0);

						ShareFunc.getPropInt("so_forced_wifi", 0);
						ShareFunc.getPropInt("so_unforced_wifi", 0);

						int unforctime;
						boolean promptUpdates;

						// An SO update takes its download behavior and prompt switch from the
						// SO-specific props.
						if (ShareFunc.getPropInt("is_so_fix_flag", 0) == 1) {
							unforctime = ShareFunc.getPropInt("so_download_behavior", 0);
							promptUpdates = ShareFunc.getPropInt("so_unforce_prompt_update", 1) == 1;
						} else {
							unforctime = ShareFunc.getPropInt("download_behavior", 0);
							promptUpdates = ShareFunc.getPropInt("unforce_prompt_update", 1) == 1;
						}

						if (isForcedInstall == 0) {
							if (netFlag == 0) {

								int unForcedWifi = ShareFunc.getPropInt("unforced_wifi", 0);
								// Example: an active fallback resume with unforced_wifi 0 and
								// immediate behavior forces the dialog by setting unForcedWifi to
								// 1.
								if (ShareFunc.getPropInt("fallback_inapp_download_resume", 0) == 1
										&& unForcedWifi == 0 && unforctime == 0) {
									UniFixLog.info(TAG, "fallback resume: force unforced wifi pre-update dialog");
									unForcedWifi = 1;
								} else if (unForcedWifi == 1 && unforctime != 0
										&& prepareFallbackInAppDownloadResume(activityRef.get())) {
									// prepareFallbackInAppDownloadResume is called for its side
									// effect of switching to a full-APK download; the branch
									// itself only logs.
									UniFixLog.info(TAG, "fallback resume: background wifi pre-update dialog, keep background download behavior");
								}

								if (unForcedWifi == 0) {

									// With no prompt, behavior 0 opens the patch screen for an
									// immediate update, and any other value downloads the diff in
									// the background.
									if (unforctime == 0) {
										startUpdateActivity(1);
									} else {
										// 下载差分包
										new DownloadUtil(activityRef.get()).downloadDiff(listener);
									}
								} else {
									final String constant1 = ResourceUtil.getStringSafe(activityRef.get(), "unifix_alert_dialog_info_before_update_prefix", 1);
									final String constant2 = ResourceUtil.getStringSafe(activityRef.get(), "unifix_alert_dialog_info_before_update_suffix", 1);
									// The size text is built even when a custom text wins, and
									// getFileSizeText may query the server for the size.
									String message = constant1 + getFileSizeText(soSize) + constant2;

									String customMsg = getDialogInfoText("UNIFIX_ALERT_DIALOG_INFO_BEFORE_UPDATE");
									String dialogMsg = TextUtils.isEmpty(customMsg) ? message : customMsg;
									showDialogUnforced(activityRef.get(), dialogMsg, unforctime, promptUpdates, isSoFixFlag);
								}
							} else {

								// Same rules as on Wi-Fi, with prompt_network in place of
								// unforced_wifi.
								if (ShareFunc.getPropInt("fallback_inapp_download_resume", 0) == 1
										&& isPromptNetwork == 0 && unforctime == 0) {
									UniFixLog.info(TAG, "fallback resume: force unforced cellular pre-update dialog");
									isPromptNetwork = 1;
								} else if (isPromptNetwork == 1 && unforctime != 0
										&& prepareFallbackInAppDownloadResume(activityRef.get())) {
									UniFixLog.info(TAG, "fallback resume: background cellular pre-update dialog, keep background download behavior");
								}

								if (isPromptNetwork == 0) {

									if (unforctime == 0) {
										startUpdateActivity(1);
									} else {
										// 下载差分包
										new DownloadUtil(activityRef.get()).downloadDiff(listener);
									}
								} else {
									final String constant1 = ResourceUtil.getStringSafe(activityRef.get(), "unifix_alert_dialog_info_unwifi_before_update_prefix", 1);
									final String constant2 = ResourceUtil.getStringSafe(activityRef.get(), "unifix_alert_dialog_info_unwifi_before_update_suffix", 1);
									String message = constant1 + getFileSizeText(soSize) + constant2;

									String customMsg = getDialogInfoText("UNIFIX_ALERT_DIALOG_INFO_UNWIFI_BEFORE_UPDATE");
									String dialogMsg = !TextUtils.isEmpty(customMsg) ? customMsg : message;
									showDialogUnforced(activityRef.get(), dialogMsg, unforctime, promptUpdates, isSoFixFlag);
								}
							}
						} else if (isForcedInstall == 1 && baseRef.get().isAppLaunchStatus) {
							// Forced install runs only on the first dispatch of this process run;
							// isAppLaunchStatus is cleared right away.
							baseRef.get().isAppLaunchStatus = false;

							ShareFunc.getPropInt("so_forced_wifi", 0);
							ShareFunc.getPropInt("so_unforced_wifi", 0);

							if (netFlag == 0) {

								int forcedWifi = ShareFunc.getPropInt("forced_wifi", 0);
								// An active fallback resume forces the pre-update dialog even when
								// forced_wifi is 0.
								if (forcedWifi == 0 && ShareFunc.getPropInt("fallback_inapp_download_resume", 0) == 1) {
									UniFixLog.info(TAG, "fallback resume: force forced wifi pre-update dialog");
									forcedWifi = 1;
								}
								if (forcedWifi == 0) {
									// next update
									startUpdateActivity(0);

								} else {

									final String constant1 = ResourceUtil.getStringSafe(activityRef.get(), "unifix_alert_dialog_info_before_update_prefix", 1);
									final String constant2 = ResourceUtil.getStringSafe(activityRef.get(), "unifix_alert_dialog_info_before_update_suffix", 1);
									String message = constant1 + getFileSizeText(soSize) + constant2;
									String customMsg = getDialogInfoText("UNIFIX_ALERT_DIALOG_INFO_BEFORE_UPDATE");

									final String dialogMsg = !TextUtils.isEmpty(customMsg) ? customMsg : message;
									// Forced dialogs go through the queue so they wait while
									// another Activity is on screen.
									queueDialogRunnable(() -> showDialogForced(activityRef.get(), dialogMsg, isSoFixFlag));
								}

							} else {
								if (isPromptNetwork == 0 && ShareFunc.getPropInt("fallback_inapp_download_resume", 0) == 1) {
									UniFixLog.info(TAG, "fallback resume: force forced cellular pre-update dialog");
									isPromptNetwork = 1;
								}
								if (isPromptNetwork == 0) {

									// next update
									startUpdateActivity(0);

								} else {

									final String constant1 = ResourceUtil.getStringSafe(activityRef.get(), "unifix_alert_dialog_info_unwifi_before_update_prefix", 1);
									final String constant2 = ResourceUtil.getStringSafe(activityRef.get(), "unifix_alert_dialog_info_unwifi_before_update_suffix", 1);
									String message = constant1 + getFileSizeText(soSize) + constant2;
									String customMsg = getDialogInfoText("UNIFIX_ALERT_DIALOG_INFO_UNWIFI_BEFORE_UPDATE");

									final String dialogMsg = !TextUtils.isEmpty(customMsg) ? customMsg : message;
									queueDialogRunnable(() -> showDialogForced(activityRef.get(), dialogMsg, isSoFixFlag));
								}
							}
						} else {
							// Reached for forced_installation values other than 0 or 1, or for
							// value 1 after isAppLaunchStatus was cleared.
							UniFixLog.error(TAG, "handleMessage: unknown installation status");

							ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
							uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
						}
					} else if (queryReturnCode == 10) {

						// Code 10 is forced full APK, 17 optional full APK, 15 forced after
						// crashes, 21 optional after crashes; any other code ends the session.
						handleUncontrollableUpdateInForce(activityRef.get(), directory);

					} else if (queryReturnCode == 17) {

						handleUncontrollableVerUpdate(activityRef.get());

					} else if (queryReturnCode == 15) {

						handleCrashUpdateForced(activityRef.get());
					} else if (queryReturnCode == 21) {

						handleCrashUpdateOptional(activityRef.get());
					} else {
						ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);

						uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
					}
				}
			} else {
				// Codes 12, 13 and 18 run the overlay install without split cleanup.
				uniFixOverlayInstallApkCallback(activityRef.get(), directory, false, true);
			}

			// Reached by most branches; the early returns above leave isAppLaunchStatus unchanged.
			baseRef.get().isAppLaunchStatus = false;
		}

		/**
		 * Runs the dialog now when only one Activity is counted. Otherwise it queues the dialog
		 * and restarts the 5-second timer, so the drain follows the last enqueue. Example:
		 * enqueues at 0 s and 3 s drain at 8 s unless the count falls first.
		 */
		public final void queueDialogRunnable(Runnable runnable) {

			try {

				UniFixLog.debug(TAG, "doShowDialogWithExit thread: " + Thread.currentThread().getName());

				if (isActive) {
					runDialogRunnable(runnable);
					return;
				}
				runnableLinkedList.add(runnable);
				// 每次排队都重新计时
				removeCallbacks(this.runnable);
				postDelayed(this.runnable, DELAY_MILLIS);
			} catch (Throwable t) {
				UniFixErrorLogger.logError("uniFixUpdateStateCallback -> t: ", t, TAG);
			}
		}

		/**
		 * Runs queued dialogs in FIFO order, then cancels the pending timer. The timer path passes
		 * true to set the hard-exit requirement first; the count-change path passes false.
		 */
		public final void drainPendingDialogs(boolean requireHardExit) {
			if (requireHardExit) {
				try {
					UniFixUtils.requireHardExit();
				} catch (Throwable t) {
					ThrowableLogger.logThrowable(t, new StringBuilder("requireHardExit e: "), TAG);
				}
			}

			Runnable pending;
			while ((pending = runnableLinkedList.poll()) != null) {
				runDialogRunnable(pending);
			}
			try {
				removeCallbacks(runnable);
			} catch (Throwable t) {
				ThrowableLogger.logThrowable(t, new StringBuilder("drainPendingDialogs removeCallbacks e: "), TAG);
			}
		}

		/**
		 * Ends quietly after a failed stage-1 SO step. Otherwise it shows the restart prompt when
		 * prompt_after is 1, or when so_prompt_after is 1 and restartApp is true. Example:
		 * prompt_after 0, so_prompt_after 1 and restartApp false end the session.
		 */
		public final void showRestartPrompt(boolean restartApp) {

			if (stage == 1 && !restartApp) {
				ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
				uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
				return;
			}

			int configPromptAfter = ShareFunc.getPropInt("so_prompt_after", 0);
			int currentPromptAfter = ShareFunc.getPropInt("prompt_after", 0);
			UniFixLog.info(TAG, "fixOverNotify promptAfter: " + currentPromptAfter + " soPromptAfter: " + configPromptAfter);
			if (currentPromptAfter != 1 && (configPromptAfter != 1 || !restartApp)) {
				// 复位升级标记位
				ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
				uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
				return;
			}

			// Whether the app can restart itself picks both the texts and the confirm action:
			// restart or plain exit.
			final boolean canRestartApp = UniFixUtils.canRestartApplication(appContext);

			String messageStr;
			String defMessageStr;

			if (canRestartApp) {
				defMessageStr = ResourceUtil.getStringSafe(activityRef.get(), "unifix_alert_dialog_info_after_update", 1);
				messageStr = getDialogInfoText("UNIFIX_ALERT_DIALOG_INFO_AFTER_UPDATE");
			} else {
				defMessageStr = ResourceUtil.getStringSafe(activityRef.get(), "unifix_alert_dialog_info_after_update_exit_restart", 1);
				messageStr = getDialogInfoText("UNIFIX_ALERT_DIALOG_INFO_AFTER_UPDATE_EXIT_RESTART");
			}

			if (TextUtils.isEmpty(messageStr)) {
				messageStr = defMessageStr;
			}

			String titleStr = ResourceUtil.getStringSafe(activityRef.get(), "unifix_alert_dialog_tips", 1);

			String positiveBtnStr;
			if (canRestartApp) {
				positiveBtnStr = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_BUTTON_REBOOT_EXECUTE");
				if (TextUtils.isEmpty(positiveBtnStr)) {
					positiveBtnStr = ResourceUtil.getStringSafe(activityRef.get(), "unifix_alert_dialog_positive_update", 1);
				}
			} else {
				positiveBtnStr = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_BUTTON_EXIT_RESTART");
				if (TextUtils.isEmpty(positiveBtnStr)) {
					positiveBtnStr = ResourceUtil.getStringSafe(activityRef.get(), "unifix_alert_dialog_positive_exit_restart", 1);
				}
			}

			String negativeBtnStr = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_BUTTON_REBOOT_CANCEL");
			if (TextUtils.isEmpty(negativeBtnStr)) {
				negativeBtnStr = ResourceUtil.getStringSafe(activityRef.get(), "unifix_alert_dialog_cancel_next_update", 1);
			}

			new TipDialogHelper(activityRef.get(), null, (dialog, which) -> {
				try {
					if (canRestartApp) {
						UniFixUtils.restartApplication(appContext);
					} else {
						UniFixUtils.exitProcess(appContext);
					}
				} catch (Throwable t) {
					UniFixErrorLogger.logError("restart click -> t: ", t, TAG);
				}
			}, (dialog, which) -> {
				try {
					// 复位升级标记位
					ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
					uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
				} catch (Throwable t) {
					UniFixErrorLogger.logError("reset query flag click -> t: ", t, TAG);
				}
			}).show(titleStr, messageStr, positiveBtnStr, negativeBtnStr, null);
		}

		/**
		 * Returns the size of the pending download plus soSize: the full APK when new_apk_address
		 * is set, otherwise the diff. The size comes from props, then from the URL, and a positive
		 * remaining length from a partial download replaces it. Example: remaining 6,291,456 plus
		 * soSize 2,097,152 gives "8.0 MB".
		 */
		public final String getFileSizeText(long soSize) {

			UniFixLog.info(TAG, "getFileSize -> soSize: " + soSize);

			long downloadSize;

			String newApkAddress = ShareFunc.getPropStr("new_apk_address", "");

			if (!TextUtils.isEmpty(newApkAddress)) {
				downloadSize = ShareFunc.getPropLong("new_apk_size", 0L);

				if (downloadSize == 0L) {
					downloadSize = HttpUtils.getUrlFileSize(newApkAddress);
				}

				String newApkDirectory = DownloadUtil.getNewApkDownloadPath(activityRef.get());
				long remainingDownloadLength = DownloadSizeChecker.getApkRemainingDownloadSize(activityRef.get(),
						newApkDirectory,
						downloadSize,
						newApkAddress);

				UniFixLog.info(TAG, "getFileSize -> 1 apkRemainingDownloadSize: " + remainingDownloadLength);
				if (remainingDownloadLength > 0L) {
					downloadSize = remainingDownloadLength;
				}
			} else {
				downloadSize = ShareFunc.getPropLong("diff_size", 0L);
				String diff_address = ShareFunc.getPropStr("diff_address");
				if (downloadSize == 0L && !TextUtils.isEmpty(diff_address)) {
					downloadSize = HttpUtils.getUrlFileSize(ShareFunc.getPropStr(
							"diff_address"));
				}

				String diffApkDirectory = DownloadUtil.getDiffApkDownloadPath(activityRef.get());
				long remainingDownloadLength = DownloadSizeChecker.getApkRemainingDownloadSize(activityRef.get(),
						diffApkDirectory,
						downloadSize,
						diff_address);

				UniFixLog.info(TAG, "getFileSize -> 2 apkRemainingDownloadSize: " + remainingDownloadLength);
				if (remainingDownloadLength > 0L) {
					downloadSize = remainingDownloadLength;
				}
			}

			return formatSize(downloadSize + soSize);
		}

		/**
		 * Returns exactly two items, prefix then suffix, for Wi-Fi (0) or any other network.
		 */
		public final List<String> getSizeTextParts(Context context, int netFlag) {
			String prefix;
			String suffix;
			if (netFlag == 0) {
				prefix = ResourceUtil.getStringSafe(context, "unifix_alert_dialog_info_before_update_prefix", 1);
				suffix = ResourceUtil.getStringSafe(context, "unifix_alert_dialog_info_before_update_suffix", 1);
			} else {
				prefix = ResourceUtil.getStringSafe(context, "unifix_alert_dialog_info_unwifi_before_update_prefix", 1);
				suffix = ResourceUtil.getStringSafe(context, "unifix_alert_dialog_info_unwifi_before_update_suffix", 1);
			}
			return Arrays.asList(prefix, suffix);
		}

		/**
		 * 崩溃超过3次，强制升级
		 *
		 * @param ctx context
		 */
		public final void handleCrashUpdateForced(final Context ctx) {
			// Reuses the forced full-APK prompt; that method does not read its directory argument,
			// so null is passed.
			UniFixLog.info(TAG, "handleCrashTimeMoreThan3UpdateInForce...");

			handleUncontrollableUpdateInForce(ctx, null);
		}

		/**
		 * 崩溃超过3次，可选升级：[立即更新] 进入升级页面；[取消] 结束本次更新
		 *
		 * @param ctx context
		 */
		public final void handleCrashUpdateOptional(final Context ctx) {
			// Optional full-APK prompt after crashes. Confirm opens the patch screen for an
			// immediate update; decline cancels a crash-rollback report, reports 9 with reason 2
			// and ends the session.
			UniFixLog.info(TAG, "handleCrashTimeMoreThan3UpdateOptional...");

			String msgTitle = ResourceUtil.getStringSafe(ctx, "unifix_alert_dialog_tips", 1);

			String positiveBtnStr = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_BUTTON_OPTIONAL_UPDATE_EXECUTE_NOW");
			if (TextUtils.isEmpty(positiveBtnStr)) {
				positiveBtnStr = ResourceUtil.getStringSafe(ctx, "unifix_alert_dialog_positive_bg_download_instantly", 1);
			}

			String negativeBtnStr = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_BUTTON_OPTIONAL_UPDATE_CANCEL");
			if (TextUtils.isEmpty(negativeBtnStr)) {
				negativeBtnStr = ResourceUtil.getStringSafe(ctx, "unifix_alert_dialog_cancel_cancel", 1);
			}

			final String constant1 = ResourceUtil.getStringSafe(activityRef.get(), "unifix_alert_dialog_info_uncontrollable_version_prefix", 1);
			final String constant2 = ResourceUtil.getStringSafe(activityRef.get(), "unifix_alert_dialog_info_uncontrollable_version_suffix", 1);

			long apkSize = ShareFunc.getPropLong("apk_size", 0L);
			long remainingDownloadLength = DownloadSizeChecker.getApkRemainingDownloadSize(ctx,
					DownloadUtil.getLatestApkDownloadPath(activityRef.get()),
					apkSize,
					ShareFunc.getPropStr("apk_download_address", ""));
			if (remainingDownloadLength > 0L) {
				apkSize = remainingDownloadLength;
			}
			String msgInfo = constant1 + formatSize(apkSize) + constant2;

			new TipDialogHelper(ctx, null, (dialog, which) -> {
				try {
					reportCrashRollbackExecuted(appContext);
					Activity hostActivity = getCurrentHost();
					if (hostActivity != null) {
						final Intent intent = new Intent();
						intent.setClass(hostActivity, UniFixPatchActivity.class);
						intent.putExtra("uncontrollable_ver_force", 1);
						intent.putExtra("unforcedUpdateInstantly", 1);
						HookManager.startActivity(hostActivity, intent);
						return;
					}
					UniFixLog.error(TAG, "handleCrashTimeMoreThan3UpdateOptional: no live host, skip startActivity");
				} catch (Throwable t) {
					UniFixErrorLogger.logError("handleCrashTimeMoreThan3UpdateOptional click -> t: ", t, TAG);
				}
				try {
					// 复位升级标记位
					ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
					uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
				} catch (Throwable t) {
					UniFixErrorLogger.logError("handleCrashTimeMoreThan3UpdateOptional click reset -> t: ", t, TAG);
				}
			}, (dialog, which) -> {
				try {
					if (ShareFunc.getPropInt("uncontrollable_ver_from_crash_rollback", 0) == 1) {
						FallbackReporter.reportAndCancel(appContext, 3, 2);
					}
					int newApkVCode = ShareFunc.getPropInt("new_apk_version_code",
							ShareFunc.getPropInt("new_full_apk_version_code", 0));
					PostRequestHelper.getInstance().sendPostRequest(appContext,
							ShareFunc.getPropStr("post_url_path", ""), 9,
							newApkVCode, 2);
				} catch (Throwable t) {
					UniFixErrorLogger.logError("handleCrashTimeMoreThan3UpdateOptional cancel -> t: ", t, TAG);
				}
				try {
					// 复位升级标记位
					ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
					uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
				} catch (Throwable t) {
					UniFixErrorLogger.logError("handleCrashTimeMoreThan3UpdateOptional cancel reset -> t: ", t, TAG);
				}
			}).show(msgTitle, msgInfo, positiveBtnStr, negativeBtnStr, null);
		}

		/**
		 * Handles code 2. In custom mode the stored config decides between overlay install and
		 * restart prompt; in default mode, or without a stored config, the session just ends.
		 */
		public final void uniFixHandlerStatusConfigAlreadyExist() {
			try {

				if (ShareFunc.getPropInt("is_unifix_default_update", 1) == 0) {
					String configInfo = ShareFunc.getPropStr("config_info_str");
					if (TextUtils.isEmpty(configInfo)) {
						ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
						uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
						return;
					}

					int isOverlayInstallation = new JSONObject(configInfo).optInt("overlay_installation");

					String directory = UniFixUtils.getDir(activityRef.get());
					if (isOverlayInstallation == 1) {
						uniFixOverlayInstallApkCallback(activityRef.get(), directory, false, true);
						return;
					}
					showRestartPrompt(true);
					return;
				}
				ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
				uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
			} catch (Throwable t) {
				UniFixErrorLogger.logError("handleQueryStatusConfigAlreadyExist -> t: ", t, TAG);
			}
		}

		/**
		 * 版本不可控：可选更新提示
		 */
		public final void handleUncontrollableVerUpdate(final Context ctx) {
			// Optional full-APK prompt, skipped when "not next time" was ticked and the prompt
			// switch is on. Confirm downloads the full APK in the background or opens the patch
			// screen for an immediate update; decline reports 9 with reason 2.
			int uncontrollableAlertSwitch = ShareFunc.getPropInt("unforce_prompt_update", 1) == 1 ? 1 : 0;

			String unifixOtherInfo = VerifyInfoUtils.readFileText(UniFixUtils.getDir(ctx) + File.separator + "unifixOther.info");
			if (uncontrollableAlertSwitch != 0
					&& VerifyInfoUtils.getIntAttribute("is_not_next_time_uncontrollable_ver", unifixOtherInfo, 0) == 1) {
				UniFixLog.info(TAG, "The current full apk is not prompted");
				ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
				uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
				return;
			}

			String msgTitle = ResourceUtil.getStringSafe(ctx, "unifix_alert_dialog_tips", 1);

			final int downloadBehavior = ShareFunc.getPropInt("download_behavior", 0);

			UniFixLog.debug(TAG, "handleUncontrollableVerUpdate downloadBehavior = " + downloadBehavior);

			String unifixPositive;
			if (downloadBehavior == 0) {
				unifixPositive = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_BUTTON_OPTIONAL_UPDATE_EXECUTE_NOW");
				if (TextUtils.isEmpty(unifixPositive)) {
					unifixPositive = ResourceUtil.getStringSafe(ctx, "unifix_alert_dialog_positive_bg_download_instantly", 1);
				}
			} else {
				unifixPositive = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_BUTTON_OPTIONAL_UPDATE_BACKGROUND_DOWNLOAD");
				if (TextUtils.isEmpty(unifixPositive)) {
					unifixPositive = ResourceUtil.getStringSafe(ctx, "unifix_alert_dialog_positive_bg_download", 1);
				}
			}

			String unifixNegative = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_BUTTON_OPTIONAL_UPDATE_CANCEL");
			if (TextUtils.isEmpty(unifixNegative)) {
				unifixNegative = ResourceUtil.getStringSafe(ctx, "unifix_alert_dialog_cancel_no_update", 1);
			}

			final String constant1 = ResourceUtil.getStringSafe(activityRef.get(), "unifix_alert_dialog_info_uncontrollable_version_prefix", 1);
			final String constant2 = ResourceUtil.getStringSafe(activityRef.get(), "unifix_alert_dialog_info_uncontrollable_version_suffix", 1);

			long apkSize = ShareFunc.getPropLong("apk_size", 0L);
			long remainingDownloadLength = DownloadSizeChecker.getApkRemainingDownloadSize(ctx,
					DownloadUtil.getLatestApkDownloadPath(activityRef.get()),
					apkSize,
					ShareFunc.getPropStr("apk_download_address", ""));
			if (remainingDownloadLength > 0L) {
				apkSize = remainingDownloadLength;
			}

			String msgInfo = constant1 + formatSize(apkSize) + constant2;

			String checkBoxInfo = null;
			if (uncontrollableAlertSwitch != 0) {
				checkBoxInfo = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_CHECK_BOX_TEXT");
				if (TextUtils.isEmpty(checkBoxInfo)) {
					checkBoxInfo = ResourceUtil.getStringSafe(activityRef.get(), "unifix_alert_dialog_not_next_time", 1);
				}
			}

			CheckBoxListener checkBoxListener = null;
			if (uncontrollableAlertSwitch != 0) {
				checkBoxListener = (isCheckedOn) -> {
					try {
						ShareFunc.setPropInt("is_not_next_time_uncontrollable_ver", isCheckedOn ? 1 : 0);
					} catch (Throwable t) {
						UniFixErrorLogger.logError("uncontrollable check -> t: ", t, TAG);
					}
				};
			}

			new TipDialogHelper(ctx, checkBoxListener, (dialog, which) -> {
				try {
					// 勾选标记处理
					setNotNextTime("is_not_next_time_uncontrollable_ver", appContext);
					reportCrashRollbackExecuted(appContext);
					// A non-zero behavior returns after starting the download, leaving the session
					// running.
					if (downloadBehavior != 0) {
						// 下载完整包
						new DownloadUtil(appContext).downloadFullApk(listener);
						return;
					}
					Activity hostActivity = getCurrentHost();
					if (hostActivity != null) {
						final Intent intent = new Intent();
						intent.setClass(hostActivity, UniFixPatchActivity.class);
						intent.putExtra("uncontrollable_ver_force", 1);
						intent.putExtra("unforcedUpdateInstantly", 1);
						HookManager.startActivity(hostActivity, intent);
						return;
					}
					UniFixLog.error(TAG, "handleUncontrollableVerUpdate: no live host, skip startActivity");
				} catch (Throwable t) {
					UniFixErrorLogger.logError("handleUncontrollableVerUpdate click -> t: ", t, TAG);
				}
				try {
					// 复位升级标记位
					ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
					uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
				} catch (Throwable t) {
					UniFixErrorLogger.logError("handleUncontrollableVerUpdate click reset -> t: ", t, TAG);
				}
			}, (dialog, which) -> {
				try {
					// 勾选标记处理
					setNotNextTime("is_not_next_time_uncontrollable_ver", appContext);
					if (ShareFunc.getPropInt("uncontrollable_ver_from_crash_rollback", 0) == 1) {
						FallbackReporter.reportAndCancel(appContext, 3, 2);
					}
					int newApkVCode = ShareFunc.getPropInt("new_apk_version_code",
							ShareFunc.getPropInt("new_full_apk_version_code", 0));
					PostRequestHelper.getInstance().sendPostRequest(appContext,
							ShareFunc.getPropStr("post_url_path", ""), 9,
							newApkVCode, 2);
				} catch (Throwable t) {
					UniFixErrorLogger.logError("handleUncontrollableVerUpdate cancel -> t: ", t, TAG);
				}
				try {
					// 复位升级标记位
					ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
					uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
				} catch (Throwable t) {
					UniFixErrorLogger.logError("handleUncontrollableVerUpdate cancel reset -> t: ", t, TAG);
				}
			}).show(msgTitle, msgInfo, unifixPositive, unifixNegative, checkBoxInfo);
		}

		/**
		 * 版本不可控：强制更新提示
		 */
		public final void handleUncontrollableUpdateInForce(final Context ctx, final String directory) {

			// Builds the forced full-APK texts now and queues the dialog, so it waits while
			// another Activity is on screen; directory is not read.
			UniFixLog.info(TAG, "handleUncontrollableVerUpdateInForce...");

			String defMsgTitle = ResourceUtil.getStringSafe(ctx, "unifix_alert_dialog_tips", 1);

			String positiveBtnStr = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_BUTTON_FORCE_UPDATE_EXECUTE");
			if (TextUtils.isEmpty(positiveBtnStr)) {
				positiveBtnStr = ResourceUtil.getStringSafe(ctx, "unifix_alert_dialog_positive_confirm", 1);
			}

			String negativeBtnStr = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_BUTTON_FORCE_UPDATE_CANCEL");
			if (TextUtils.isEmpty(negativeBtnStr)) {
				negativeBtnStr = ResourceUtil.getStringSafe(ctx, "unifix_alert_dialog_cancel_exit", 1);
			}

			final String constant1 = ResourceUtil.getStringSafe(activityRef.get(), "unifix_alert_dialog_info_uncontrollable_version_prefix", 1);
			final String constant2 = ResourceUtil.getStringSafe(activityRef.get(), "unifix_alert_dialog_info_uncontrollable_version_suffix", 1);

			long apkSize = ShareFunc.getPropLong("apk_size", 0L);
			long remainingDownloadLength = DownloadSizeChecker.getApkRemainingDownloadSize(ctx,
					DownloadUtil.getLatestApkDownloadPath(activityRef.get()),
					apkSize,
					ShareFunc.getPropStr("apk_download_address", ""));
			if (remainingDownloadLength > 0L) {
				apkSize = remainingDownloadLength;
			}
			// Example: 52,428,800 remaining bytes give prefix + "50.0 MB" + suffix, unless a
			// custom text applies in custom mode.
			String defMsgInfo = constant1 + formatSize(apkSize) + constant2;
			String customMsgInfo = getDialogInfoText("UNIFIX_ALERT_DIALOG_INFO_UNCONTROLLABLE_VERSION");

			final String msgTitle = defMsgTitle;
			final String msgInfo = !TextUtils.isEmpty(customMsgInfo) ? customMsgInfo : defMsgInfo;
			final String unifixPositive = positiveBtnStr;
			final String unifixNegative = negativeBtnStr;

			queueDialogRunnable(() -> handleUncontrollableUpdateInForce(activityRef.get(), msgTitle, msgInfo, unifixPositive, unifixNegative));
		}

		/**
		 * Success path after message 6002 with code 0. It reports UPDATE_SUCCESS_APK and full
		 * progress and ends timing; then, on the UI thread, it cleans up, saves the config as
		 * pre-download or APK config, and continues with an SO update (stage 0) or continueHandle.
		 */
		public final void handlerDex2OatSucOrFail(final String directory) {
			UniFixLog.info(TAG, "handlerDex2OatSucOrFail");
			uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_SUCCESS_APK, null);
			StepProgressReporter.dispatchProgress("apk", "success", 100.0F, null, true);
			TimeStatistics.endFullUpdate(activityRef.get(), true);
			UiThread.runSafely(activityRef.get(), new Runnable() {
				@Override
				public void run() {
					cleanupAfterSplit(directory);
					if (ShareFunc.getPropInt("pre_download", 0) == 1 && ShareFunc.getPropInt("online_status", 0) == 0) {
						UniFixLog.info(TAG, "write unifixPreDownload.info file");
						FileUtil.createFile(directory, "unifixPreDownload.info", ShareFunc.getPropStr("config_info_str", ""), true, true);
						uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
						return;
					}
					UniFixLog.info(TAG, "write unifixApkConfig.info file");
					FileUtil.createFile(directory, "unifixApkConfig.info", ShareFunc.getPropStr("config_info_str", ""), true, true);
					int isSoFixFlag = ShareFunc.getPropInt("is_so_fix_flag", -1);
					UniFixLog.info(TAG, "isSoFixFlag: " + isSoFixFlag);
					// Stage 0 makes onSoFixFinished continue through continueHandle.
					stage = 0;
					if (isSoFixFlag == 1 && SoFixUtils.getSoFixEnabled()) {
						new SoFixManager(activityRef.get()).startSoFix(directory, null, UiHandler.this, listener);
						return;
					}
					continueHandle(true);
				}
			});
		}

		/**
		 * Records the pending overlay install, then installs, defers or asks. Offline pre-download
		 * only saves the config, and a background download with the disable prop records status 3.
		 * With no prompt configured and a non-optional update it installs at once; otherwise a
		 * dialog decides.
		 */
		public final void uniFixOverlayInstallApkCallback(Context context, String directory, boolean needCleanupAfterSplit,
		                                                  boolean inAppDownloadCompleted) {

			try {
				UniFixLog.info(TAG, "handlerOverlayInstallApk...");

				if (needCleanupAfterSplit) {
					cleanupAfterSplit(directory);
				}

				FileUtil.writeOtherInfo(directory, "overlay_install_status", 1);
				FileUtil.writeOtherInfo(directory, "new_apk_name", ShareFunc.getPropStr("new_apk_name", ""));
				FileUtil.writeOtherInfo(directory, "new_apk_md5", ShareFunc.getPropStr("new_apk_md5", ""));
				FileUtil.writeOtherInfo(directory, "new_apk_md5_hex", ShareFunc.getPropStr("new_apk_md5_hex", ""));

				FileUtil.writeOtherInfo(directory, "overlay_update_optional", ShareFunc.getPropInt("overlay_update_optional", 0));

				if (ShareFunc.getPropInt("pre_download", 0) == 1 && ShareFunc.getPropInt("online_status", 0) == 0) {
					UniFixLog.info(TAG, "write unifixPreDownload.info file");
					/** 写入预下载文件 **/
					FileUtil.createFile(directory, "unifixPreDownload.info", ShareFunc.getPropStr("config_info_str", ""), true, true);

					uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
					return;
				}

				if (!inAppDownloadCompleted && SdkMgr.getInst() != null) {
					// The ShareFunc prop overrides the SdkMgr prop, which only serves as the
					// default.
					int disableBackgroundDownloadOverlayInstall = ShareFunc.getPropInt(
							"UNIFIX_DISABLE_BACKGROUND_DOWNLOAD_OVERLAY_INSTALL",
							SdkMgr.getInst().getPropInt("UNIFIX_DISABLE_BACKGROUND_DOWNLOAD_OVERLAY_INSTALL", 0));

					UniFixLog.info(TAG, "uniFixDisableBackgroundDownloadOverlayInstall: " + disableBackgroundDownloadOverlayInstall);

					if (disableBackgroundDownloadOverlayInstall == 1) {
						FileUtil.writeOtherInfo(directory, "overlay_install_status", 3);
						ShareFunc.setPropInt("overlay_install_status", 3);

						ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
						uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
						return;
					}
				}

				int promptAfter = VerifyInfoUtils.getIntAttribute("prompt_after", ShareFunc.getPropStr("config_info_str", ""), 0);
				UniFixLog.info(TAG, "handlerOverlayInstallApkForce: promptAfter : " + promptAfter);

				int soPromptAfter = ShareFunc.getPropInt("so_prompt_after", 0);
				// Example: prompt_after 0, so_prompt_after 0 and overlay_update_optional 0 install
				// without a dialog.
				if (promptAfter == 0 && soPromptAfter == 0 && ShareFunc.getPropInt("overlay_update_optional", 0) != 1) {
					FileUtil.writeOtherInfo(directory, "overlay_install_status", 2);
					ShareFunc.setPropInt("overlay_install_status", 2);

					// The context is cast to Activity here.
					ApkInstaller.saveVersionAndInstall((Activity) context,
							UniFixUtils.getNewApkDir(context) + File.separator + ShareFunc.getPropStr("new_apk_name", ""));

					uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
					return;
				}

				String title = ResourceUtil.getStringSafe(context, "unifix_alert_dialog_tips", 1);

				String positiveButton = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_BUTTON_INSTALL_EXECUTE");
				if (TextUtils.isEmpty(positiveButton)) {
					positiveButton = ResourceUtil.getStringSafe(context, "unifix_alert_dialog_positive_confirm", 1);
				}

				String negativeButton = ShareFunc.getPropStr("UNIFIX_ALERT_DIALOG_BUTTON_INSTALL_OPTIONAL_CANCEL");
				if (TextUtils.isEmpty(negativeButton)) {
					negativeButton = ResourceUtil.getStringSafe(context, "unifix_alert_dialog_cancel_cancel", 1);
				}

				// 默认文案 (fallback)
				String defMsgInfo = ResourceUtil.getStringSafe(context, "unifix_alert_dialog_info_overlay_install_after_update", 1);
				String msgInfo = getDialogInfoText("UNIFIX_ALERT_DIALOG_INFO_OVERLAY_INSTALL_AFTER_UPDATE");
				if (TextUtils.isEmpty(msgInfo)) {
					msgInfo = defMsgInfo;
				}

				new TipDialogHelper(context, null, (dialog, which) -> {
					try {
						Activity hostActivity = getCurrentHost();
						if (hostActivity == null) {
							UniFixLog.error(TAG, "overlay install: no live host, skip installApk");
						} else {
							FileUtil.writeOtherInfo(directory, "overlay_install_status", 2);
							ShareFunc.setPropInt("overlay_install_status", 2);

							ApkInstaller.saveVersionAndInstall(hostActivity,
									UniFixUtils.getNewApkDir(hostActivity) + File.separator + ShareFunc.getPropStr("new_apk_name", ""));
						}
					} catch (Throwable t) {
						UniFixErrorLogger.logError("overlay install click -> t: ", t, TAG);
					}
					try {
						ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
						uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
					} catch (Throwable t) {
						UniFixErrorLogger.logError("overlay install click reset -> t: ", t, TAG);
					}
				}, (dialog, which) -> {

					try {
						// Declining records status 3, so unifixOnResume, which acts only on status
						// 2, does not prompt again.
						FileUtil.writeOtherInfo(directory, "overlay_install_status", 3);
						ShareFunc.setPropInt("overlay_install_status", 3);

						ShareFunc.setPropInt("IS_EXECUTE_QUERY_UPDATE", 0);
						uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_FINISHED, null);
					} catch (Throwable t) {
						UniFixErrorLogger.logError("overlay install cancel -> t: ", t, TAG);
					}
				}).show(title, msgInfo, positiveButton, negativeButton, null);
			} catch (Exception e) {
				if (UniFixLog.enabled) e.printStackTrace();
			}
		}

		/**
		 * Deletes the diff, marks IS_RETRY_PATCH 0, reports code 1 in diff mode, records status 1
		 * and shows the prompt notification.
		 */
		public final void cleanupAfterSplit(String directory) {
			Integer unifixStatus = 1;

			if (FileUtil.deleteFileSafely(new File(directory, ShareFunc.getPropStr("diff_name", "")))) {
				UniFixLog.info(TAG, "splitApkFinish: delete diff file success");
			} else {
				UniFixLog.error(TAG, "splitApkFinish: delete diff file fail, execute delete on exit");
			}

			FileUtil.writeOtherInfo(directory, "IS_RETRY_PATCH", 0);

			if (ShareFunc.getPropInt("download_full_apk_flag", 0) == 0) {
				PostRequestHelper.getInstance().sendPostRequest(activityRef.get(),
						ShareFunc.getPropStr("post_url_path", ""), 1,
						ShareFunc.getPropInt("new_apk_version_code", 0));
			}

			FileUtil.writeOtherInfo(directory, "record_unifix_status", unifixStatus);

			FileUtil.writeOtherInfo(directory, "unifix_status", unifixStatus);

			showPromptNotification(true);
		}

		/**
		 * updateType 1 adds the immediate-update extra used for optional updates; 0 opens the
		 * patch screen without it. No live host means nothing starts.
		 */
		public final void startUpdateActivity(int updateType) {
			try {
				Activity context = getCurrentHost();
				if (context == null) {
					UniFixLog.error(TAG, "intentUPActivity: no live host, skip startActivity");
					return;
				}
				Intent intent = new Intent();
				if (updateType == 1) {
					intent.putExtra("unforcedUpdateInstantly", 1);
				}
				intent.setClass(context, UniFixPatchActivity.class);
				HookManager.startActivity(context, intent);
			} catch (Throwable t) {
				UniFixErrorLogger.logError("intentUPActivity -> t: ", t, TAG);
			}
		}

		/**
		 * Example: Wi-Fi with unforced_wifi, prompt_after and notification_prompt all 0 returns
		 * true.
		 */
		public final boolean shouldSkipPrompt() {
			boolean isWifi = ShareFunc.getPropInt("net_type", 1) == 0;
			boolean promptUpdate = ShareFunc.getPropInt("unforced_wifi", 0) == 0;
			boolean isPromptAfter = ShareFunc.getPropInt("prompt_after", 0) == 0;
			boolean isNotificationAfter = ShareFunc.getPropInt("notification_prompt", 0) == 0;
			return isWifi && promptUpdate && isPromptAfter && isNotificationAfter;
		}

		/**
		 * Handles message 5002. On an MD5 match it reports or resets counters and stamps the CPS
		 * channel when needed. It then splits the APK on the worker or, for overlay updates, goes
		 * to SO stage 2 or the install prompt. A mismatch records its code and fails with the APK
		 * deleted.
		 */
		public final void onMatchApkFinish(Message msg) {
			UniFixLog.info(TAG, "matchApkFinish...");

			if (activityRef.get() == null && baseRef.get() != null) {
				UniFixLog.error(TAG, "matchApkFinish: context instance is null");
			}

			boolean isEqualsNewApkMd5 = msg.getData().getBoolean("isEqualsApkMd5");

			String directory = UniFixUtils.getDir(activityRef.get());
			String newApkDirectory = UniFixUtils.getNewApkDir(activityRef.get());
			String newApkPatchPath = newApkDirectory + File.separator + ShareFunc.getPropStr("new_apk_name", "");

			UniFixLog.debug(TAG, "matchApkFinish: isEqualsApkMd5: " + isEqualsNewApkMd5);
			UniFixLog.debug(TAG, "matchApkFinish: filePath: " + newApkPatchPath);

			if (isEqualsNewApkMd5) {

				if (ShareFunc.getPropInt("download_full_apk_flag", 0) == 1) {

					int newApkVersionCode = ShareFunc.getPropInt("new_apk_version_code", 0);
					if (newApkVersionCode == 0) {
						newApkVersionCode = ShareFunc.getPropInt("new_full_apk_version_code", 0);
					}

					UniFixLog.debug(TAG, "matchApkFinish: newApkVersionCode: " + newApkVersionCode);

					PostRequestHelper.getInstance().sendPostRequest(activityRef.get(),
							ShareFunc.getPropStr("post_url_path", ""), 0,
							newApkVersionCode);

				} else {
					// A successful diff merge resets the merge-failure counter used by the
					// fallback thresholds.
					UpdateSessionCounter.getInstance().resetMergeFail();
				}

				String cpsChannel = ShareFunc.getPropStr("cps_channel", "");
				if (ShareFunc.getPropInt("is_cps_apk", 0) == 1 && !TextUtils.isEmpty(cpsChannel)) {
					try {
						// A failed CPS channel write ends the update as failure 2000 without
						// deleting the APK.
						ApkChannelTool.processApk(new File(newApkPatchPath), null, cpsChannel, true, true);
					} catch (Throwable e) {
						e.printStackTrace();
						ThrowableLogger.logThrowable(e, new StringBuilder("matchApkFinish cps IOException : "), TAG);
						TimeStatistics.patchResultCode = 2000;
						TimeStatistics.endFullUpdate(activityRef.get(), false);
						uniFixHandlerAndMatchStatus(directory, false);
						return;
					}
				}

				// With neither overlay flag set, the split runs on the worker and replies with
				// message 6002.
				if (ShareFunc.getPropInt("overlay_installation", 0) == 0
						&& ShareFunc.getPropInt("is_overlay_update", 0) == 0) {
					if (mUniFixHandlerThread == null) {
						mUniFixHandlerThread = UniFixHandlerThread.getInstance();
					}

					mUniFixHandlerThread.setUiHandler(baseRef.get().mUIHandler);
					mUniFixHandlerThread.start();
					mUniFixHandlerThread.ensureWorkerHandler();

					mUniFixHandlerThread.splitApk(activityRef.get(), newApkPatchPath, newApkDirectory);
					return;
				}

				uniFixUpdateStateCallback(ShareCallbackCode.UPDATE_SUCCESS_APK, null);
				StepProgressReporter.dispatchProgress("apk", "success", 100.0F, null, true);
				TimeStatistics.endFullUpdate(activityRef.get(), true);
				if (ShareFunc.getPropInt("is_so_fix_flag", -1) == 1 && SoFixUtils.getSoFixEnabled()) {
					// Stage 2 makes onSoFixFinished continue with the overlay install.
					stage = 2;
					String apkPath = UniFixUtils.getNewApkDir(activityRef.get()) + File.separator + ShareFunc.getPropStr("new_apk_name", "");
					new SoFixManager(activityRef.get()).startSoFix(null, apkPath, this, listener);
					return;
				}
				uniFixOverlayInstallApkCallback(activityRef.get(), directory, true, false);
				return;
			}

			// Full-APK mode records 101 as a download failure; diff mode records 1999 as a patch
			// failure.
			if (ShareFunc.getPropInt("download_full_apk_flag", 0) == 1) {
				TimeStatistics.diffDownloadCode = 101;
			} else {
				TimeStatistics.patchResultCode = 1999;
			}
			TimeStatistics.endFullUpdate(activityRef.get(), false);
			uniFixHandlerAndMatchStatus(directory, true);
		}
	}
}
