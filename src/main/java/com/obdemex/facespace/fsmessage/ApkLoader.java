package com.obdemex.facespace.fsmessage;

import android.content.Context;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

/**
 * Loads a class from an APK shipped in the app's assets and makes the APK's classes visible to
 * the app's own class loader, so that Class.forName finds them afterwards.
 */
public class ApkLoader {

    /**
     * Each call rewrites the copy, since FileOutputStream truncates the file, so a changed asset
     * takes effect at the next load. The copy lives in the app's private "apk" directory and is
     * named after the asset's last path segment.
     */
    public static void load(Context context, String assetPath, String className) throws IOException, ReflectiveOperationException {
        // The APK is copied into app-private storage, since a class loader needs a file path.
        File apkFile = new File(context.getDir("apk", Context.MODE_PRIVATE), new File(assetPath).getName());
        try (InputStream in = context.getAssets().open(assetPath); OutputStream out = new FileOutputStream(apkFile)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        ClassLoader appClassLoader = context.getClassLoader();
        // The app loader is the parent, so classes in the APK resolve the app's own classes
        // through it. Optimized dex output goes to a separate "dex" directory.
        DexClassLoader dexClassLoader = new DexClassLoader(apkFile.getAbsolutePath(),
                context.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath(), null, appClassLoader);
        // Loading the class here first means a missing class throws before the app loader's
        // elements are touched.
        dexClassLoader.loadClass(className);
        appendDexElements(appClassLoader, dexClassLoader);
    }

    /**
     * Appends the dex elements of the APK's loader to those of the app's loader.
     */
    private static void appendDexElements(ClassLoader appClassLoader, ClassLoader apkClassLoader) throws ReflectiveOperationException {
        // This works only if the app loader is a BaseDexClassLoader. For any other loader type,
        // Field.get throws IllegalArgumentException.
        Field pathListField = BaseDexClassLoader.class.getDeclaredField("pathList");
        pathListField.setAccessible(true);
        Object appPathList = pathListField.get(appClassLoader);
        Object apkPathList = pathListField.get(apkClassLoader);
        Field elementsField = appPathList.getClass().getDeclaredField("dexElements");
        elementsField.setAccessible(true);
        Object appElements = elementsField.get(appPathList);
        Object apkElements = elementsField.get(apkPathList);
        int appCount = Array.getLength(appElements);
        int apkCount = Array.getLength(apkElements);
        // The APK's elements go after the app's own. Lookup walks the array in order, so an app
        // class with the same name still wins.
        Object merged = Array.newInstance(appElements.getClass().getComponentType(), appCount + apkCount);
        System.arraycopy(appElements, 0, merged, 0, appCount);
        System.arraycopy(apkElements, 0, merged, appCount, apkCount);
        // The array is replaced as a whole, so calling load twice appends the APK's elements a
        // second time.
        elementsField.set(appPathList, merged);
    }
}
