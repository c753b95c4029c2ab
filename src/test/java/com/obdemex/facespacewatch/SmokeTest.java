package com.obdemex.facespacewatch;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmokeTest {
    @Test
    public void engine() {
        FaceSpaceWatchFaceService service = Robolectric.setupService(FaceSpaceWatchFaceService.class);
        WatchFaceEngine engine = service.onCreateEngine();
        engine.onCreate(null);
        Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        engine.onDraw(new Canvas(bitmap), new Rect(0, 0, 320, 320));
        assertEquals(0xff1e3a8a, bitmap.getPixel(160, 160));
    }
}
