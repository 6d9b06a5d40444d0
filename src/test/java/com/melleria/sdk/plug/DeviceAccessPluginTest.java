/*
 * Gives Robolectric's secure settings a known ANDROID_ID, clears SdkConfigManager's device info
 * bean and initialises a new DeviceAccessPlugin for each test. Every test parses getDeviceInfo's
 * JSON into a string map. The encrypted types are checked by decoding them with
 * MEncrypt.EAesDecodeNative and comparing the result with type "0", which the tests treat as
 * plain.
 */
package com.melleria.sdk.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.reflect.TypeToken;
import com.melleria.encrypt.MEncrypt;
import com.melleria.sdk.global.SdkConfigManager;
import com.pellarix.framework.base.GsonUtil;
import com.pellarix.framework.callback.OptCallBack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * getDeviceInfo(type): "1" AES (Base64), "2" AES then URL-encoded, "5" only androidId (type-2
 * form) with encode "1", any other type plain values.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAccessPluginTest {

    private DeviceAccessPlugin plugin;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Drops any device info bean left by an earlier test, so each test starts without a stored
        // one.
        SdkConfigManager.getInstance().setDeviceInfoBean(null);
        plugin = new DeviceAccessPlugin();
        plugin.init(app);
    }

    /**
     * The anonymous TypeToken subclass keeps the generic Map<String, String> type for Gson.
     */
    private static Map<String, String> parse(String json) {
        return GsonUtil.fromJson(json, new TypeToken<Map<String, String>>() {
        }.getType());
    }

    @Test
    public void otherTypesGivePlainValues() {
        // "9" matches none of the special types, so it gets the plain values.
        Map<String, String> plain = parse(plugin.getDeviceInfo("9"));
        assertEquals("a1b2c3d4e5f60718", plain.get("androidId"));
        assertEquals(Build.VERSION.RELEASE, plain.get("osVer"));
        assertEquals(Build.MODEL, plain.get("terminInfo"));
        // The plain form has exactly eight keys; a key added or removed in the plugin changes this
        // count.
        assertEquals(8, plain.size());
    }

    @Test
    public void type1EncryptsEveryValue() {
        Map<String, String> plain = parse(plugin.getDeviceInfo("0"));
        Map<String, String> enc = parse(plugin.getDeviceInfo("1"));
        assertEquals(plain.keySet(), enc.keySet());
        for (String key : plain.keySet()) {
            // Every value must differ from its plain form; the key is the assert message, so a
            // failure names the field.
            assertNotEquals(key, plain.get(key), enc.get(key));
            assertEquals(key, plain.get(key), MEncrypt.EAesDecodeNative(enc.get(key)));
        }
    }

    @Test
    public void type2EncryptsAndUrlEncodesEveryValue() throws Exception {
        Map<String, String> plain = parse(plugin.getDeviceInfo("0"));
        Map<String, String> enc = parse(plugin.getDeviceInfo("2"));
        assertEquals(plain.keySet(), enc.keySet());
        for (String key : plain.keySet()) {
            // URL-decoding comes first and decryption second, undoing the two encodings in reverse
            // order.
            assertEquals(key, plain.get(key), MEncrypt.EAesDecodeNative(URLDecoder.decode(enc.get(key), "UTF-8")));
        }
    }

    @Test
    public void type5GivesOnlyEncodedAndroidId() throws Exception {
        Map<String, String> info = parse(plugin.getDeviceInfo("5"));
        // Only two entries: androidId and the "encode" flag.
        assertEquals(2, info.size());
        assertEquals("1", info.get("encode"));
        assertEquals("a1b2c3d4e5f60718", MEncrypt.EAesDecodeNative(URLDecoder.decode(info.get("androidId"), "UTF-8")));
    }

    @Test
    public void asyncCallsBackWithTheSameJsonBeforeReturning() {
        AtomicReference<String> result = new AtomicReference<>();
        plugin.getDeviceInfoAsync(new OptCallBack<String>() {
            @Override
            public void onComplete(String data, Object... args) {
                result.set(data);
            }

            @Override
            public void onError(Throwable e) {
            }
        }, "1");
        // The result is read right after the call with no waiting, so the callback must have run
        // synchronously, and its JSON must match a second type-1 call.
        assertEquals(plugin.getDeviceInfo("1"), result.get());
    }
}
