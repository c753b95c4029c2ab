/*
 * Runs the phone app by hand instead of checking it: it starts MainActivity, prints the page the
 * web view loaded and sends one file's bytes to the FsMessage plugin twice. The file comes from
 * the file system property and is sent as NO_WRAP Base64, first as sendData and then as
 * sendMessage. Each result is printed as OK or ERROR with its message. Logs go to standard output,
 * so the sender's own log lines appear in between.
 */
package com.obdemex.facespace;

import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the phone app and does the JS bridge's part: hands the FsMessage plugin the Base64 of
 * the file given by -Dfile, as "sendData" and as "sendMessage", and prints each answer.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneAppRunner {
    @Test
    public void run() throws Exception {
        // Sends every Robolectric log line to the console, so the proxy's and sender's logs show
        // up next to the printed answers.
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Field appViewField = CordovaActivity.class.getDeclaredField("appView");
        appViewField.setAccessible(true);
        CordovaWebView appView = (CordovaWebView) appViewField.get(activity);
        ShadowLooper.idleMainLooper();
        System.out.println("Loaded: " + shadowOf((WebView) appView.getView()).getLastLoadedUrl());

        // NO_WRAP keeps the Base64 on one line, as a JavaScript caller would pass it; without the
        // file property Paths.get gets null and the run fails here.
        String base64 = Base64.encodeToString(Files.readAllBytes(Paths.get(System.getProperty("file"))), Base64.NO_WRAP);
        for (String action : new String[]{"sendData", "sendMessage"}) {
            CountDownLatch answered = new CountDownLatch(1);
            // The return value of execute is not checked; the runner only waits for the callback.
            appView.getPluginManager().getPlugin("FsMessage").execute(action, new JSONArray().put(base64),
                    new CallbackContext(action, appView) {
                        @Override
                        public void sendPluginResult(PluginResult result) {
                            System.out.println(action + ": " + (result.getStatus() == PluginResult.Status.OK.ordinal() ? "OK" : "ERROR")
                                    + " " + result.getMessage());
                            answered.countDown();
                        }
                    });
            // Unlike the test helper this loop has no limit, so it goes on to the next action only
            // after the plugin has answered.
            while (!answered.await(50, TimeUnit.MILLISECONDS)) {
                ShadowLooper.idleMainLooper();
            }
        }
    }
}
