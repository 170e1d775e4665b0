/* Stand-in for the DouYin open SDK (no registry serves it): what a share's media content holds. */
package com.bytedance.sdk.open.aweme.base;

import android.os.Bundle;

public interface MediaObject {
    /** Puts the media's paths (content URIs or file paths) into the request. */
    void toBundle(Bundle bundle);
}
