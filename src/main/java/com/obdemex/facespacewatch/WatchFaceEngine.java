/*
 * Drives the watch face. It delegates drawing and mode changes to a WatchFace renderer, runs a
 * per-second redraw loop only while visible and not ambient, and loads a new face when a watch.xml
 * path arrives. onCreate must run before other callbacks, because it builds the preferences, time
 * object and renderer they use, then loads the saved face and registers ChangeFaceReceiver. The
 * applied face's path is kept in SharedPreferences under watchXmlPath, so a restart loads the same
 * face.
 */
package com.obdemex.facespacewatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowInsets;
import android.widget.Toast;

import com.obdemex.facespace.R;
import com.obdemex.system.VibrationUtil;
import com.obdemex.watchface.WatchFace;
import com.obdemex.watchface.WatchFaceRenderer;
import com.obdemex.watchxml.error.WatchLoadException;

import java.io.File;
import java.io.IOException;
import java.util.TimeZone;

class WatchFaceEngine extends CanvasWatchFaceService.Engine {
    final FaceSpaceWatchFaceService service;
    /**
     * Message 0 on this handler is the redraw tick posted by restartTimer and onSecondTick.
     */
    final Handler handler = new EngineHandler(this);
    boolean ambient;
    Paint paint;
    Time time;
    boolean lowBitAmbient;
    /**
     * Guards against registering or unregistering the receiver twice.
     */
    boolean receiverRegistered = false;
    final BroadcastReceiver changeReceiver = new ChangeFaceReceiver(this);
    WatchFaceRenderer defaultRenderer;
    SharedPreferences prefs;
    /**
     * Set to defaultRenderer in onCreate and not reassigned in this class; new faces are loaded
     * into it through onFileLoad.
     */
    private WatchFace renderer;

    WatchFaceEngine(FaceSpaceWatchFaceService service) {
        service.super();
        this.service = service;
    }

    @Override
    public void onAmbientModeChanged(boolean inAmbientMode) {
        super.onAmbientModeChanged(inAmbientMode);
        renderer.setAmbient(inAmbientMode);
        // Redraws only when the mode actually flips, but the renderer and timer are updated on
        // every call.
        if (ambient != inAmbientMode) {
            ambient = inAmbientMode;
            invalidate();
        }
        // Stops the tick loop on entering ambient mode and starts it again on leaving.
        restartTimer();
    }

    @Override
    public void onApplyWindowInsets(WindowInsets insets) {
        super.onApplyWindowInsets(insets);
        // Seconds are shown only on round screens.
        renderer.setShowSeconds(insets.isRound());
    }

