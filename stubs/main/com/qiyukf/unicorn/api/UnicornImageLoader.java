// Stand-in for the Qiyu customer-service library's com.qiyukf.unicorn.api.UnicornImageLoader (its
// server can't be had here). The app's image loader, handed to Unicorn.init.
package com.qiyukf.unicorn.api;

import android.graphics.Bitmap;

public interface UnicornImageLoader {
    Bitmap loadImageSync(String uri, int width, int height);

    void loadImage(String uri, int width, int height, ImageLoaderListener listener);
}
