/*
 * Releases any resource object by checking its runtime type and making the matching close,
 * shutdown, recycle or release call. AutoCloseable is tested first, so a type that implements it
 * is closed, never released. Unsupported types reach UnsupportedHelper, which throws
 * IllegalArgumentException. Every throwable, checked or not, is rethrown unchanged through
 * sneakyThrow.
 */
package com.netease.ntunisdk.unifix.util;

import android.content.ContentProviderClient;
import android.content.res.TypedArray;
import android.drm.DrmManagerClient;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;

public final class ResourceCloser {
    public static void close2(Object target) {
        try {
            // A null target matches none of the instanceof tests, so it falls through to the
            // unsupported-type path.
            if (target instanceof AutoCloseable) {
                ((AutoCloseable) target).close();
                return;
            }
            if (target instanceof ExecutorService) {
                // This call blocks until the executor terminates.
                ExecutorShutdown.shutdownAndAwait((ExecutorService) target);
                return;
            }
            if (target instanceof TypedArray) {
                ((TypedArray) target).recycle();
                return;
            }
            if (target instanceof MediaMetadataRetriever) {
                ((MediaMetadataRetriever) target).release();
                return;
            }
            if (target instanceof MediaDrm) {
                ((MediaDrm) target).release();
                return;
            }
            if (target instanceof DrmManagerClient) {
                ((DrmManagerClient) target).release();
                return;
            }
            if (target instanceof ContentProviderClient) {
                ((ContentProviderClient) target).release();
                return;
            }

            UnsupportedHelper.throwUnsupported(target);
            throw null;
        } catch (Throwable e) {
            // sneakyThrow always throws, so this throw is never reached; it only gives the method
            // an ending without a return value.
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable, including checked ones, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
