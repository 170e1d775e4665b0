/*
 * Holds the aas_guide and age_range values that ClientQueryRequest parses.
 */
package com.netease.ntunisdk.aas.net;

public final class ClientQueryResponse extends ApiResponse2 {

    public int aasGuide;

    public int ageRange;

}
