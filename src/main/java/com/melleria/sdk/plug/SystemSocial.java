/*
 * Gives the game a system share sheet: share() parses a JSON parameter string into a ShareBean
 * and, by its type, sends plain text, a local image or a downloaded network image through
 * ACTION_SEND intents. Network images are cached under the app files directory, then handed to
 * shareLocalImage, which builds a chooser on the UI thread. Results are reported through
 * notifyGame as JSON with status "1" (success) or "2" (failure) to the callback stored by the
 * latest share call. init must supply an Activity first; otherwise share reports failure -110.
 */
package com.melleria.sdk.plug;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.melleria.base.utils.MD5Util;
import com.melleria.base.utils.PreCheck;
import com.melleria.sdk.bean.ShareBean;
import com.melleria.sdk.utils.SeaResUtil;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.http.HttpManager;
import com.pellarix.framework.http.callback.FileCallback;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.Plug;
import com.pellarix.framework.plug.annotation.APlug;
import com.pellarix.framework.plug.annotation.APlugFunc;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Registered under the name SystemSocialPlugin; share is the method exposed to callers through
 * APlugFunc.
 */
@APlug(name = "SystemSocialPlugin")
public class SystemSocial extends Plug {

    /**
     * Used for toasts, starting intents and file lookups; stays null if init got a null or
     * non-Activity context, and then share fails with -110.
     */
    private Activity mActivity;
    /**
     * Overwritten by each share call, so download or UI-thread results that arrive later report to
     * whichever callback was set last.
     */
    private OptCallBack<String> mShareCallable;//分享异步回调
    private String mShareParams;

    @Override
    public void init(Context context) {
        if (null != context) {
            // A non-Activity context such as an Application throws ClassCastException here; it is
            // caught and logged, leaving mActivity unchanged.
            try {
                mActivity = (Activity) context;
            } catch (Exception e) {
                MLog.e(e);
            }
        }
    }

    /**
     * Nothing happens at application start; the Activity arrives only through init.
     */
    @Override
    public void initOnApplication(Application application) {

    }

