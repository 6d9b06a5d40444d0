/*
 * Reads and writes UTF-8 text files either by name in the host's private files directory (from
 * BaseManager's host context) or by full path. Every read goes through readTxt, which collects the
 * bytes and decodes them once. The by-name helpers log failures, while the path helpers just
 * return null or false.
 */
package com.melleria.base.utils;

import com.melleria.base.BaseManager;
import com.pellarix.framework.log.MLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 文件读写
 */
public class FileUtil {

    /**
     * 读出流的全部内容（UTF-8，原样保留换行，md5 与文件一致），读完关闭流
     */
    public static String readTxt(InputStream in) throws IOException {
        // Binding the argument as a resource makes try-with-resources close the caller's stream
        // even when reading throws.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = input.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Decoding once after all bytes are in keeps a multi-byte UTF-8 character from being
            // split across two reads.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * 读出应用私有文件目录下名为 name 的文件，不存在或读取失败返回 null
     */
    public static String loadData(String name) {
        File file = new File(BaseManager.getInstance().getHostContext().getFilesDir(), name);
        // isFile rejects both a missing path and a directory with that name.
        if (!file.isFile()) {
            return null;
        }
        try {
            return readTxt(new FileInputStream(file));
        } catch (IOException e) {
            MLog.e("FileUtil_loadData:", e);
            return null;
        }
    }

    /**
     * 以 UTF-8 写入（覆盖）应用私有文件目录下名为 name 的文件
     */
    public static void saveData(String data, String name) {
        File file = new File(BaseManager.getInstance().getHostContext().getFilesDir(), name);
        // data must not be null: the NullPointerException from getBytes is not an IOException and
        // reaches the caller.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            MLog.e("FileUtil_saveData:", e);
        }
    }

    /**
     * 删除应用私有文件目录下名为 name 的文件
     */
    public static void deleteLeitingFile(String name) {
        File file = new File(BaseManager.getInstance().getHostContext().getFilesDir(), name);
        // A missing file is not an error; only a failed delete is logged.
        if (file.exists() && !file.delete()) {
            MLog.e("FileUtil_deleteLeitingFile: " + name + " not deleted");
        }
    }

    /**
     * 读出文件的全部内容（UTF-8），文件不存在或读失败返回 null
     */
    public static String loadDataWithPath(String path) {
        try {
            File file = new File(path);
            if (!file.isFile()) {
                return null;
            }
            return readTxt(new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 以 UTF-8 写入文件（覆盖），按需建立父目录，成功返回 true
     */
    public static boolean saveDataToPath(String path, String data) {
        File file = new File(path);
        File parent = file.getParentFile();
        // isDirectory is checked first because mkdirs returns false for an existing directory.
        // parent is null for a bare file name, which is then resolved against the working
        // directory.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
