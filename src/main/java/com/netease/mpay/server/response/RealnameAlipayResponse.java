/*
 * Adds the masked name, region, masked id number and verify ticket to a realname answer.
 */
package com.netease.mpay.server.response;

public class RealnameAlipayResponse extends RealnameResponse {
    public String maskRealname;
    public String idRegion;
    public String maskIdNum;
    public String verifyTicket;
}
