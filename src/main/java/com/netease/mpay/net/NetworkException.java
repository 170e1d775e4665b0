/*
 * Checked exception carrying an int error code, the cause's message, and whether the code is one
 * that DnsErrorChecker treats as DNS-related.
 */
package com.netease.mpay.net;

/**
 * 网络请求异常类。
 *
 * 包含错误码和详细错误信息。
 *
 */
public class NetworkException extends Exception {

    /** 错误码 */
    private final int errorCode;

    /** 原始错误消息（用于调试） */
    private final String originalMessage;

    /** 是否疑似 DNS 错误（errorCode is 101/102/104/3） */
    private final boolean suspectedDnsError;

    public NetworkException(int errorCode, String message, Throwable cause) {
        // Example: code 101 with a null message and null cause gives "Network error: 101", a null
        // originalMessage and suspectedDnsError true.
        super(message != null ? message : "Network error: " + errorCode, cause);
        this.errorCode = errorCode;
        this.originalMessage = cause != null ? cause.getMessage() : null;
        // Computed once here, so the flag always follows the error code given at construction.
        this.suspectedDnsError = DnsErrorChecker.isDnsErrorCode(errorCode);
    }


    /**
     * 获取错误码。
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * 判断是否疑似 DNS 错误（errorCode is 101/102/104/3）。
     */
    public boolean isSuspectedDnsError() {
        return suspectedDnsError;
    }

    @Override
    public String toString() {
        return "NetworkException{" +
                "errorCode=" + errorCode +
                ", message='" + getMessage() + '\'' +
                ", originalMessage='" + originalMessage + '\'' +
                ", suspectedDnsError=" + suspectedDnsError +
                '}';
    }

    public static abstract class DnsErrorChecker {
        /**
         * Exactly four codes match; any other value, including negative codes, returns false.
         */
        public static boolean isDnsErrorCode(int errorCode) {
            return (errorCode == 101 ||
                    errorCode == 102 ||
                    errorCode == 104 ||
                    errorCode == 3);
        }
    }
}
