/*
 * Runs one GameEvent's request as a Runnable and reports the outcome to an EventExecuteCallback.
 * Each pass builds the request from the event, fetches it with at most one DNS-fallback retry, and
 * routes the reply: a 200 goes to handleGameState and other codes go to dispatchError. The task
 * returns as soon as one of them has called the callback. Passes that end without a callback are
 * retried every 10 seconds for about two minutes, except for the single-attempt event types. When
 * retrying stops, the task reports error 400 with status 3.
 */
package com.netease.ntunisdk.aas.net;

import android.app.Activity;
import android.os.SystemClock;

import com.netease.ntunisdk.aas.AntiAddiction;
import com.netease.ntunisdk.aas.EventExecuteCallback;
import com.netease.ntunisdk.aas.GameEvent;
import com.netease.ntunisdk.aas.GameEventType;
import com.netease.ntunisdk.aas.wigdet.AasLog;
import com.netease.ntunisdk.core.httpdns.HttpDnsAgent;
import com.netease.ntunisdk.core.logs.Logger;
import com.netease.ntunisdk.core.model.ApiCallException;
import com.netease.ntunisdk.core.model.ApiError;
import com.netease.ntunisdk.core.network.ResolveDnsResult;
import com.netease.ntunisdk.core.network.Utils;

public final class NetTask implements Runnable {

    public final GameEvent event;
    public final EventExecuteCallback callback;

    public NetTask(GameEvent event, EventExecuteCallback callback) {
        this.event = event;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Start time on the monotonic elapsed clock, used to cap the retry window at 120000 ms.
        long startMills = SystemClock.elapsedRealtime();
        boolean retry = false;
        do {
            try {
                AasLog.logger.d(AasLog.formatLog("AAS-Net", "NetTask run"), new Object[]{event});
                ApiResponse2 response = fetchResponse();
                // A 200 reply that is not a GameStateResponse goes straight to onSuccess. A
                // GameStateResponse ends the task only if handleGameState handled its event type;
                // otherwise control falls through to the retry checks below.
                if (response.code == 200) {
                    if (response instanceof GameStateResponse) {
                        if (handleGameState(((GameStateResponse) response))) {
                            return;
                        }
                    } else {
                        callback.onSuccess(response);
                        return;
                    }
                } else {
                    // A non-200 reply ends the task only when dispatchError recognises the pair of
                    // event type and code. Unmatched codes, and non-200 replies of other response
                    // types, go on to the retry checks.
                    if (response instanceof GameStateResponse) {
                        if (dispatchError(((GameStateResponse) response).code, ((GameStateResponse) response).subcode, ((GameStateResponse) response).msg, ((GameStateResponse) response).realNameStatus)) {
                            return;
                        }
                    }
                }
            } catch (ApiCallException e) {
                Logger logger = AasLog.logger;
                logger.w(AasLog.formatLog("AAS-Net", "NetTask run failed"));
                logger.logStackTrace(e);
            } catch (StopRetryException e) {
                // fetchResponse raises this when the event yields no request. Its stopCode is 1,
                // so the loop exits at once and the final onError fires.
                if (e.stopCode == 1) {
                    retry = false;
                    break;
                }
            } catch (Throwable e) {
                Logger logger = AasLog.logger;
                logger.e(AasLog.formatLog("AAS-Net", "NetTask run failed"));
                logger.logStackTrace(e);
            }

            // These event types get a single attempt. After one failed pass they skip the wait and
            // report the final error.
            if (event.type == GameEventType.INIT || event.type == GameEventType.IS_NEED_REALNAME || event.type == GameEventType.CHECK_ENTER || event.type == GameEventType.CHECK_QUERY) {
                retry = false;
                break;
            }
            long endMills = SystemClock.elapsedRealtime();
            // Retries only while less than 120 s have passed since the first attempt, and both
            // timestamps must be positive. For example, a pass failing at 115000 ms sets retry,
            // sleeps 10 s and tries again at about 125000 ms. A failure on that try clears retry,
            // but the 10 s sleep still runs before the loop exits.
            if (startMills > 0 && endMills > 0 && (endMills - startMills) < 120000) {
                retry = true;
            } else {
                retry = false;
            }

            // Both branches wait 10 s before the next pass. An interrupt cuts the wait short and
            // is only logged.
            Activity activity = AntiAddiction.getInstance().getGameActivity();
            if (Utils.isNetConnected(activity)) {
                try {
                    Thread.sleep(10000);//10s
                } catch (InterruptedException e) {
                    Logger logger = AasLog.logger;
                    logger.w(AasLog.formatLog("AAS-Net", "retry sleep interrupted"));
                    logger.logStackTrace(e);
                }
            } else {
                try {
                    Thread.sleep(10000);//10s
                } catch (InterruptedException e) {
                    Logger logger = AasLog.logger;
                    logger.w(AasLog.formatLog("AAS-Net", "retry sleep interrupted"));
                    logger.logStackTrace(e);
                }
            }

        } while (retry);

        // Reached whenever the loop ends without a callback: a single-attempt event type, a
        // StopRetryException, or an expired retry window.
        callback.onError(400, "", 3);
    }

