/*
 * Exposes two Cordova actions, sendMessage and sendData, which each take one Base64 string from
 * JavaScript, decode it to bytes on Cordova's thread pool and pass the bytes to an FsMessageProxy.
 * initialize must run before execute, because it builds the proxy from the host activity. Results
 * go back through the callback context: success when the proxy reports the bytes as sent, and an
 * error when the input is empty or the send fails.
 */
package com.obdemex.facespace.cordova.fsmessage;

import android.util.Base64;
import android.util.Log;

import com.obdemex.facespace.fsmessage.FsMessageProxy;

import java.io.UnsupportedEncodingException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class FsMessage extends CordovaPlugin {
    /**
     * These fields are static, so they hold whatever values were passed to the most recent
     * initialize call.
     */
    private static CordovaInterface cordova = null;
    private static CordovaWebView webView = null;
    private FsMessageProxy fsMessageProxy;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.cordova = cordova;
        this.webView = webView;
        // Building the proxy here is what triggers its one-time sender load, using the activity as
        // the context.
        fsMessageProxy = new FsMessageProxy(this.cordova.getActivity());
    }

    /**
     * Returns true as soon as the work is queued, before any decoding or sending, so JavaScript
     * gets its real result later through callbackContext. Returns false for an unknown action, or
     * when reading the argument throws, for example when args is empty.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        try {
            if (action.equals("sendMessage")) {
                // The argument arrives Base64-encoded from JavaScript
                final String messageStr = args.getString(0);
                this.cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Decoding runs off the WebView thread; for example, the string "AQI="
                            // decodes to the two bytes 1 and 2.
                            byte[] message = Base64.decode(messageStr.getBytes("UTF-8"), Base64.DEFAULT);
                            sendMessage(message, callbackContext);
                        } catch (UnsupportedEncodingException e) {
                            Log.e(this.getClass().getCanonicalName(), e.getMessage(), e);
                        }
                    }
                });
                return true;
            } else if (action.equals("sendData")) {
                final String dataStr = args.getString(0);
                this.cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            byte[] data = Base64.decode(dataStr.getBytes("UTF-8"), Base64.DEFAULT);
                            sendData(data, callbackContext);
                        } catch (UnsupportedEncodingException e) {
                            Log.e(this.getClass().getCanonicalName(), e.getMessage(), e);
                        }
                    }
                });
                return true;
            }
        } catch (Exception e) {
            Log.e(this.getClass().getCanonicalName(), e.getMessage(), e);
        }

        return false;
    }

    /**
     * Null or empty input gets an error and never reaches the proxy. A null callbackContext means
     * no outcome is reported at all.
     */
    private void sendMessage(byte[] message, CallbackContext callbackContext) {
        if (message != null && message.length > 0) {
            boolean sent = sendMessage(message);
            if (callbackContext != null) {
                // Success means the sender took the message; it does not confirm delivery.
                if (sent) {
                    callbackContext.success();
                } else {
                    callbackContext.error("message not sent");
                }
            }
        } else {
            if (callbackContext != null) {
                callbackContext.error("message is zero");
            }
        }
    }

    /**
     * Follows the same flow as the message path, with its own error texts.
     */
    private void sendData(byte[] data, CallbackContext callbackContext) {
        if (data != null && data.length > 0) {
            boolean sent = sendData(data);
            if (callbackContext != null) {
                if (sent) {
                    callbackContext.success();
                } else {
                    callbackContext.error("data not sent");
                }
            }
        } else {
            if (callbackContext != null) {
                callbackContext.error("data is zero");
            }
        }
    }

    /**
     * Overloaded helper that logs the length and forwards the bytes; its boolean comes straight
     * from the proxy.
     */
    private boolean sendMessage(byte[] message) {
        Log.d(this.getClass().getCanonicalName(), "sendMessage length:" + message.length);
        return fsMessageProxy.sendMessage(message);
    }

    private boolean sendData(byte[] data) {
        Log.d(this.getClass().getCanonicalName(), "sendData length:" + data.length);
        return fsMessageProxy.sendData(data);
    }
}
