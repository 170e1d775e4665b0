/*
 * Holds the anti-addiction settings and runtime state shared across the module: timing constants,
 * game and device identifiers, the API host, status flags and the floating window layout. init
 * fills identifiers only where they are still empty and guarantees a channel handler, whose
 * duration-check flag then sets aasMode. setLoginChannelApi replaces the handler and recomputes
 * aasMode the same way. Later server data changes the host, texts and modes through the update and
 * set methods. Only setAasMode is synchronized; the rest are public fields read and written
 * without locking.
 */
package com.netease.ntunisdk.aas;

import android.text.TextUtils;
import android.util.Base64;

import com.netease.ntunisdk.aas.channel.ChannelHandler;
import com.netease.ntunisdk.aas.channel.DefaultChannelHandler;
import com.netease.ntunisdk.aas.channel.HuaweiChannelHandler;
import com.netease.ntunisdk.aas.hw.HWChannelApi;
import com.netease.ntunisdk.aas.wigdet.AasLog;

public class AASConfig {
    public final static  long UPDATE_FLOAT_TIME_INTERVAL = 3;  //悬浮窗刷新时间
    public final static int TOAST_DURATION_TIME = 5000;          //toast显示时间
    /**
     * Channel name used when none is given; any other non-empty channel counts as third-party in
     * is3rdLoginChannel.
     */
    public final static  String DEFAULT_LOGIN_CHANNEL = new String(Base64.decode("bmV0ZWFzZQ==",Base64.DEFAULT));
    /**
     * DotTimer.configure passes this as the repeat delay of its tick task; the unit is whatever
     * the scheduler uses.
     */
    public  final static long DOT_TIME_INTERVAL = 10;
    public  final static long NETWORK_RETRY_TIME_OUT = 2 * 60 * 1000L;		//网络请求重试最大超时时间(2分钟)
    public  final static long NETWORK_ERROR_SLEEP = 10 * 1000L;			//网络错误重试间隔(10秒)
    public  final static long NETWORK_FAILED_SLEEP = 10 * 1000L;			//网络请求失败重试间隔(10秒)
    public  final static long APP_KEEP_LIVE= 60 ;
    public  final static long RESTORE_REAL_NAME_WAIT_FOR_RESULT = 1000;
    public  final static long TOAST_SHOW_AT_TIME = 900;
    public  final static long RESTORE_REAL_NAME_WAIT_FOR_ON_PAUSE = 1000;

    public String gameId;
    public String apiKey;
    public String loginChannel; 		//登录渠道
    public String udid;				//设备号
    public String mainApiPrefix;		//防沉迷接口地址
    public boolean hasFetchConfig;		//是否已经拉取配置
    /**
     * Only 0 is treated as closed by isAASClose; every other value, including the default 1,
     * counts as open.
     */
    public int status = 1;                //防沉迷状态码：0 关闭
    /**
     * Overwritten from the channel handler's duration-check flag by init and setLoginChannelApi,
     * and directly by setAasMode.
     */
    public boolean aasMode = false;
    public boolean enforceAas = true;
    public String aasModeMessage;
    public String aasModeTitle;
    public boolean floatEnabled = true;
    public int floatXGravity = 0;      //防沉迷悬浮窗位置,水平方向, 有效值 1-3
    public int floatYGravity = 0;      //防沉迷悬浮窗位置,垂直方向, 有效值 1-3
    public int floatXOffset;           //防沉迷悬浮窗位置, X偏移
    public int floatYOffset;           //防沉迷悬浮窗位置, Y偏移
    public boolean countDownEnabled = false;
    public boolean restrictedMode = false;
    public String unRealNameText;
    public String unRealNameSubText;

    /**
     * Null until init defaults it or setLoginChannelApi picks one; init never replaces a handler
     * already set.
     */
    public ChannelHandler channelStub;

    public String skinPath;
    public boolean debugMode = false;

    /**
     * 仅在对应字段为空时填入参数值，并在未设置渠道处理器时使用默认处理器
     */
    public void init(String gameId,
                     String key,
                     String sysChannel,
                     String uuid,
                     String host){

        // A field that is already non-empty wins over the argument: gameId "a" with argument "b"
        // stays "a", so a second init call never overwrites earlier values.
        this.gameId = !(TextUtils.isEmpty(this.gameId)) ? this.gameId: gameId;
        this.apiKey = !(TextUtils.isEmpty(this.apiKey)) ? this.apiKey: key;
        this.loginChannel = !(TextUtils.isEmpty(this.loginChannel)) ? this.loginChannel: sysChannel;
        this.udid = !(TextUtils.isEmpty(this.udid)) ? this.udid: uuid;
        this.mainApiPrefix = !(TextUtils.isEmpty(this.mainApiPrefix)) ? this.mainApiPrefix: host;

        if(channelStub == null){
            AasLog.logger.i(AasLog.formatLog("AAS-Channel","channelBuilder default stub"));
            channelStub = new DefaultChannelHandler();
        }

        aasMode = channelStub.isDurationCheckEnabled();

    }

