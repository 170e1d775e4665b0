package com.netease.ntunisdk.aas;

/**
 * 游戏时间耗尽、各种错误码、登出超时等导致退出的时候，触发 AAS 对应的 error，
 * 游戏可以根据这个 QuitReason 自行做后续处理
 */
public enum QuitReason {
    /**
     * 用户由于登出/切换账号游戏结束
     */
    USER_LOGOUT,
    /**
     * 当前角色不再需要 AAS
     */
    STOP_AAS,
    /**
     * 一般原因导致游戏结束
     */
    NORMAL,
    /**
     * 因未实名而导致游戏结束
     */
    FORCE_REAL_NAME,
    /**
     * 超时导致游戏结束
     */
    TIME_OUT_FOR_AAS,

}
