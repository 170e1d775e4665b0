/*
 * Each constant pairs a numeric code with a short English desc. The adapters put code in the JSON
 * "code" field and use desc as the "error" text when there is no better message. Ready, with code
 * -1, is what a job's check must return for the job to start. A few states are only notices, which
 * leave the job running.
 */
package com.dev.downloader.constant;

/**
 * The states of a job and of its files. code is the number in the callback JSON ("code") and in
 * the reports; 0 is success. A job that ends for want of storage ends with 5.
 */
public enum ErrorState {
    Ready(-1, "ready"),
    Success(0, "success"),
    InvalidParams(1, "invalid params"),
    NoDownfileOrDownlist(2, "no downfile or downlist"),
    DuplicatedDownFile(3, "duplicated downfile"),
    CfgFileDownloadFailed(4, "config file download failed, default config used"),
    JobFailDoneForStorage(5, "job failed for storage"),
    JobFailDone(6, "job done with failed files"),
    JobFailDoneForNetwork(7, "job failed for network"),
    JobCancel(8, "job canceled"),
    Cancel(9, "canceled"),
    Cancel_But_No_Downloading(10, "cancel, but nothing is downloading"),
    AppendCancel(11, "append canceled"),
    AppendCancelForNetwork(12, "append canceled for network"),
    NetworkLost(13, "network lost"),
    Append_But_No_Network(14, "append, but no network"),
    SpaceNotEnough(15, "space not enough"),
    LinkError(16, "link error"),
    UnknownError(17, "unknown error"),
    DnsTimeout(18, "dns timeout"),
    InvalidDomain(19, "invalid domain"),
    ReadContentTimeout(20, "read content timeout"),
    CertificateError(21, "certificate error"),
    InternalMemoryNotEnough(22, "internal memory not enough"),
    TaskAlreadyExist(23, "task already exists");

    /**
     * Codes are all distinct and run from -1 to 23 in declaration order.
     */
    public final int code;
    public final String desc;

    ErrorState(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
