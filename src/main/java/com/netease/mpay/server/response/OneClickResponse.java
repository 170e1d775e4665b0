/*
 * Adds the mobile number and whether it is registered to a verified SMS answer.
 */
package com.netease.mpay.server.response;

public class OneClickResponse extends VerifySmsResponse {
    public String mobile;
    public boolean registered;
}
