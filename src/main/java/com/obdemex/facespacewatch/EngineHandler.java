/*
 * Delivers the engine's redraw ticks on the handler's thread. The engine is held weakly, so
 * messages handled after it is collected do nothing.
 */
package com.obdemex.facespacewatch;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler to update the time periodically in interactive mode.
 */
class EngineHandler extends Handler {
    private final WeakReference<WatchFaceEngine> engineRef;

    public EngineHandler(WatchFaceEngine reference) {
        this.engineRef = new WeakReference<>(reference);
    }

    @Override
    public void handleMessage(Message message) {
        WatchFaceEngine engine = this.engineRef.get();
        if (engine != null) {
            switch (message.what) {
                // Code 0 is the tick that WatchFaceEngine posts and removes; other codes are
                // ignored.
                case 0:
                    engine.onSecondTick();
                default:
            }
        }
    }
}