    /**
     * Runs on the caller's thread; types 1, 2 and 4 finish synchronously, while type 5 may finish
     * later from the download callback. Success is reported once startActivity returns, not when
     * the user completes the share.
     */
    @APlugFunc
    public void share(final OptCallBack<String> shareCallable, String shareParams) {
        try {
            MLog.d("调用系统分享 " + shareParams);
            mShareCallable = shareCallable;
            mShareParams = shareParams;
            if (null == mActivity) {
                notifyGame("2", "share fail (-110)", shareCallable);
                return;
            }
        } catch (Exception e) {
            MLog.e(e);
            return;
        }
        // Exceptions not caught by inner blocks, such as ActivityNotFoundException when no app
        // handles ACTION_SEND, fall to the outer catch and report -103.
        try {
            ShareBean shareBean = ShareBean.parseShareBean(shareParams);
            // A null bean means the parameter string could not be parsed; the user sees a toast
            // and the callback gets -111 with the localized message in front.
            if (null == shareBean) {
                String errorMsg = SeaResUtil.getString("lt_android_data_format_msg");
                Toast.makeText(mActivity, errorMsg, Toast.LENGTH_LONG).show();
                notifyGame("2", errorMsg + "share fail (-111)", mShareCallable);
                return;
            }
            //分享类型
            String shareType = shareBean.getType();
            if (PreCheck.isAnyBlank(shareType)) {
                notifyGame("2", "share fail (-101)", mShareCallable);
                return;
            }
            // 1: url, 2: 本地图片, 4: 文本, 5: 网络图片
            switch (shareType) {
                // Types 1 and 4 share only text, the URL or the description, in EXTRA_TEXT, and
                // start the intent directly without a chooser.
                case "1":
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareBean.getShareUrl());
                    mActivity.startActivity(intent);
                    notifyGame("1", SeaResUtil.getString("lt_android_success_text"), mShareCallable);
                    break;
                case "4":
                    Intent intent1 = new Intent(Intent.ACTION_SEND);
                    intent1.setType("text/plain");
                    intent1.putExtra(Intent.EXTRA_TEXT, shareBean.getDescription());
                    mActivity.startActivity(intent1);
                    notifyGame("1", SeaResUtil.getString("lt_android_success_text"), mShareCallable);
                    break;
                // Type 5 completes asynchronously and shareNetImage reports its own result, so no
                // notifyGame call follows here.
                case "5":
                    shareNetImage(mActivity, shareBean);
                    break;
                case "2":
                    Intent intent2 = new Intent(Intent.ACTION_SEND);
                    intent2.setType("image/*");
                    String shareIconPath = shareBean.getShareUrl();
                    Uri uri = null;
                    try {
                        // Absolute paths are decoded to a Bitmap and copied into the MediaStore
                        // under a title of "IMG" plus the current date text, giving a content URI
                        // other apps can read; any other path goes through the static overload,
                        // which needs the file to exist. A null path or any exception in either
                        // branch is logged and leaves uri null, which leads to -102.
                        if (shareIconPath.startsWith("/")) {
                            Bitmap bitmap = BitmapFactory.decodeFile(shareIconPath);
                            uri = Uri.parse(MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), bitmap, "IMG" + Calendar.getInstance().getTime(), null));
                        } else {
                            uri = getImageContentUri(mActivity, shareIconPath);
                        }
                    } catch (Exception e) {
                        MLog.e(e);
                    }
                    if (null == uri) {
                        MLog.e("图片解析失败");
                        Toast.makeText(mActivity, "photo is not exists", Toast.LENGTH_SHORT).show();
                        notifyGame("2", "share fail (-102)", mShareCallable);
                        return;
                    }
                    MLog.e("分享图片地址为：" + uri.toString());
                    intent2.putExtra(Intent.EXTRA_STREAM, uri);
                    // Only content URIs need a read grant for the receiving app; file URIs from
                    // the pre-N branch are passed without one.
                    if (uri.toString().startsWith("content")) {
                        intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    mActivity.startActivity(intent2);
                    notifyGame("1", SeaResUtil.getString("lt_android_success_text"), mShareCallable);
                    break;
                // Any other type value, including 3, is rejected with a toast, and the same
                // localized text becomes the failure message.
                default:
                    Toast.makeText(mActivity, SeaResUtil.getString("lt_share_way_invalid_msg"), Toast.LENGTH_LONG).show();
                    notifyGame("2", SeaResUtil.getString("lt_share_way_invalid_msg"), mShareCallable);
            }

        } catch (Exception e) {
            try {
                MLog.e("SystemSocial:", e);
                notifyGame("2", "share fail (-103)", mShareCallable);
            } catch (Exception e1) {
                MLog.e(e1);
            }
        }
    }

    private static Uri getImageContentUri(Context context, String imagePath) {
        try {
            File imageFile = new File(imagePath);
            if (imageFile.exists() && imageFile.isFile()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    return FileProvider.getUriForFile(context,
                            context.getPackageName() + ".lineins.fileprovider", imageFile);
                } else {
                    return Uri.fromFile(imageFile);
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            MLog.e(e);
            return null;
        }
    }

    /**
     * 网络图片
     */
    private void shareNetImage(final Activity activity, final ShareBean shareBean) {
        try {
            String imageUrl = shareBean.getShareUrl();
            // The cache name is the MD5 of the URL plus ".png" in filesDir/image, so a URL whose
            // digest is d maps to image/d.png; the same URL later reuses that file without
            // downloading, even if the remote image changed.
            String imagePath = activity.getFilesDir().getAbsolutePath() + File.separator + "image";
            String imageFile = MD5Util.getMD5(imageUrl) + ".png";
            String localImagePath = imagePath + File.separator + imageFile;
            File localImage = new File(localImagePath);
            if (localImage.exists()) {
                MLog.d("图片已存在于本地，无需下载：" + imageFile);
                shareLocalImage(activity, localImage, shareBean);
            } else {
                File dir = new File(imagePath);
                // Creates the cache folder before the download writes into it; the result is
                // ignored because the folder may already exist.
                dir.mkdirs();
                // The download runs asynchronously; the outer catch covers only request setup and
                // reports -109.
                HttpManager.getInstanse().httpRequest()
                        .downloadFile()
                        .url(imageUrl)
                        .setConnectTimeout(5)
                        .saveFilePath(imagePath)
                        .setSaveFileName(imageFile)
                        .execute(new FileCallback() {
                            @Override
                            public void onError(Throwable throwable, long taskId) {
                                // A network or write failure reports -104 and never reaches
                                // shareLocalImage.
                                MLog.e("下载图片失败: ", throwable);
                                notifyGame("2", "share fail (-104)", mShareCallable);
                            }

                            @Override
                            public void onProgress(int progress, long taskId, boolean isComplete) {

                            }

                            @Override
                            public void onResponse(File file, long fileSize, double totalTime, double timeout) {
                                // May be called off the main thread; shareLocalImage switches to the UI
                                // thread itself before starting any activity.
                                shareLocalImage(activity, file, shareBean);
                            }
                        });
            }

        } catch (Exception e) {
            MLog.e(e);
            notifyGame("2", "share fail (-109)", mShareCallable);
        }
    }

    /**
     * Shared by the cached and freshly downloaded paths. It checks the file and builds the URI on
     * the calling thread, reporting -105, -106 or -108 at once, then hands the chooser to
     * runOnUiThread, which runs it immediately on the UI thread or posts it from a background
     * thread, so success or -107 may arrive later.
     */
    private void shareLocalImage(final Activity activity, File localImage, final ShareBean shareBean) {
        try {
            if (null == localImage || !localImage.exists()) {
                MLog.d("下载图片失败");
                notifyGame("2", "share fail (-105)", mShareCallable);
                return;
            }
            // Uses the File overload, which returns a FileProvider URI under
            // ".ltseashare.fileprovider" on every Android version, unlike the path overload.
            final Uri imageUri = getImageContentUri(activity, localImage);
            if (null == imageUri) {
                MLog.e("图片解析失败");
                notifyGame("2", "share fail (-106)", mShareCallable);
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // The description is copied into EXTRA_TEXT, sms_body and Kdescription so
                        // receivers reading any of these keys get the text; all three are left out
                        // when it is null or empty.
                        if (!TextUtils.isEmpty(shareBean.getDescription())) {
                            intent.putExtra(Intent.EXTRA_TEXT, shareBean.getDescription());
                            intent.putExtra("sms_body", shareBean.getDescription());
                            intent.putExtra("Kdescription", shareBean.getDescription());
                        }
                        String title = shareBean.getTitle();
                        if (!TextUtils.isEmpty(title)) {
                            intent.putExtra(Intent.EXTRA_SUBJECT, title);
                        }
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                        // The title also becomes the chooser heading; createChooser accepts a null
                        // title.
                        Intent chooser = Intent.createChooser(intent, title);
                        // The read grant is set on the chooser intent, which is the one actually
                        // started.
                        if (imageUri.toString().startsWith("content")) {
                            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        activity.startActivity(chooser);
                        notifyGame("1", SeaResUtil.getString("lt_android_success_text"), mShareCallable);
                    } catch (Exception e) {
                        MLog.e(e);
                        notifyGame("2", "share fail (-107)", mShareCallable);
                    }
                }
            });
        } catch (Exception e) {
            MLog.e(e);
            notifyGame("2", "share fail (-108)", mShareCallable);
        }
    }

    /**
     * Serializes {"status": code, "message": msg} with Gson, for example status "2" with message
     * "share fail (-104)"; a null callback drops the result. If building or delivering the JSON
     * throws, the same callback gets onError, so onComplete and onError can both be called when
     * onComplete itself throws.
     */
    private void notifyGame(String code, String msg, OptCallBack<String> callBack) {
        try {
            Map<String, String> result = new HashMap<>();
            result.put("status", code);
            result.put("message", msg);
            if (null != callBack) {
                callBack.onComplete(GsonUtil.toJson(result));
            }
        } catch (Exception e) {
            MLog.e(e);
            if (null != callBack) {
                callBack.onError(e);
            }
        }
    }

    /**
     * 转换 content:// uri
     */
    private Uri getImageContentUri(Context context, File imageFile) {
        // Returns null for a null, missing or non-regular file, or when FileProvider throws; there
        // is no SDK check, so FileProvider is used on every Android version.
        Uri result = null;
        try {
            if (null != imageFile) {
                if (imageFile.exists() && imageFile.isFile()) {
                    result = FileProvider.getUriForFile(
                            context,
                            context.getPackageName() + ".ltseashare.fileprovider",
                            imageFile);
                }
            }
        } catch (Exception e) {
            MLog.e("获取图片uri失败：", e);
        }
        return result;
    }

    /**
     * The lifecycle hooks are all empty, so sharing does not react to activity lifecycle events.
     */
    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }
}
