/*
 * Names the server's login type numbers, and toName turns a number back into its name for logs.
 */
package com.netease.mpay.storage.consts;

/**
 * Login types, as the server numbers them.
 */
public abstract class LoginTypes {
    public static final int GUEST = 1;
    public static final int MOBILE = 2;
    public static final int WEIBO = 3;
    public static final int FACEBOOK = 4;
    public static final int GOOGLE = 5;
    public static final int QUICK_LOGIN = 7;
    public static final int WEIXIN = 9;
    public static final int QQ = 10;
    public static final int QR_CODE = 14;
    public static final int MOBILE_AUTH = 18;
    public static final int YIXIN = 19;
    public static final int DOUYIN = 21;
    public static final int MO = 23;
    public static final int GL_AUTH = 24;
    public static final int TAPTAP = 33;

    /** The name for logs; "UNKNOWN(n)" for a number not listed. */
    public static String toName(int type) {
        // Every constant has its own case here. For example, toName(9) gives "WEIXIN", and
        // toName(6), which isn't listed, gives "UNKNOWN(6)". A new constant needs a case of its
        // own, or it logs as UNKNOWN.
        switch (type) {
            case GUEST: return "GUEST";
            case MOBILE: return "MOBILE";
            case WEIBO: return "WEIBO";
            case FACEBOOK: return "FACEBOOK";
            case GOOGLE: return "GOOGLE";
            case QUICK_LOGIN: return "QUICK_LOGIN";
            case WEIXIN: return "WEIXIN";
            case QQ: return "QQ";
            case QR_CODE: return "QR_CODE";
            case MOBILE_AUTH: return "MOBILE_AUTH";
            case YIXIN: return "YIXIN";
            case DOUYIN: return "DOUYIN";
            case MO: return "MO";
            case GL_AUTH: return "GL_AUTH";
            case TAPTAP: return "TAPTAP";
            default: return "UNKNOWN(" + type + ")";
        }
    }
}
