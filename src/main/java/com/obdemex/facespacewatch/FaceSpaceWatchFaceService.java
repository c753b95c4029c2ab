/*
 * Hosts the canvas watch face, creating a WatchFaceEngine for each engine request;
 * TICK_INTERVAL_MS sets the one-second interactive redraw period.
 */
package com.obdemex.facespacewatch;

import android.support.wearable.watchface.CanvasWatchFaceService;

import java.util.concurrent.TimeUnit;

public class FaceSpaceWatchFaceService extends CanvasWatchFaceService {

    /**
     * Update rate in milliseconds for interactive mode.
     */
    static final long TICK_INTERVAL_MS = TimeUnit.SECONDS.toMillis(1);

    @Override
    public WatchFaceEngine onCreateEngine() {
        return new WatchFaceEngine(this);
    }
}