    @Override
    public void onCreate(SurfaceHolder holder) {
        super.onCreate(holder);
        prefs = service.getSharedPreferences("FaceSpace", Context.MODE_PRIVATE);
        setWatchFaceStyle(new WatchFaceStyle.Builder(service).setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT).setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE).setShowSystemUiTime(false).setAcceptsTapEvents(true).build());
        Resources resources = service.getResources();
        paint = new Paint();
        paint.setColor(resources.getColor(R.color.background));
        time = new Time();
        defaultRenderer = new WatchFaceRenderer();
        defaultRenderer.attach(service);
        renderer = defaultRenderer;
        // A saved path takes changeFace's non-null branch, so startup also re-saves it and
        // vibrates. With nothing saved, the renderer's onVisible runs instead.
        changeFace(loadWatchXmlPath());
        registerReceivers();
    }

    @Override
    public void onDestroy() {
        // Pending ticks are removed first so onSecondTick cannot run on a destroyed engine.
        handler.removeMessages(0);
        unregisterReceivers();
        super.onDestroy();
        renderer.onDestroy();
    }

    /**
     * Captures tap events; every tap redraws the face.
     */
    @Override
    public void onTapCommand(int tapType, int x, int y, long eventTime) {
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas, Rect bounds) {
        // Refreshes the shared time before each frame.
        time.setToNow();
        Log.e(getClass().getCanonicalName(), "onDraw Calling");
        renderer.draw(canvas, bounds);
    }

    @Override
    public void onPropertiesChanged(Bundle properties) {
        super.onPropertiesChanged(properties);
        renderer.onPropertiesChanged(properties);
        lowBitAmbient = properties.getBoolean("low_bit_ambient", false);
    }

    @Override
    public void onTimeTick() {
        super.onTimeTick();
        // The system calls onTimeTick about once a minute in ambient mode, when the per-second
        // loop is stopped.
        renderer.onAmbientChanged();
        invalidate();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        // While visible the renderer uses the default zone, and the time object is reset to it.
        renderer.setUseDefaultTimeZone(visible);
        if (visible) {
            time.clear(TimeZone.getDefault().getID());
            time.setToNow();
        }
        restartTimer();
    }

    private void registerReceivers() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction("com.obdemex.facespace.intent.changeface");
            service.registerReceiver(changeReceiver, filter);
            receiverRegistered = true;
        }
    }

    /**
     * Loads the face from the given watch.xml path, or from the saved path when it is null.
     * On failure a toast is shown and the saved face is loaded again.
     */
    final void changeFace(String watchXmlPath) {
        Log.d(getClass().getCanonicalName(), "Starting changeFace:" + watchXmlPath);
        // The previous path is read before loading so it can be restored if the new file fails.
        String currentWatchXmlPath = loadWatchXmlPath();
        try {
            if (watchXmlPath == null) {
                if (currentWatchXmlPath == null) {
                    renderer.onVisible();
                } else {
                    renderer.onFileLoad(new File(currentWatchXmlPath));
                }
            } else {
                File watchXml = new File(watchXmlPath);
                renderer.onFileLoad(watchXml);
                // The path is saved, and the watch vibrates for 100 ms, only after onFileLoad
                // succeeds.
                saveWatchXmlPath(watchXmlPath);
                VibrationUtil.vibrate(this.service, 100L);
            }
        } catch (IOException | WatchLoadException e) {
            Log.e(getClass().getCanonicalName(), e.getMessage(), e);

            // Shows a short toast saying the face could not be applied.
            Toast.makeText(this.service, "应用表盘失败", Toast.LENGTH_SHORT).show();

            // Falls back to the face saved before this call; if that also fails, the error is only
            // logged.
            try {
                if (currentWatchXmlPath == null) {
                    renderer.onVisible();
                } else {
                    renderer.onFileLoad(new File(currentWatchXmlPath));
                }
            } catch (IOException | WatchLoadException f) {
                Log.e(getClass().getCanonicalName(), f.getMessage(), f);
            }
        }
    }

    private void unregisterReceivers() {
        if (receiverRegistered) {
            service.unregisterReceiver(changeReceiver);
            receiverRegistered = false;
        }
    }

    private void saveWatchXmlPath(String watchXmlPath) {
        Log.d(getClass().getCanonicalName(), "saveWatchXmlPath to SharedPreferences:" + watchXmlPath);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("watchXmlPath", watchXmlPath);
        // commit writes synchronously, so the path is stored before the method returns.
        editor.commit();
    }

    private void restartTimer() {
        // Clearing first keeps at most one tick queued; the first tick is sent at once.
        handler.removeMessages(0);
        if (shouldTick()) {
            handler.sendEmptyMessage(0);
        }
    }

    private boolean shouldTick() {
        return isVisible() && !isInAmbientMode();
    }

    final void onSecondTick() {
        invalidate();
        if (shouldTick()) {
            long now = System.currentTimeMillis();
            // Delay to the next whole second. At now = 12345 ms, 1000 - 345 = 655 ms, so ticks
            // stay aligned to second boundaries.
            long delay = FaceSpaceWatchFaceService.TICK_INTERVAL_MS - now % FaceSpaceWatchFaceService.TICK_INTERVAL_MS;
            handler.sendEmptyMessageDelayed(0, delay);
        }
    }

    private String loadWatchXmlPath() {
        // Null when no face has been saved yet.
        return prefs.getString("watchXmlPath", null);
    }
}
