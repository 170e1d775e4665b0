/*
 * A signing hook the host implements; AasBaseRequest passes its header map, the game id, the API
 * path and the POST body.
 */
package com.netease.ntunisdk.aas;

import java.util.Map;

/**
 * Signs a request for the anti-addiction server: puts the signature into paramsMap. Returns false
 * when it could not sign.
 */
public interface JFGasSignHandler {
    boolean addJFGasSign(Map<String, String> paramsMap, String streamId, String subStreamId, String jgwSwText);
}