    /**
     * A null request from the event ends all retrying through StopRetryException. Otherwise the
     * fetch may fall back to HTTP DNS once.
     */
    public final ApiResponse2 fetchResponse() throws StopRetryException {
        AasBaseRequest request = event.generateAASRequest();
        if (request == null) {
            throw new StopRetryException();
        }

        return fetchWithDnsFallback(request, true);
    }

    /**
     * On ApiCallException, switches to HTTP DNS and calls itself again with the fallback turned
     * off, so the recursion is at most two deep. The switch happens only if the SdkBase class is
     * installed, the network is connected and switchDnsMode returns true; otherwise the exception
     * goes back to run. A null resolve result skips setResolveDnsResult before the second try.
     */
    public static ApiResponse2 fetchWithDnsFallback(AasBaseRequest request, boolean allowDnsFallback) {
        try {
            return (ApiResponse2) request.fetch();

        } catch (ApiCallException e) {
            // A missing ApiError is replaced by an empty one so the log line can still read its
            // code and reason.
            ApiError error = e.getError() != null ? e.getError() : new ApiError();
            Logger logger = AasLog.logger;
            logger.w(AasLog.formatLog("AAS-Net", new StringBuilder()
                    .append("ApiCallException")
                    .append(" ")
                    .append("code=")
                    .append(e.errorCode)
                    .append(" ")
                    .append("errCode=")
                    .append(error.getCode())
                    .append(" ")
                    .append("reason=")
                    .append(error.getReason())
                    .toString()));

            logger.logStackTrace(e);
            Activity activity = AntiAddiction.getInstance().getGameActivity();
            if (allowDnsFallback && com.netease.ntunisdk.core.others.Utils.isClassInstalled("com.netease.ntunisdk.base.SdkBase") && Utils.isNetConnected(activity) && HttpDnsAgent.switchDnsMode(activity, request.getUrl())) {
                ResolveDnsResult resolveDnsResult = HttpDnsAgent.resolveDnsResult(request.getUrl());
                if (resolveDnsResult != null) {
                    request.setResolveDnsResult(resolveDnsResult);
                }

                return fetchWithDnsFallback(request, false);
            } else {
                throw e;
            }
        }
    }

