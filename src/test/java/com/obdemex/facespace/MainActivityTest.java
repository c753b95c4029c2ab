/*
 * Drives the FsMessage plugin of the phone app the way Cordova's JavaScript bridge does and checks
 * what comes back and what gets logged. Each test starts a fresh activity in setup and takes its
 * web view. The execute helper then sends an action with one Base64 argument and waits on a latch
 * until the plugin answers, which may happen on another thread. Log lines from the proxy and from
 * the sender loaded out of the APK show how far a call got. The last test resets the proxy's
 * static flag by reflection to show how the companion app picks the APK.
 */
package com.obdemex.facespace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.obdemex.facespace.fsmessage.FsMessageProxy;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Taken from the activity in startApp; every helper reaches the plugin manager and the WebView
     * through it.
     */
    private CordovaWebView appView;

    @Before
    public void startApp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The field is read by reflection with setAccessible, so the test does not depend on how
        // CordovaActivity exposes it.
        Field appViewField = CordovaActivity.class.getDeclaredField("appView");
        appViewField.setAccessible(true);
        appView = (CordovaWebView) appViewField.get(activity);
        // Runs the work posted during setup, such as loading the launch page, so
        // loadsLaunchPageFromConfig sees the loaded URL.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the action as Cordova's bridge does and waits for the answer from the thread pool. */
    private PluginResult execute(String action, String base64) throws Exception {
        // A one-slot array, because the anonymous callback can only write to effectively final
        // locals.
        PluginResult[] answer = new PluginResult[1];
        CountDownLatch answered = new CountDownLatch(1);
        CordovaPlugin plugin = appView.getPluginManager().getPlugin("FsMessage");
        boolean accepted = plugin.execute(action, new JSONArray().put(base64), new CallbackContext(action, appView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answer[0] = result;
                answered.countDown();
            }
        });
        // A refused action never calls back, so waiting would only time out; returning null is
        // what emptyInputAndUnknownActionAreRefused checks for sendFace.
        if (!accepted) {
            return null;
        }
        // Waits at most 200 times 50 ms, about ten seconds, running main-looper work between waits
        // in case the answer is posted there; on timeout answer[0] is still null.
        for (int i = 0; i < 200 && !answered.await(50, TimeUnit.MILLISECONDS); i++) {
            ShadowLooper.idleMainLooper();
        }
        return answer[0];
    }

    private static boolean logged(String tag, String text) {
        // Matches a substring of any message under the tag, so the text may sit inside a longer
        // log line.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void loadsLaunchPageFromConfig() throws Exception {
        assertEquals("https://localhost/index.html", shadowOf((WebView) appView.getView()).getLastLoadedUrl());
        assertNotNull(RuntimeEnvironment.getApplication().getAssets().open("www/index.html"));
    }

    @Test
    public void sendDataReachesSender() throws Exception {
        PluginResult result = execute("sendData", "AAECAw==");
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // The logged length is the size of the decoded bytes, 4 here, not the 8 characters of the
        // Base64 text; sendMessage's "AAEC" gives 3 the same way.
        assertTrue(logged(FsMessageProxy.class.getCanonicalName(), "Sending data, data length:4"));
        // The sender ran and tried the data layer, which has no Play services here.
        assertTrue(logged("com.obdemex.facespacemessage.FaceSpaceMessageSender", "blockingConnect failed"));
    }

    @Test
    public void sendMessageReachesSender() throws Exception {
        PluginResult result = execute("sendMessage", "AAEC");
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertTrue(logged(FsMessageProxy.class.getCanonicalName(), "Sending message, data length:3"));
        assertTrue(logged("com.obdemex.facespacemessage.FaceSpaceMessageSender", "blockingConnect failed"));
    }

    @Test
    public void emptyInputAndUnknownActionAreRefused() throws Exception {
        PluginResult data = execute("sendData", "");
        assertEquals(PluginResult.Status.ERROR.ordinal(), data.getStatus());
        // The message is JSON-encoded, hence the quotes inside the expected string.
        assertEquals("\"data is zero\"", data.getMessage());
        PluginResult message = execute("sendMessage", "");
        assertEquals(PluginResult.Status.ERROR.ordinal(), message.getStatus());
        assertEquals("\"message is zero\"", message.getMessage());
        assertNull(execute("sendFace", "AAEC"));
    }

    @Test
    public void companionAppChoosesSenderApkOncePerProcess() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The flag is static, so the test clears it before each case to make the constructor
        // choose an APK again.
        Field initialized = FsMessageProxy.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        String tag = FsMessageProxy.class.getCanonicalName();
        // Installed packages are never removed, so each case runs with every companion from the
        // earlier cases still present; the expected APK is therefore also a check on which
        // companion wins when several are installed.
        String[][] cases = {
                {null, "www/dl/message.apk"},
                {FsMessageProxy.TIC_PACKAGE_NAME, "www/dl/message_tic.apk"},
                {FsMessageProxy.GMS_CHINA_PACKAGE_NAME, "www/dl/message_cn.apk"},
                {FsMessageProxy.GMS_PACKAGE_NAME, "www/dl/message.apk"},
        };
        for (String[] companion : cases) {
            if (companion[0] != null) {
                PackageInfo info = new PackageInfo();
                info.packageName = companion[0];
                shadowOf(context.getPackageManager()).installPackage(info);
            }
            initialized.setBoolean(null, false);
            ShadowLog.clear();
            new FsMessageProxy(context);
            // The APK is not shipped here, so ApkLoader's failure names the asset it was asked for.
            assertTrue(companion[1], logged(tag, companion[1]));
            ShadowLog.clear();
            new FsMessageProxy(context);
            // A second construction with the flag now set must log nothing, showing the choice is
            // made once per process.
            assertTrue(ShadowLog.getLogsForTag(tag).isEmpty());
        }
    }
}
