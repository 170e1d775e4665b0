/*
 * Translates an exception raised while a download item runs into the task's finishState and
 * httpCode, and for DNS failures may start an HTTP DNS request. setErrorCode walks an instanceof
 * chain to pick the pair. A SocketTimeoutException then overrides the httpCode and logs the task's
 * url, path and range. When the httpCode changed, the task is reported to its group's ner. The
 * private helpers run only from the two DNS branches: shouldDoHttpDns checks the config, pickHost
 * chooses the host, and doHttpDnsIfNeed starts HttpDnsTask2.
 */
package com.dev.downloader.utils;

import android.text.TextUtils;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.HttpCodeConst;
import com.dev.downloader.exception.DnsTimeoutException;
import com.dev.downloader.exception.JvmOOMException;
import com.dev.downloader.exception.NoNetworkException;
import com.dev.downloader.exception.TaskAlreadyExistException;
import com.dev.downloader.model.ConfigModel3;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.task.HttpDnsTask2;
import com.dev.downloader.task.ItemTask;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class ErrorStateUtil {
    public static void setErrorCode(ItemTask task, Exception e, String host) {
        // A task whose state is 12 is left untouched: no code is set, no DNS request runs and
        // nothing is reported to the group.
        if (12 == task.state) {
            return;
        }
        // Saved so the end of the method can tell whether this call changed the code, and report
        // to the group only then.
        short org_HttpCode = task.httpCode;
        if (e instanceof DnsTimeoutException) {
            task.finishState = ErrorState.DnsTimeout;
            task.httpCode = HttpCodeConst.Extras.DnsFailed.code;
            doHttpDnsIfNeed(task, host);
        } else if (e instanceof UnknownHostException) {
            task.finishState = ErrorState.InvalidDomain;
            task.httpCode = HttpCodeConst.Extras.DnsFailed.code;
            doHttpDnsIfNeed(task, host);
        } else if (e instanceof ConnectException) {
            // ConnectException is a subclass of SocketException, so it must be tested before the
            // SocketException branch to get ConnectFail rather than ConnectLost.
            task.finishState = ErrorState.LinkError;
            task.httpCode = HttpCodeConst.Extras.ConnectFail.code;
        } else if (e instanceof InterruptedIOException || e instanceof SocketTimeoutException) {
            // SocketTimeoutException also lands here because it extends InterruptedIOException.
            // The task's state decides between a read timeout (state -1) and a lost connection.
            if (-1 == task.state) {
                task.finishState = ErrorState.ReadContentTimeout;
                task.httpCode = HttpCodeConst.Extras.SocketTimeout.code;
            } else {
                task.finishState = ErrorState.LinkError;
                task.httpCode = HttpCodeConst.Extras.ConnectLost.code;
            }
        } else if (e instanceof NoNetworkException) {
            task.finishState = ErrorState.LinkError;
            task.httpCode = HttpCodeConst.Extras.NetworkLost.code;
        } else if (e instanceof SocketException) {
            task.finishState = ErrorState.LinkError;
            task.httpCode = HttpCodeConst.Extras.ConnectLost.code;
        } else if (e instanceof SSLPeerUnverifiedException || e instanceof SSLHandshakeException) {
            task.finishState = ErrorState.CertificateError;
            task.httpCode = HttpCodeConst.Extras.SslError.code;

            try {
                long serviceUtc = UniBaseUtil.getUniBaseTimeInUnix();
                long deviceUtc = System.currentTimeMillis() / 1000;
                // 3 * 60 * 60 is 10800 seconds. A device clock 11000 s away from the service time
                // marks the SSL failure with the time-difference code. Any failure while fetching
                // the service time keeps the plain SslError code.
                if ((Math.abs(deviceUtc - serviceUtc)) >= 3 * 60 * 60) {
                    task.httpCode = HttpCodeConst.Extras.SslErrorWhenDiffTime.code;
                }
            } catch (Throwable throwable) {
                // ignore
            }
        } else if (e instanceof JvmOOMException) {
            task.finishState = ErrorState.InternalMemoryNotEnough;
            task.httpCode = HttpCodeConst.Extras.Unknown.code;
        } else if (e instanceof TaskAlreadyExistException) {
            task.finishState = ErrorState.TaskAlreadyExist;
            task.httpCode = HttpCodeConst.Extras.Unknown.code;
        } else {
            task.finishState = ErrorState.UnknownError;
            task.httpCode = HttpCodeConst.Extras.Unknown.code;
        }

        // Overrides the code chosen above. A SocketTimeoutException with a state other than -1
        // keeps finishState LinkError but ends with SocketTimeout instead of ConnectLost.
        if (e instanceof SocketTimeoutException) {
            task.httpCode = HttpCodeConst.Extras.SocketTimeout.code;

            DownFile downFile = task.downFile;
            LogUtil.i("ErrorStateUtil", "(" + android.os.Process.myPid() + ") Download Params=\""
                    + downFile.targeturl + " Filepath=\"" + downFile.filepath + "\" Range=" + task.range
                    + " Status==" + task.finishState.code
                    + " Error=\"timeout\"");
        }

        // Only a changed code is appended, so a repeat of the same error on the same task adds no
        // entry. The group reference must exist and resolve to an object.
        if (org_HttpCode != task.httpCode) {
            if (task.groupRef != null && task.groupRef.get() != null) {
                task.groupRef.get().ner.append(task, host);
            }
        }
    }

    /**
     * True only when the download's config and its hostOption exist and resolveMode is 1. These
     * null checks are what let pickHost read config without checking it again.
     */
    private static boolean shouldDoHttpDns(ItemTask task) {
        ConfigModel3 config = task.downFile.base.config;
        if (config == null || config.hostOption == null
                || 1 != config.hostOption.resolveMode) {
            return false;
        }
        return true;
    }

    /**
     * Prefers the caller's host. When that host is null or empty, the host parsed from the target
     * url is passed with the file's mirror index to config.pickHost, which returns the name to
     * resolve.
     */
    private static String pickHost(ItemTask task, String host) {
        if (!TextUtils.isEmpty(host)) {
            return host;
        }
        String url = task.downFile.targeturl;
        String parsedHost = Untitles.simpleGetHostFromUrl(url);
        return task.downFile.base.config.pickHost(parsedHost, task.downFile.getMirrorIndex());
    }

    /**
     * Called only from the two DNS failure branches. An empty picked host skips the request, and
     * syncReqIfNecessary is called before setErrorCode goes on to its later steps.
     */
    private static void doHttpDnsIfNeed(ItemTask task, String host) {
        if (shouldDoHttpDns(task)) {
            String pickedHost = pickHost(task, host);
            if (!TextUtils.isEmpty(pickedHost)) {
                HttpDnsTask2 httpDnsTask = new HttpDnsTask2(task.downFile.base, pickedHost);
                httpDnsTask.syncReqIfNecessary();
            }
        }
    }
}
