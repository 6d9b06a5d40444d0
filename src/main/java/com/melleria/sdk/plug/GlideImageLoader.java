/*
 * Implements the Unicorn image loader interface by decoding with BitmapFactory: loadImageSync
 * decodes on the caller's thread and returns null on failure, while loadImage decodes on a new
 * thread and reports to the listener on the main thread. Both go through decode, which opens the
 * source twice when a target size is given, once to read the bounds and once to decode with a
 * power-of-two sample size. open picks the stream type from the form of the uri.
 */
package com.melleria.sdk.plug;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.pellarix.framework.log.MLog;
import com.qiyukf.unicorn.api.ImageLoaderListener;
import com.qiyukf.unicorn.api.UnicornImageLoader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 七鱼客服的图片加载器：用系统 BitmapFactory 解码网络、content/file 或本地路径的图片，按目标宽高缩小采样
 */
public class GlideImageLoader implements UnicornImageLoader {

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public GlideImageLoader(Context context) {
        // Only the application context is kept, so the loader does not hold on to an activity; it
        // is used just for content resolver access.
        mContext = context.getApplicationContext();
    }

    @Override
    public Bitmap loadImageSync(String uri, int width, int height) {
        try {
            return decode(uri, width, height);
        } catch (Exception e) {
            MLog.e("加载图片失败：" + uri, e);
            return null;
        }
    }

    @Override
    public void loadImage(final String uri, final int width, final int height, final ImageLoaderListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Throwable error = null;
                try {
                    bitmap = decode(uri, width, height);
                    // BitmapFactory returns null for data it cannot decode, so that case becomes
                    // an IOException and the listener gets onLoadFailed instead of a null bitmap.
                    if (bitmap == null) {
                        error = new IOException("can not decode " + uri);
                    }
                } catch (Exception e) {
                    error = e;
                }
                final Bitmap result = bitmap;
                final Throwable failure = error;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (failure == null) {
                            listener.onLoadComplete(result);
                        } else {
                            listener.onLoadFailed(failure);
                        }
                    }
                });
            }
        }).start();
    }

    private Bitmap decode(String uri, int width, int height) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A zero or negative width or height skips scaling and decodes at full size.
        if (width > 0 && height > 0) {
            //先读尺寸，再按目标宽高取2的幂采样
            options.inJustDecodeBounds = true;
            try (InputStream in = open(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sampleSize = 1;
            // Doubles while halving once more still meets both targets; e.g. a 4000x3000 image for
            // 1000x700 goes 1 to 2 to 4 (giving 1000x750) and stops, since 4000/8 is below 1000.
            while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
        }
        try (InputStream in = open(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    private InputStream open(String uri) throws IOException {
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            return new URL(uri).openStream();
        }
        if (uri.startsWith("/")) {
            return new FileInputStream(uri);
        }
        InputStream in = mContext.getContentResolver().openInputStream(Uri.parse(uri));
        if (in == null) {
            throw new IOException("can not open " + uri);
        }
        return in;
    }
}
