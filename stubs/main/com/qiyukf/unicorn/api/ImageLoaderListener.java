// Stand-in for the Qiyu customer-service library's com.qiyukf.unicorn.api.ImageLoaderListener (its
// server can't be had here). The end of an asynchronous image load.
package com.qiyukf.unicorn.api;

import android.graphics.Bitmap;

public interface ImageLoaderListener {
    void onLoadComplete(Bitmap bitmap);

    void onLoadFailed(Throwable throwable);
}
