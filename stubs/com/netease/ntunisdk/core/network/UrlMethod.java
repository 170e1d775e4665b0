/* Stand-in for the maker's core library (not part of this project): HTTP methods. */
package com.netease.ntunisdk.core.network;

public enum UrlMethod {
    GET,
    POST
}
