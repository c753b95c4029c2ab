package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.WindowInsets;

/**
 * Stand-in for the Wear support library's CanvasWatchFaceService, which no registry here serves.
 * It only keeps the state that the watch face engine sets and reads; the system's drawing
 * surface is not rebuilt, so invalidate() has nothing to redraw.
 */
public abstract class CanvasWatchFaceService extends WallpaperService {

    @Override
    public abstract Engine onCreateEngine();

    public class Engine extends WallpaperService.Engine {
        private WatchFaceStyle watchFaceStyle;
        private boolean inAmbientMode;
        private boolean visible;

        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
            this.watchFaceStyle = watchFaceStyle;
        }

        /**
         * Does nothing in this stub, while the library's invalidate() schedules a call to onDraw.
         */
        public void invalidate() {
        }

        public boolean isInAmbientMode() {
            return inAmbientMode;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            this.inAmbientMode = inAmbientMode;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
        }

        public void onApplyWindowInsets(WindowInsets insets) {
        }

        public void onTapCommand(int tapType, int x, int y, long eventTime) {
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }
    }
}
