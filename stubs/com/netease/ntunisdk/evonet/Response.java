/*
 * Stand-in for the maker's network library (evonet, not part of this project): a request's
 * outcome. httpCode is 0 and throwable set when no answer came.
 */
package com.netease.ntunisdk.evonet;

import java.util.List;
import java.util.Map;

public class Response {
    public int httpCode;
    public String httpBody;
    public Map<String, List<String>> headers;
    public Throwable throwable;
}
