/*
 * Lists the two request verbs that the HttpClient methods accept.
 */
package com.netease.ntunisdk.modules.canary.http;

public enum HttpMethod {
    GET,
    POST
}
