/*
 * Collects device identifiers once, caches them in SdkConfigManager, and returns them as a JSON
 * string in plain or AES-encrypted form. getDeviceInfo and getDeviceInfoAsync both run
 * dealDeviceInfo. The async variant does the same work on the calling thread and also passes the
 * string to the callback. Two of the ids are fetched from other plugins by name through
 * PlugRouter. init must run first, because the MAC, android id and IP reads use the stored
 * context. Any failure yields an empty string, not an error callback.
 */
package com.melleria.sdk.plug;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melleria.base.utils.AesUtil;
import com.melleria.sdk.bean.DeviceInfoBean;
import com.melleria.sdk.global.SdkConfigManager;
import com.melleria.sdk.utils.NetUtil;
import com.melleria.sdk.utils.PhoneUtil;
import com.pellarix.framework.callback.OptCallBack;
import com.pellarix.framework.log.MLog;
import com.pellarix.framework.plug.Plug;
import com.pellarix.framework.plug.PlugRouter;
import com.pellarix.framework.plug.annotation.APlug;
import com.pellarix.framework.plug.annotation.APlugFunc;

import java.util.HashMap;
import java.util.Map;

@APlug(name = "DeviceAccessPlugin")
public class DeviceAccessPlugin extends Plug {
    /**
     * Context saved by init; getMac and the first collection in dealDeviceInfo need it.
     */
    private Context mContext;
    private Gson mGson;

    /**
     * As final fields with literal values these are compile-time constants, which the string
     * switch in dealDeviceInfo requires for its case labels.
     */
    private final String TYPE_DEFAULT = "0";
    private final String TYPE_ENCRYPT = "1";
    private final String TYPE_ENCRYPT_ENCODE = "2";
    private final String TYPE_EXTEND = "5";

    @Override
    public void init(Context context) {
        this.mContext = context;
    }

    /**
     * type is a code: "0" means plain, "1" and "2" mean encrypted, and "5"
     * means only androidId. Any other value gives plain output.
     */
    @APlugFunc
    public String getDeviceInfo(String type) {
        MLog.d("调用getDeviceInfo 带参接口 " + type);
        return dealDeviceInfo(null, type);
    }

    /**
     * Failure reaches this callback through onComplete with an empty string, never through
     * onError.
     */
    @APlugFunc
    public void getDeviceInfoAsync(OptCallBack<String> callBack, String type) {
        MLog.d("调用getDeviceInfo 异步带参接口 " + type);
        dealDeviceInfo(callBack, type);
    }

    @APlugFunc
    public String getMac() {
        return PhoneUtil.getMac(mContext);
    }

