package com.netease.ntunisdk.aas;

import com.netease.ntunisdk.aas.net.ApiResponse2;
import com.netease.ntunisdk.aas.net.GameStateResponse;

/**
 * aas sdk 处理结果回调接口
 */
@SuppressWarnings("unused")
public interface AASListener {
   /**
     * enter 成功时调用该方法
     *
     * @param event            aas 发送的 enter 事件
     * @param gameStateResponse aas 返回的响应
     */
    void onEnterSuccess(GameEvent event, GameStateResponse gameStateResponse);

   /**
     * aas sdk 查询成功
     *
     * @param event            aas 发送的查询事件
     * @param apiResponse      aas 返回的查询响应
     */
    void onQuerySuccess(GameEvent event, ApiResponse2 apiResponse);

   /**
     * aas sdk 计时成功，每次计时完成后调用该方法
     *
     * @param event            aas 发送的计时事件
     * @param gameStateResponse aas 返回的计时响应
     */
    void onTimingSuccess(GameEvent event, GameStateResponse gameStateResponse);

    /**
     * aas 运行错误回调
     * @param event 出错的事件
     * @param quitReason 错误原因
     */
    void onAASError(GameEvent event, QuitReason quitReason, String message);

    /**
     * 事件队列被重置时调用，eventStr 为引起重置的 event 的 json
     */
    @SuppressWarnings("all")
    void onResetData(String eventStr);

}
