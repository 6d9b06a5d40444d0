// Stand-in for Android's dex reading (dalvik.system.DexFile) under Robolectric, which has no dex:
// a "dex file" lists every class compiled into the class path's directories (target/classes,
// target/test-classes), so app.obnerix.DexClassScanner finds the app's classes as it would on a device.
package com.fenrilio.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import dalvik.system.DexFile;

@Implements(DexFile.class)
public class ShadowDexFile {

    /**
     * Ignores fileName and opens nothing, where DexFile opens the named dex file and throws
     * IOException when it cannot.
     */
    @Implementation
    protected void __constructor__(String fileName) {
    }

    /**
     * Lists every class under the class path's directories whatever file was named, where DexFile
     * lists only its own dex file's classes.
     */
    @Implementation
    protected Enumeration<String> entries() {
        List<String> names = new ArrayList<>();
        for (File dir : classDirectories()) {
            collect(dir, "", names);
        }
        return Collections.enumeration(names);
    }

    /**
     * Does nothing, where DexFile closes the opened file.
     */
    @Implementation
    protected void close() throws IOException {
    }

    /**
     * The class path's directories. Surefire may hide the class path in a manifest-only jar, so its
     * Class-Path entries are read too.
     */
    private static Set<File> classDirectories() {
        Set<String> entries = new LinkedHashSet<>();
        for (String key : new String[]{"surefire.test.class.path", "java.class.path"}) {
            String value = System.getProperty(key);
            if (value == null) continue;
            for (String entry : value.split(File.pathSeparator)) {
                entries.add(entry);
                if (entry.endsWith(".jar")) entries.addAll(manifestClassPath(new File(entry)));
            }
        }
        Set<File> dirs = new LinkedHashSet<>();
        for (String entry : entries) {
            File file = new File(entry);
            if (!entry.isEmpty() && file.isDirectory()) dirs.add(file.getAbsoluteFile());
        }
        return dirs;
    }

    private static List<String> manifestClassPath(File jar) {
        List<String> paths = new ArrayList<>();
        try (JarFile jarFile = new JarFile(jar)) {
            Manifest manifest = jarFile.getManifest();
            String classPath = manifest == null ? null : manifest.getMainAttributes().getValue("Class-Path");
            if (classPath == null) return paths;
            for (String url : classPath.trim().split("\\s+")) {
                try {
                    paths.add(new File(new java.net.URI(url)).getPath());
                } catch (Exception e) {
                    paths.add(url);
                }
            }
        } catch (IOException ignored) {
        }
        return paths;
    }

    private static void collect(File dir, String prefix, List<String> names) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                collect(file, prefix + name + ".", names);
            } else if (name.endsWith(".class")) {
                names.add(prefix + name.substring(0, name.length() - ".class".length()));
            }
        }
    }
}