    /**
     * 获取当前配置下游戏的gameId
     */
    public String getGameId(){
        return gameId;
    }
    /**
     * 获取当前配置下游戏的渠道
     */
    public String getLoginChannel(){
        return loginChannel;
    }

    public String getApiKey(){
        return apiKey;
    }

    /**
     * <p>获取当前配置下游戏的设备udid</p>
     */
    public String getUdid() {
        return udid;
    }

    /**
     * 获取当前配置下游戏的接口地址
     */
    public String getMainApiPrefix() {
        return mainApiPrefix;
    }

    /**
     * 判断是否拉取了防沉迷配置
     */
    public boolean isHasFetchConfig() {
        return hasFetchConfig;
    }

    /**
     * 设置已拉取防沉迷配置标记
     * @param hasFetchConfig 是否拉取配置
     */
    public void setHasFetchConfig(boolean hasFetchConfig) {
        this.hasFetchConfig = hasFetchConfig;
    }

    /**
     * 设置防沉迷状态
     * @param status
     */
    public void setStatus(int status){
        this.status = status;
    }

    /**
     * 防沉迷状态是否为关闭
     */
    public boolean isAASClose(){
        return status == 0;
    }

    /**
     * 接口地址已配置且 ActivityTracker 已注册时返回true
     */
    public boolean isAASReady(){
        // Both are required: an empty host, or an unregistered ActivityTracker, means not ready.
        return !TextUtils.isEmpty(mainApiPrefix) && ActivityTracker.isRegistered;
    }

    /**
     * 设置防沉迷模式
     *
     * @param duration   计时模式
     * @param restricted 是否强制
     * @param aasTitle   提示标题
     * @param aasMessage 提示信息
     *
     */
    public synchronized void setAasMode(boolean duration, boolean restricted, String aasTitle, String aasMessage) {
        enforceAas = restricted;
        aasModeTitle = aasTitle;
        aasMode = duration;
        aasModeMessage = aasMessage;
    }

    public void setLoginChannel(String loginChannel){
        // Null or empty input falls back to DEFAULT_LOGIN_CHANNEL, so a channel set here is never
        // empty and never third-party by default.
        if(TextUtils.isEmpty(loginChannel)){
            loginChannel = DEFAULT_LOGIN_CHANNEL;
        }
        this.loginChannel = loginChannel;
    }

    public void setLoginChannelApi(AasCallback loginChannelApi){
        ChannelHandler stub = null;
        // Only an HWChannelApi gets its specialized handler; any other callback, including null,
        // gets the default handler.
        if(loginChannelApi instanceof HWChannelApi){
            AasLog.logger.i(AasLog.formatLog("AAS-Channel","channelBuilder hw stub"));
            stub = new HuaweiChannelHandler((HWChannelApi) loginChannelApi);
        }else{
            AasLog.logger.i(AasLog.formatLog("AAS-Channel","channelBuilder default stub"));
            stub = new DefaultChannelHandler();
        }

        channelStub = stub;
        aasMode = channelStub.isDurationCheckEnabled();
    }

    public static boolean is3rdLoginChannel(String loginChannel){
        // Null or empty returns false, DEFAULT_LOGIN_CHANNEL returns false, and any other
        // non-empty name returns true.
        return !TextUtils.isEmpty(loginChannel) && !DEFAULT_LOGIN_CHANNEL.equals(loginChannel);

    }

    public boolean is3rdLoginChannel(){
        return is3rdLoginChannel(loginChannel);
    }

    public String getSkinPath(){
        return skinPath;
    }

    public void updateMainHost(String redirectHost){
        // An empty redirect host is ignored and the current host is kept.
        if(!TextUtils.isEmpty(redirectHost)){
            mainApiPrefix = redirectHost;
            String log = "updateMainHost host=" + mainApiPrefix;
            AasLog.logger.i(AasLog.formatLog("AAS-Core",log));
        }
    }

    public void updateUnRealNameText(String buffer, String subText) {
        // Each text is replaced on its own, and only by a non-empty value.
        if (!TextUtils.isEmpty(buffer)) {
            unRealNameText = buffer;
        }
        if (!TextUtils.isEmpty(subText)) {
            unRealNameSubText = subText;
        }
    }

    public boolean showCountDown() {
        // The countdown needs both timing mode and the countDownEnabled flag.
        return aasMode && countDownEnabled;
    }

    public int getFloatXGravity() {
        return floatXGravity;
    }

    public int getFloatYGravity() {
        return floatYGravity;
    }

    public int getFloatXOffset() {
        return floatXOffset;
    }

    public int getFloatYOffset() {
        return floatYOffset;
    }

    public boolean isFloatGravityValid() {
        // Both axes must be in 1 to 3; the default 0 on either axis makes the position invalid.
        return floatXGravity >= 1 && floatXGravity <= 3 && floatYGravity >= 1 && floatYGravity <= 3;
    }
}
