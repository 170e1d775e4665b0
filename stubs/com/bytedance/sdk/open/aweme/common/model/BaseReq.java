/* Stand-in for the DouYin open SDK (no registry serves it): a request to the DouYin app. */
package com.bytedance.sdk.open.aweme.common.model;

import android.os.Bundle;

public abstract class BaseReq {
    /** What goes to the DouYin app in the extras of the intent that starts it. */
    public abstract void toBundle(Bundle bundle);
}
