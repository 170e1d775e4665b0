/*
 * Capability and configuration checks for optional integrations, plus window and orientation
 * helpers. Static sparse maps hold per-type config values, override flags and support flags,
 * written through synchronized setters. The login and SDK checks consult those flags first and
 * then fall back to runtime probes: class presence by name, activities registered in the app
 * package, and SDK constants read by reflection. The nested classes group similar probes by
 * feature; most go through isClassPresent or catch reflection failures, so a missing library
 * yields false instead of a crash.
 */
package com.netease.mpay;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import com.alipay.sdk.app.AlipayApi;
import com.netease.epay.sdk.core.EpayHelper;
import com.netease.mpay.auth.OAuthClient;
import com.netease.mpay.login.LoginManager;
import com.netease.mpay.login.activity.LoginActivityHelper;
import com.netease.mpay.widget.ConfigReader;
import com.netease.mpay.widget.CustomDialog;
import com.netease.mpay.widget.LocaleUtils;
import com.netease.mpay.widget.PermissionUtils;
import com.netease.mpay.widget.ViewUtils;
import com.netease.ntunisdk.ngplugin.proxy.PluginActivityProxy;

import org.json.JSONArray;
import org.json.JSONException;

import java.security.InvalidParameterException;
import java.util.Locale;

public abstract class ThirdPartySupport {

    /**
     * Per-type values written by setConfigValue and read by getConfigObject for types other than 4
     * and 5; allocated lazily, so null means nothing was set.
     */
    private static SparseArray sConfigValues;
    /**
     * Types marked by setOverrideFlag; only true entries are kept, and a cleared type is deleted.
     */
    private static SparseBooleanArray sOverrideFlags;
    /**
     * Types forced supported by setSupportFlag; a set type makes isSdkAvailable return true
     * without probing.
     */
    private static SparseBooleanArray sSupportFlags;
    /**
     * Written by setDisplayFlag and read on each applyWindowStyle call, so a change only affects
     * windows styled afterwards.
     */
    public static boolean sDisplayFlag = false;

    public static int UNSET_VALUE = -1;

    public static boolean isLoginType(int type) {
        return type == 2 || type == 3 || type == 4;
    }

