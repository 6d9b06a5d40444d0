/*
 * Finds classes in the app's own APK files whose names start with any of the given prefixes, and
 * returns them loaded but not initialized. getClassesFromDex reads the class-name list of the base
 * APK and any split APKs through DexFile, then loads each match with the app class loader.
 * getInstance hands out one shared scanner through the framework Singleton.
 */
package app.obnerix;

import android.content.Context;
import android.os.Build;

import com.pellarix.framework.base.Singleton;
import com.pellarix.framework.log.MLog;

import dalvik.system.DexFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

/**
 * 用于扫描Dex中特定的类
 */
public class DexClassScanner {

    /**
     * A name matching several prefixes is added once per matching prefix, and a class present in
     * two APKs is added twice; an empty prefix array yields an empty list.
     */
    public List<Class> getClassesFromDex(Context context, String[] classPrefix) {
        List<Class> classes = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        paths.add(context.getApplicationInfo().sourceDir);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && null != context.getApplicationInfo().splitSourceDirs) {
            paths.addAll(Arrays.asList(context.getApplicationInfo().splitSourceDirs));
        }
        DexFile dex = null;
        for (String path : paths) {
            try {
                dex = new DexFile(path);
                Enumeration<String> nameEnumeration = dex.entries();
                while (nameEnumeration.hasMoreElements()) {
                    String name = nameEnumeration.nextElement();
                    for (String prefix : classPrefix) {
                        // Names containing '$' are nested or anonymous classes and are skipped, so
                        // com.a.FooPlugin is kept but com.a.FooPlugin$1 is not.
                        if (name.startsWith(prefix) && !name.contains("$")) {
                            try {
                                // initialize=false loads the class without running its static
                                // initializers.
                                Class clazz = Class.forName(name, false, context.getClassLoader());
                                classes.add(clazz);
                            } catch (ClassNotFoundException ignored) {
                            }
                        }
                    }
                }
            } catch (Exception e) {
                MLog.e("ObneRixHelper-getClassesFromDex-error", e);
            } finally {
                try {
                    if (dex != null) {
                        dex.close();
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return classes;
    }

    /***********************************单例************************************/

    public static final Singleton<DexClassScanner> singleton = new Singleton<DexClassScanner>() {

        @Override
        public DexClassScanner create() {
            return new DexClassScanner();
        }
    };

    public static DexClassScanner getInstance() {
        return singleton.get();
    }
}
