/*
 * Bridges the plugin to a message-sender class packaged in a separate APK, choosing the APK by
 * which wearable companion app is installed. The first instance created in a process detects the
 * platform by looking up packages and asks ApkLoader to load the matching asset APK; later
 * instances skip this step. Each send then finds the sender class by name through reflection,
 * creates it with the stored context and calls its sendMessage or sendData method, turning any
 * exception into false.
 */
package com.obdemex.facespace.fsmessage;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class FsMessageProxy {
    public static final String GMS_PACKAGE_NAME = "com.google.android.wearable.app";
    public static final String GMS_CHINA_PACKAGE_NAME = "com.google.android.wearable.app.cn";
    public static final String TIC_PACKAGE_NAME = "com.mobvoi.companion";
    private Context context;
    /**
     * Static, so the load decision is shared by every instance in the process.
     */
    private static boolean initialized = false;

    public FsMessageProxy(Context context) {
        this.context = context;
        // The sender APK is loaded only once per process
        if (!initialized) {
            // The flag is set before loading, so a load that throws is only logged and later
            // instances do not try it again.
            initialized = true;
            installSender();
        }
    }

    // Loads the sender APK matching the installed wearable companion app
    private void installSender() {
        try {
            // Each platform maps to its own asset APK, but all three load the same sender class
            // name.
            Platform platform = detectPlatform();
            if (platform == Platform.GMS) {
                Log.d(this.getClass().getCanonicalName(), "Platform: GMS");
                ApkLoader.load(context, "www/dl/message.apk", "com.obdemex.facespacemessage.FaceSpaceMessageSender");
            } else if (platform == Platform.GMS_CHINA) {
                Log.d(this.getClass().getCanonicalName(), "Platform: GMS_CHINA");
                ApkLoader.load(context, "www/dl/message_cn.apk", "com.obdemex.facespacemessage.FaceSpaceMessageSender");
            } else if (platform == Platform.TIC) {
                Log.d(this.getClass().getCanonicalName(), "Platform: TIC");
                ApkLoader.load(context, "www/dl/message_tic.apk", "com.obdemex.facespacemessage.FaceSpaceMessageSender");
            }
        } catch (Exception e) {
            Log.e(this.getClass().getCanonicalName(), e.getMessage(), e);
        }
    }

    /**
     * getPackageInfo serves as an existence check here: it throws NameNotFoundException when the
     * package is absent.
     */
    private boolean isPackageInstalled(PackageManager packageManager, String packageName) {
        boolean installed;
        try {
            packageManager.getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
            Log.d(this.getClass().getCanonicalName(), "Pakcage not installed:" + packageName);
        }
        return installed;
    }

    // Falls back to GMS when no known companion app is installed
    private Platform detectPlatform() {
        // Packages are checked in a fixed order, so if both the global and the China apps are
        // installed, GMS is chosen.
        PackageManager packageManager = context.getPackageManager();
        if (isPackageInstalled(packageManager, GMS_PACKAGE_NAME)) {
            return Platform.GMS;
        } else if (isPackageInstalled(packageManager, GMS_CHINA_PACKAGE_NAME)) {
            return Platform.GMS_CHINA;
        } else if (isPackageInstalled(packageManager, TIC_PACKAGE_NAME)) {
            return Platform.TIC;
        } else {
            return Platform.GMS;
        }
    }

    /**
     * False when the sender could not be loaded or its send threw.
     */
    public boolean sendData(byte[] data) {
        try {
            // The sender class comes from the dynamically loaded APK
            Class<?> faceSpaceMessageSenderClazz = Class.forName("com.obdemex.facespacemessage.FaceSpaceMessageSender");
            // The sender must have a public constructor taking a Context and a declared
            // sendData(byte[]) method; if either is missing, the call throws and the method
            // returns false.
            Constructor<?> constructor = faceSpaceMessageSenderClazz.getConstructor(Context.class);
            Method method = faceSpaceMessageSenderClazz.getDeclaredMethod("sendData", byte[].class);
            // A new sender object is created on every call, so no sender state carries over
            // between sends.
            Object obj = constructor.newInstance(context);
            Log.d(this.getClass().getCanonicalName(), "Sending data, data length:" + data.length);
            method.invoke(obj, data);
            // True only means invoke returned without throwing; any value the sender method
            // returns is ignored.
            return true;
        } catch (Exception e) {
            Log.e(this.getClass().getCanonicalName(), e.getMessage(), e);
            return false;
        }
    }

    public boolean sendMessage(byte[] message) {
        try {
            // Uses the same reflection steps as sendData, but resolves the sendMessage(byte[])
            // method.
            Class<?> faceSpaceMessageSenderClazz = Class.forName("com.obdemex.facespacemessage.FaceSpaceMessageSender");
            Constructor<?> constructor = faceSpaceMessageSenderClazz.getConstructor(Context.class);
            Method method = faceSpaceMessageSenderClazz.getDeclaredMethod("sendMessage", byte[].class);
            Object obj = constructor.newInstance(context);
            Log.d(this.getClass().getCanonicalName(), "Sending message, data length:" + message.length);
            method.invoke(obj, message);
            return true;
        } catch (Exception e) {
            Log.e(this.getClass().getCanonicalName(), e.getMessage(), e);
            return false;
        }
    }
}