    /**
     * Types 4 and 5 are read from ConfigReader keys on each call; every other type comes from
     * setConfigValue. Any Throwable, including one from the reader, yields null.
     */
    public static Object getConfigObject(Context context, int type) {
        try {
            switch(type) {
                case 4:
                    return new ConfigReader(context).getValue(ConfigReader.Key.FACEBOOK_APP_ID);
                case 5:
                    return new ConfigReader(context).getValue(ConfigReader.Key.GOOGLE_SERVICE_CLIENT_ID);
                default:
                    return sConfigValues != null ? sConfigValues.get(type) : null;
            }
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The cast assumes the value stored for the type is a String or null.
     */
    public static String getConfigString(Context context, int type) {
        return (String) getConfigObject(context, type);
    }

    private static boolean isOverridden(int type) {
        return sOverrideFlags != null && sOverrideFlags.get(type, false);
    }

    /**
     * Supported when the configured value is a non-empty String or an OAuthClient that reports
     * itself available; null or any other type counts as unsupported and is logged.
     */
    private static boolean isOAuthSupported(Context context, int type) {
        Object config = getConfigObject(context, type);
        if(config instanceof String) {
            String clientId = (String)config;
            return !TextUtils.isEmpty(clientId);
        } else if(config instanceof OAuthClient) {
            OAuthClient client = (OAuthClient)config;
            return client.isAvailable();
        } else {
            Logger2.debug("isOAuthSupport false, unknown oauth client param type!");
            return false;
        }
    }

    /**
     * Type-specific gates run first; cases that break fall through to the general rule, which
     * requires both a usable OAuth config and an available SDK. For example, type 19 with no
     * override and the app not installed returns false at once, while with an override set it goes
     * on to the general rule.
     */
    public static boolean isLoginSupported(Context context, int type) {
        switch(type) {
            case 24:
            {
                // Type 24 decides on its own: an override, a forced-enabled type config, or both
                // installed-app checks passing is each enough, and no OAuth config is consulted.
                return isOverridden(type)
                        || LoginManager.getInstance().getLoginConfig().getTypeConfig(type).forceEnabled
                        || (AppPackageUtils.isNeteaseGlInstalled(context) && AppPackageUtils.isNtesGlAuthLoginAvailable(context));
            }
            case 21:
            {
                // When the ttgame check passes, the SDK check decides alone; otherwise the case
                // breaks to the general OAuth and SDK rule.
                if(TtgameSupport.isTtgameAvailable(context)) {
                    return isSdkAvailable(context, type);
                }
                break;
            }
            case 23:
                // Type 23 needs the app installed before the general rule is tried; unlike type
                // 19, an override does not skip this check.
                if(!AppPackageUtils.isMoAppInstalled()) {
                    return false;
                }
                break;
            case 19:
                if(!isOverridden(type) && !AppPackageUtils.isYixinInstalled(context)) {
                    return false;
                }
                break;
            case 18:
                // Type 18 skips the OAuth config check and needs only the auth-enabled setting and
                // the SDK probe.
                return LoginActivityHelper.isMobileAuthEnabled() && isSdkAvailable(context, type);
            default:
                break;
        }
        return isOAuthSupported(context, type) && isSdkAvailable(context, type);
    }

    /**
     * True for a Chinese app locale or, failing that, a default-locale country of CN in any letter
     * case; a null context always gives false.
     */
    public static boolean isChinaRegion(Context context) {
        if(context == null) {
            return false;
        }
        if(LocaleUtils.isChineseLocale(context)) {
            return true;
        } else {
            String country = Locale.getDefault().getCountry();
            if (country != null && country.equalsIgnoreCase("CN")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only values 2, 3 and 4 map to landscape variants; a null config and any other value,
     * including 1, give portrait.
     */
    public static int toScreenOrientation(MpayConfig config) {
        if(config == null) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        switch (config.mScreenOrientation) {
            case 2:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case 3:
                return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            case 4:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            default:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }

    /**
     * Skips the call when the orientation already matches, and logs rather than propagates any
     * exception from the platform, so callers can apply orientation unconditionally.
     */
    public static void setOrientationSafely(Activity activity, int orientation) {
        try {
            if (activity.getRequestedOrientation() != orientation) {
                activity.setRequestedOrientation(orientation);
            }
        } catch (InvalidParameterException e) {
            Logger2.logThrowable(e);
        } catch (IllegalStateException e) {
            Logger2.logThrowable(e);
        } catch (Exception e) {
            Logger2.logThrowable(e);
        }
    }

    /**
     * Value 1 inverts the forced-display result, and any other value (a null config reads as -1)
     * returns it unchanged: with forced display, value 1 gives false and value 2 gives true.
     * Unlike applyWindowStyle, this reads ViewUtils directly and ignores sDisplayFlag.
     */
    public static boolean shouldInvertOrientation(Activity activity, MpayConfig config) {
        boolean displayForced = ViewUtils.isDisplayForced(activity);
        int orientation = config != null ? config.mScreenOrientation : -1;
        if (orientation == 1) {
            return !displayForced;
        }
        return displayForced;
    }

    public static void applyOrientation(Activity activity, MpayConfig config) {
        setOrientationSafely(activity, toScreenOrientation(config));
    }

    /**
     * Allocates the map on first use; a later call for the same type replaces the earlier value.
     */
    public static synchronized void setConfigValue(int type, Object value) {
        if(sConfigValues == null) {
            sConfigValues = new SparseArray();
        }
        sConfigValues.put(type, value);
    }

    /**
     * 设定委托登录状态
     * 优先级顺序：(第1级别)setOverrideFlag > (第2级别)手机中是否安装相应app > (第3级别)默认
     * @param isOverrided: true--外部设定接入, false--无外部设定
     */
    public static synchronized void setOverrideFlag(int type, boolean isOverrided) {
        // Because false deletes the entry rather than storing false, isOverridden treats never-set
        // and cleared types alike.
        if(isOverrided) {
            if(sOverrideFlags == null) {
                sOverrideFlags = new SparseBooleanArray();
            }
            sOverrideFlags.put(type, true);
        } else {
            if(sOverrideFlags != null) {
                sOverrideFlags.delete(type);
            }
        }
    }

    /**
     * A support flag set for the type wins before any probe. Listed types probe their SDK,
     * unlisted types count as available, and an exception from any probe gives false.
     */
    public static boolean isSdkAvailable(Context context, int type) {
        if(isSupportFlagSet(type)) {
            return true;
        }

        try {
            switch(type) {
                case 4:
                    return SocialSdkSupport.isFacebookAvailable(context);
                case 5:
                    return SocialSdkSupport.isGoogleAvailable(context);
                case 10:
                    return SocialSdkSupport.isQqAvailable(context);
                case 3:
                    return SocialSdkSupport.isWeiboAvailable(context);
                case 9:
                    return SocialSdkSupport.isWeixinAvailable(context);
                case 19:
                    return isClassPresent("im.yixin.sdk.api.YXAPIFactory");
                case 23:
                    return isClassPresent("com.mostone.open.sdk.MAuthApi");
                case 18:
                    return SocialSdkSupport.isMobileAuthAvailable(context);
                case 7:
                    return isClassPresent("com.netease.nis.quicklogin.QuickLogin");
                case 33:
                    return SocialSdkSupport.isTapTapAvailable();
                case 21: {
                    // Either SDK variant counts for type 21, though TtgameSupport lets at most one
                    // of them report present.
                    return TtgameSupport.isTtgameAvailable(context) || TtgameSupport.isOpenSdkAvailable(context);
                }
                default:
                    break;
            }

        } catch(Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Mirrors setOverrideFlag: enabling stores true, and disabling deletes the type.
     */
    public static synchronized void setSupportFlag(int type, boolean isEnabled) {
        if(isEnabled) {
            if(sSupportFlags == null) {
                sSupportFlags = new SparseBooleanArray();
            }
            sSupportFlags.put(type, true);
        } else {
            if(sSupportFlags != null) {
                sSupportFlags.delete(type);
            }
        }
    }

    private static boolean isSupportFlagSet(int type) {
        return sSupportFlags != null && sSupportFlags.get(type, false);
    }

    /**
     * A plugin proxy is replaced by the activity it wraps, so callers reach the real host; any
     * other context passes through unchanged.
     */
    public static Context unwrapContext(Context base) {
        if(base instanceof PluginActivityProxy) {
            PluginActivityProxy proxy = (PluginActivityProxy) base;
            return proxy.getOriginActivity();
        }

        return base;
    }

    public static Activity unwrapActivity(Activity activity) {
        if(activity instanceof PluginActivityProxy) {
            PluginActivityProxy proxy = (PluginActivityProxy) activity;
            return proxy.getOriginActivity();
        }

        return activity;
    }

    /**
     * Loads the class by name, which also runs its static initializer. Ordinary exceptions such as
     * a missing class are logged at debug level, and other throwables such as linkage errors are
     * logged in full; both return false.
     */
    public static boolean isClassPresent(String clazz) {
        try {
            Class.forName(clazz);
            return true;
        } catch (Exception e) {
            Logger2.debug(clazz + " NOT FOUND!");
        } catch (Throwable e) {
            Logger2.logThrowable(e);
        }

        return false;
    }

    /**
     * Looks the name up as an activity of the app's own package; an unregistered name returns
     * false with a debug log, and any other failure is logged and also returns false.
     */
    public static boolean isActivityRegistered(Context context, String activityClzz) {
        try {
            PackageManager pm = context.getPackageManager();
            pm.getActivityInfo(new ComponentName(context.getPackageName(), activityClzz), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.debug(activityClzz + " NOT REGISTERED!");
        } catch (Exception e) {
            Logger2.logThrowable(e);
        }
        return false;
    }

    /**
     * Whether the game's scan settings (a JSON array of activity ids) list the activity; false
     * without settings.
     */
    public static boolean isActivityRegistered(String scanConfig, String activityId) {
        // Example: settings ["a","b"] with id b returns true; optString turns non-string entries
        // into text, so [1] matches id 1. Malformed JSON is logged and returns false.
        if (TextUtils.isEmpty(scanConfig) || TextUtils.isEmpty(activityId)) {
            return false;
        }
        try {
            JSONArray ids = new JSONArray(scanConfig);
            for (int i = 0; i < ids.length(); i++) {
                if (activityId.equals(ids.optString(i))) {
                    return true;
                }
            }
        } catch (JSONException e) {
            Logger2.logException(e);
        }
        return false;
    }

    /**
     * The dialog is shown before its window is touched; the window is then centred and given a
     * fully transparent background, and any failure there is logged while the shown dialog is
     * still returned.
     */
    public static Dialog createAlertDialog(Context context, boolean restoreOrientation) {
        Dialog alertDialog = new CustomDialog(context,
                ThemeManager.resolveStyle(R.style.NeteaseMpay_AlertDialog));
        alertDialog.show();
        ThemeManager.setDisplayMode(2);
        try {
            Window win = alertDialog.getWindow();
            if (win != null) {
                win.setGravity(Gravity.CENTER);
                win.setBackgroundDrawable(new ColorDrawable(0x00000000));
            }
        } catch (Throwable e) {
            Logger2.logThrowable(e);
        }
        return alertDialog;
    }

    public static void setDisplayFlag(boolean isProvided) {
        sDisplayFlag = isProvided;
    }

    /**
     * Consults ViewUtils only while sDisplayFlag is false; once the flag is set, the result is
     * always false and the default style applies.
     */
    private static boolean isDisplayForced(Context context) {
        if(!sDisplayFlag) {
            return ViewUtils.isDisplayForced(context);
        }

        return false;
    }

    public static void applyWindowStyle(Context context, Window window) {
        if(isDisplayForced(context)) {
            ViewUtils.applyForcedStyle(window);
        } else {
            ViewUtils.applyDefaultStyle(window);
        }
    }

    /**
     * An extra of exactly game_auth forces false; any other value, including null, returns the
     * parameter unchanged.
     */
    public static boolean resolveFlag(boolean param, String extra) {
        if("game_auth".equals(extra)) {
            return false;
        } else {
            return param;
        }
    }

    public static void applyLoginTheme(Activity activity) {
        activity.setTheme(ThemeManager.resolveStyle(R.style.NeteaseMpay_Login_LoginTheme));
    }

    /**
     * Feature probes that only test for library classes by name, requiring every listed class.
     */
    public abstract static class FeatureSupport {

        public static boolean isBaseSdkPresent() {
            return ThirdPartySupport.isClassPresent("com.netease.ntunisdk.SdkNetease");
        }

        public static boolean isProtocolSupportAvailable() {
            // 测试工程中直接视为可用
            if(ThirdPartySupport.isClassPresent("com.example.mpaytest.DemoInstance")) {
                return true;
            }

            // Outside the test-project case, both classes must be present.
            return ThirdPartySupport.isClassPresent("com.netease.ntunisdk.base.utils.ResUtils")
                    && ThirdPartySupport.isClassPresent("com.netease.ntunisdk.external.protocol.ProtocolManager");
        }

        /**
         * 能完成抖音分享联运
         */
        public static boolean isDoulinkAvailable() {
            return ThirdPartySupport.isClassPresent("com.bytedance.ttgame.tob.doulink.DoulinkSDK");
        }

        /**
         * 能采集和校验人脸对应的三方依赖
         */
        public static boolean isFaceDetectAvailable() {
            return ThirdPartySupport.isClassPresent("com.netease.glfacedetect.GLFaceDetectSDK")
                    && ThirdPartySupport.isClassPresent("com.netease.aoe.AIFaceSuite");
        }

        /**
         * 能完成活体检测的三方依赖
         */
        public static boolean isAliveDetectAvailable() {
            return ThirdPartySupport.isClassPresent("com.netease.nis.alivedetected.AliveDetector")
                    && ThirdPartySupport.isClassPresent("com.bumptech.glide.Glide");
        }
    }

    /**
     * isOpenSdkPresent returns false whenever the ttgame class exists, so at most one of the two
     * SDK variants ever reports present.
     */
    public abstract static class TtgameSupport {
        private static boolean isTtgameSdkPresent() {
            return ThirdPartySupport.isClassPresent("com.bytedance.ttgame.tob.optional.aweme.api.IAwemeService");
        }

        private static boolean isOpenSdkPresent() {
            if(isTtgameSdkPresent()) {
                return false;
            }

            return ThirdPartySupport.isClassPresent("com.bytedance.sdk.open.douyin.api.DouYinOpenApi");
        }

        public static boolean isTtgameAvailable(Context context) {
            // 系统版本与 target sdk 均高于 35 时不可用
            if (Build.VERSION.SDK_INT > 35 && PermissionUtils.getTargetSdkVersion(context) > 35) {
                return false;
            }

            // Past the version gate, availability is just the SDK class check.
            return isTtgameSdkPresent();
        }

        /**
         * Prefers ttgame over open. When the version gate makes ttgame unavailable while its class
         * is present, the open check also fails because of that class, so the tag is empty.
         */
        public static String getChannelTag(Context context) {
            if(context == null) {
                return "";
            }

            if(isTtgameAvailable(context)) {
                return "ttgame";
            }

            if(isOpenSdkAvailable(context)) {
                return "open";
            }

            return "";
        }

        public static boolean isOpenSdkAvailable(Context context) {
            return isOpenSdkPresent();
        }
    }

    public abstract static class PaySupport {

        /**
         * Requires the pay entry activity under the app's own package and the type 9 SDK probe,
         * which separately checks its own entry activity and SDK constant.
         */
        public static boolean isWeixinPayAvailable(Context context) {
            if(!ThirdPartySupport.isActivityRegistered(context, context.getPackageName() + ".wxapi.WXPayEntryActivity")) {
                return false;
            }

            return ThirdPartySupport.isSdkAvailable(context, 9);
        }

        public static boolean isDyPayPresent() {
            return isClassPresent("com.ss.android.dypay.api.DyPay");
        }

    }

    public abstract static class EpaySupport {
        public static boolean isEpayAvailable() {
            return isEpayPresent();
        }

        public static boolean isEpayPresent() {
            return isClassPresent("com.netease.epay.sdk.core.EpayHelper");
        }

        public static boolean isUnionPayPresent() {
            return isClassPresent("com.netease.nepaggregate.sdk.unionpay.UnionPayActivity");
        }

        /**
         * EpayHelper is touched only after the class check, so its absence yields an empty version
         * instead of an error.
         */
        public static String getSdkVersion() {
            if(isClassPresent("com.netease.epay.sdk.core.EpayHelper")) {
                return EpayHelper.getSdkVerisonName();
            } else {
                return "";
            }
        }

        /**
         * A null activity or a missing SDK does nothing; failures inside the preload are logged
         * and swallowed.
         */
        public static void preloadH5c(FragmentActivity activity) {
            if(activity == null) {
                return;
            }

            if(isClassPresent("com.netease.epay.sdk.core.EpayHelper")) {
                try {
                    EpayHelper.h5cPreload(activity);
                } catch (Throwable e) {
                    Logger2.logThrowable(e);
                }
            }
        }
    }

    public abstract static class AlipaySupport {

        /**
         * Both the pay and auth task classes must be present.
         */
        public static boolean isAlipaySdkAvailable() {
            return ThirdPartySupport.isClassPresent("com.alipay.sdk.app.PayTask")
                    && ThirdPartySupport.isClassPresent("com.alipay.sdk.app.OpenAuthTask");
        }

        /**
         * A null context, an empty app id or a missing API class skips registration; errors from
         * registration itself are logged.
         */
        public static void registerApp(Context context, String appId) {
            if(context == null) {
                return;
            }

            if(TextUtils.isEmpty(appId)) {
                return;
            }

            if(ThirdPartySupport.isClassPresent("com.alipay.sdk.app.AlipayApi")) {
                try {
                    AlipayApi.registerApp(context, appId);
                } catch (Throwable e) {
                    Logger2.logThrowable(e);
                }
            }
        }
    }

    /**
     * Each probe here that reads ConfigReader needs every listed config value as well as its SDK
     * class; a missing config value alone is enough to return false.
     */
    public abstract static class SocialSdkSupport {
        public static boolean isMobileAuthAvailable(Context context) {
            return isClassPresent("com.blizzard.mobile.auth.MobileAuth");
        }

        public static boolean isFacebookAvailable(Context context) {
            ConfigReader configReader = new ConfigReader(context);
            return configReader.hasValue(ConfigReader.Key.FACEBOOK_APP_ID) && ThirdPartySupport.isClassPresent("com.facebook.FacebookSdkVersion");
        }

        public static boolean isGoogleAvailable(Context context) {
            ConfigReader configReader = new ConfigReader(context);
            return configReader.hasValue(ConfigReader.Key.GOOGLE_SERVICE_CLIENT_ID)
                    && configReader.hasValue(ConfigReader.Key.GOOGLE_GMS_VERSION)
                    && ThirdPartySupport.isClassPresent("com.google.android.gms.common.api.GoogleApiClient");
        }

        /**
         * Reads the static SDK_VERSION field reflectively and requires an exact match with the
         * expected string; any reflection failure, including a missing class, returns false.
         */
        public static boolean isQqAvailable(Context context) {
            boolean isSdkAvailable = false;

            try {
                Class constantsClass = Class.forName("com.tencent.connect.common.Constants");
                isSdkAvailable = "3.5.14.lite".equals(constantsClass.getField("SDK_VERSION").get(constantsClass));
            } catch (Exception e) {
                isSdkAvailable = false;
            }

            return isSdkAvailable;
        }

        public static boolean isWeiboAvailable(Context context) {
            return ThirdPartySupport.isClassPresent("com.sina.weibo.sdk.openapi.IWBAPI");
        }

        public static boolean isTapTapAvailable() {
            return ThirdPartySupport.isClassPresent("com.taptap.sdk.login.TapTapLogin");
        }

        /**
         * Needs the entry activity registered under the app's package, then an exact match of the
         * SDK_INT constant read by reflection; a failure at any step, including unboxing a null
         * field value, returns false.
         */
        public static boolean isWeixinAvailable(Context context) {
            boolean isSdkAvailable = false;

            try {
                if(!ThirdPartySupport.isActivityRegistered(context, context.getPackageName() + ".wxapi.WXEntryActivity")) {
                    return false;
                }

                Class buildClass = Class.forName("com.tencent.mm.opensdk.constants.Build");
                Integer weixinSdkInt = (Integer)buildClass.getField("SDK_INT").get(buildClass);
                Logger2.debug("weixinSdkInt = " + weixinSdkInt);
                isSdkAvailable = (weixinSdkInt == 0x26081700);
            } catch (Exception e) {
                isSdkAvailable = false;
            }

            return isSdkAvailable;
        }
    }

    /**
     * Presence checks for optional modules, each a single class name.
     */
    public abstract static class ModuleSupport {
        /**
         * 防沉迷
         */
        public static boolean isAntiAddictionPresent() {
            return ThirdPartySupport.isClassPresent("com.netease.ntunisdk.aas.AntiAddiction");
        }

        public static boolean isCommonNetPresent() {
            return ThirdPartySupport.isClassPresent("com.netease.ntunisdk.evonet.CommonNet");
        }

        /**
         * 抖音分享
         */
        public static boolean isDouyinLinkPresent() {
            return ThirdPartySupport.isClassPresent("com.netease.ntunisdk.SdkDouyinLink");
        }

        /**
         * 抖音小游戏分享
         */
        public static boolean isDouyinMiniPresent() {
            return ThirdPartySupport.isClassPresent("com.netease.ntunisdk.SdkDouyinMini");
        }

        /**
         * 通知跨游戏登录
         */
        public static boolean isRelatedLoginPresent() {
            return ThirdPartySupport.isClassPresent("com.netease.mobile.link.relatelogin.RelatedLoginHandler");
        }

        /**
         * 模块接口管理
         */
        public static boolean isModulesManagerPresent() {
            return ThirdPartySupport.isClassPresent("com.netease.ntunisdk.modules.api.ModulesManager");
        }

        /**
         * 分享兼容
         */
        public static boolean isNgShareCompatPresent() {
            return ThirdPartySupport.isClassPresent("com.netease.ntunisdk.SdkNGShareCompat");
        }

        /**
         * 分享
         */
        public static boolean isNgSharePresent() {
            return ThirdPartySupport.isClassPresent("com.netease.ntunisdk.SdkNGShare");
        }
    }
}