    /**
     * Returns true once the callback has been called for a CHECK_ENTER, ENTER, TIMING or QUIT
     * event. For any other type, or a null event, it returns false and run goes on to its retry
     * checks. ENTER with subcode 4 or 8, TIMING with 4 and QUIT with 4 report onError(200), and
     * TIMING with 2 reports onError(406). Every other subcode goes to onSuccess, and CHECK_ENTER
     * always does.
     */
    public final boolean handleGameState(GameStateResponse stateResponse) {
        if (event != null) {
            if (GameEventType.CHECK_ENTER == event.type) {
                if (event.type == GameEventType.CHECK_ENTER) {
                    callback.onSuccess(stateResponse);
                    return true;
                }
            } else if (GameEventType.ENTER == event.type) {
                if (event.type == GameEventType.ENTER) {
                    if (stateResponse.subcode == 4 || stateResponse.subcode == 8) {
                        callback.onError(200, stateResponse.msg, stateResponse.realNameStatus);
                    } else {
                        //ok
                        callback.onSuccess(stateResponse);
                    }
                    return true;
                }
            } else if (GameEventType.TIMING == event.type) {
                if (event.type == GameEventType.TIMING) {
                    if (stateResponse.subcode == 2) {
                        callback.onError(406, stateResponse.msg, stateResponse.realNameStatus);
                    } else if (stateResponse.subcode == 4) {
                        callback.onError(200, stateResponse.msg, stateResponse.realNameStatus);
                    } else {
                        //ok
                        callback.onSuccess(stateResponse);
                    }
                    return true;
                }
            } else if (GameEventType.QUIT == event.type) {
                if (event.type == GameEventType.QUIT) {
                    if (stateResponse.subcode == 4) {
                        callback.onError(200, stateResponse.msg, stateResponse.realNameStatus);
                    } else {
                        //ok
                        callback.onSuccess(stateResponse);
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Turns a non-200 server code and subcode into a callback error code and returns whether it
     * did so. CHECK_ENTER always ends here: under code 405, subcode 4 or 8 maps to 405, 3 to 401,
     * 9 to 402, 11 to 403, 10 to 404 and any other to 420, and every other code maps to 400. ENTER
     * uses the same 405 table and maps 400 to 400. TIMING maps 411 with subcode 1 or 2 to 100 and
     * other subcodes to 420. QUIT maps only 400. Any other code returns false and leaves the pass
     * to the retry logic.
     */
    public final boolean dispatchError(int code, int subCode, String msg, int realNameStatus) {
        if (event != null) {
            if (GameEventType.CHECK_ENTER == event.type) {
                if (code == 405) {
                    switch (subCode) {
                        case 8:
                        case 4:
                            callback.onError(405, msg, realNameStatus);
                            break;
                        case 3:
                            callback.onError(401, msg, realNameStatus);
                            break;
                        case 9:
                            callback.onError(402, msg, realNameStatus);
                            break;
                        case 11:
                            callback.onError(403, msg, realNameStatus);
                            break;
                        case 10:
                            callback.onError(404, msg, realNameStatus);
                            break;
                        default:
                            callback.onError(420, msg, realNameStatus);
                            break;
                    }
                } else {
                    callback.onError(400, msg, realNameStatus);
                }
                return true;
            } else if (GameEventType.ENTER == event.type) {
                if (code == 405) {
                    switch (subCode) {
                        case 8:
                        case 4:
                            callback.onError(405, msg, realNameStatus);
                            break;
                        case 3:
                            callback.onError(401, msg, realNameStatus);
                            break;
                        case 9:
                            callback.onError(402, msg, realNameStatus);
                            break;
                        case 11:
                            callback.onError(403, msg, realNameStatus);
                            break;
                        case 10:
                            callback.onError(404, msg, realNameStatus);
                            break;
                        default:
                            callback.onError(420, msg, realNameStatus);
                            break;
                    }
                    return true;
                } else if (code == 400) {
                    callback.onError(400, msg, realNameStatus);
                    return true;
                } else {
                    return false;
                }
            } else if (GameEventType.TIMING == event.type) {
                if (code == 411) {
                    switch (subCode) {
                        case 1:
                        case 2:
                            callback.onError(100, msg, realNameStatus);
                            break;
                        default:
                            callback.onError(420, msg, realNameStatus);
                            break;
                    }
                    return true;
                } else {
                    return false;
                }
            } else if (GameEventType.QUIT == event.type) {
                if (code == 400) {
                    callback.onError(400, msg, realNameStatus);
                    return true;
                } else {
                    return false;
                }
            }
        }

        return false;
    }

}
