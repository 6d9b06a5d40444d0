/*
 * Copies an asset directory tree into a local directory and reads a local file back as UTF-8 text.
 * Both methods let I/O errors reach the caller.
 */
package com.melleria.base.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * assets 文件的释放与本地文件的读取
 */
public class AssetsCopyer {

    /**
     * 把 assets 下 fromDir 目录（含子目录）复制到本地目录 toDir
     */
    public static void releaseAssets(Context context, String fromDir, String toDir) throws Exception {
        String[] names = context.getAssets().list(fromDir);
        if (names == null) {
            return;
        }
        File dir = new File(toDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        for (String name : names) {
            String from = fromDir + "/" + name;
            String[] children = context.getAssets().list(from);
            // AssetManager.list gives an empty array for a file, so only a non-empty listing is
            // treated as a subdirectory.
            if (children != null && children.length > 0) {
                // The target path reuses the entry name, so the local tree mirrors the assets:
                // fromDir "web" with entry "img" copies into toDir/img.
                releaseAssets(context, from, new File(dir, name).getAbsolutePath());
                continue;
            }
            try (InputStream in = context.getAssets().open(from);
                 OutputStream out = new FileOutputStream(new File(dir, name))) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
        }
    }

    /**
     * 读取本地文件 path + name 的文本，文件不存在返回 null
     */
    public static String loadData(String path, String name) throws Exception {
        File file = new File(path, name);
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from the length at open time. The loop stops when full or at end
            // of file, and off keeps only what was read, so a file that shrinks from 100 to 60
            // bytes yields 60.
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int len;
            while (off < data.length && (len = in.read(data, off, data.length - off)) != -1) {
                off += len;
            }
            return new String(data, 0, off, StandardCharsets.UTF_8);
        }
    }
}
