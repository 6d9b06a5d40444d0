package com.pellarix.check.utils;

import android.content.Context;

import com.pellarix.framework.base.Singleton;

import java.util.HashMap;
import java.util.Map;

/**
 * 运行环境的配置项：合并配置时最后并入，同名项覆盖配置文件中的值
 */
public class EnvUtils {

    private static final Singleton<EnvUtils> singleton = new Singleton<EnvUtils>() {
        @Override
        public EnvUtils create() {
            return new EnvUtils();
        }
    };

    public static EnvUtils getInstance() {
        return singleton.get();
    }

    private Context mContext;

    private EnvUtils() {
    }

    public void init(Context context) {
        mContext = context;
    }

    /**
     * This build carries no environment overrides, so the map is empty and the merged config is
     * what the config files say.
     */
    public Map<String, Object> getEnvInfo() {
        return new HashMap<>();
    }
}