    private String dealDeviceInfo(OptCallBack<String> callBack, String type) {
        String infoStr = "";
        try {
            // Once cached, the bean is reused, so later calls, even with another type code, format
            // the values read the first time; for example, the IP stays as first read.
            DeviceInfoBean deviceInfoBean = SdkConfigManager.getInstance().getDeviceInfoBean();
            if (null == deviceInfoBean) {
                deviceInfoBean = new DeviceInfoBean();
                // String.valueOf turns a null plugin result into the text "null", so these two
                // fields hold a string either way.
                String appsFlyerId = String.valueOf(PlugRouter.getRouter().executeSDKFuncSync("AppsflyerLogPlugin", "getAppsFlyerId"));
                String serialno = PhoneUtil.getSerialno();
                String mac = PhoneUtil.getMac(mContext);
                String androidId = PhoneUtil.getAndroidId(mContext);
                String osVer = PhoneUtil.getOsVersion();
                String terminInfo = PhoneUtil.getDeviceMODEL();
                String ip = NetUtil.getIp(mContext);
                String gaId = String.valueOf(PlugRouter.getRouter().executeSDKFuncSync("GoogleServicesPlugin", "getGaidSync"));

                deviceInfoBean.setMac(mac);
                deviceInfoBean.setSerialNo(serialno);
                deviceInfoBean.setAndroidId(androidId);
                deviceInfoBean.setOsVer(osVer);
                deviceInfoBean.setTerminInfo(terminInfo);
                deviceInfoBean.setIp(ip);
                deviceInfoBean.setAppsFlyerId(appsFlyerId);
                deviceInfoBean.setGaid(gaId);
                // The bean is cached before formatting, so it stays stored even if encryption
                // below throws.
                SdkConfigManager.getInstance().setDeviceInfoBean(deviceInfoBean);
            }
            Map<String, Object> infoMap = new HashMap();
            // A null type throws NullPointerException in this string switch, and the catch turns
            // it into the empty result.
            switch (type) {
                // Code "1" calls aesEncrypt with false as the second argument, while code "2" uses
                // the one-argument form; both cover the same eight keys.
                case TYPE_ENCRYPT:
                    infoMap.put("mac", AesUtil.aesEncrypt(deviceInfoBean.getMac(), false));
                    infoMap.put("serialno", AesUtil.aesEncrypt(deviceInfoBean.getSerialNo(), false));
                    infoMap.put("androidId", AesUtil.aesEncrypt(deviceInfoBean.getAndroidId(), false));
                    infoMap.put("osVer", AesUtil.aesEncrypt(deviceInfoBean.getOsVer(), false));
                    infoMap.put("terminInfo", AesUtil.aesEncrypt(deviceInfoBean.getTerminInfo(), false));
                    infoMap.put("ip", AesUtil.aesEncrypt(deviceInfoBean.getIp(), false));
                    infoMap.put("appsFlyerId", AesUtil.aesEncrypt(deviceInfoBean.getAppsFlyerId(), false));
                    infoMap.put("gaid", AesUtil.aesEncrypt(deviceInfoBean.getGaid(), false));
                    break;
                case TYPE_ENCRYPT_ENCODE:
                    infoMap.put("mac", AesUtil.aesEncrypt(deviceInfoBean.getMac()));
                    infoMap.put("serialno", AesUtil.aesEncrypt(deviceInfoBean.getSerialNo()));
                    infoMap.put("androidId", AesUtil.aesEncrypt(deviceInfoBean.getAndroidId()));
                    infoMap.put("osVer", AesUtil.aesEncrypt(deviceInfoBean.getOsVer()));
                    infoMap.put("terminInfo", AesUtil.aesEncrypt(deviceInfoBean.getTerminInfo()));
                    infoMap.put("ip", AesUtil.aesEncrypt(deviceInfoBean.getIp()));
                    infoMap.put("appsFlyerId", AesUtil.aesEncrypt(deviceInfoBean.getAppsFlyerId()));
                    infoMap.put("gaid", AesUtil.aesEncrypt(deviceInfoBean.getGaid()));
                    break;
                case TYPE_EXTEND:
                    // A fresh map holds only the encrypted android id plus the flag, e.g.
                    // {"androidId":<encrypted>,"encode":"1"}.
                    infoMap = new HashMap();
                    infoMap.put("androidId", AesUtil.aesEncrypt(deviceInfoBean.getAndroidId()));
                    infoMap.put("encode", "1");
                    break;
                case TYPE_DEFAULT:
                // Unknown codes such as "3" land here with "0" and return raw values.
                default:
                    infoMap.put("mac", deviceInfoBean.getMac());
                    infoMap.put("serialno", deviceInfoBean.getSerialNo());
                    infoMap.put("androidId", deviceInfoBean.getAndroidId());
                    infoMap.put("osVer", deviceInfoBean.getOsVer());
                    infoMap.put("terminInfo", deviceInfoBean.getTerminInfo());
                    infoMap.put("ip", deviceInfoBean.getIp());
                    infoMap.put("appsFlyerId", deviceInfoBean.getAppsFlyerId());
                    infoMap.put("gaid", deviceInfoBean.getGaid());
                    break;
            }

            String rstJsonStr = getGson().toJson(infoMap);
            if (null != callBack) {
                callBack.onComplete(rstJsonStr);
            }
            return rstJsonStr;
        } catch (Exception e) {
            MLog.e(e);
            if (null != callBack) {
                callBack.onComplete(infoStr);
            }
            return infoStr;
        }
    }


    /**
     * Created on first use and reused for every later call.
     */
    private Gson getGson() {
        if (null == mGson) {
            mGson = new GsonBuilder().disableHtmlEscaping().create();
        }
        return mGson;
    }

    /**
     * Every lifecycle hook from here to the end is empty.
     */
    @Override
    public void initOnApplication(Application application) {

    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
