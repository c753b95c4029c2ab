/*
 * Exercises the watch face engine as the wear host would: created through the service, fed
 * changeface broadcasts and told about visibility, ambient mode, display properties and window
 * insets. Frames are drawn into small bitmaps with FaceFiles.frame and judged by single pixels or
 * colour counts. Faces are written as watch.xml files under fswatch/unzip, the only place the
 * engine accepts them from. The chosen face is expected to persist in the FaceSpace shared
 * preferences and survive a restart, while broken or outside faces leave it unchanged. A battery
 * intent is published first because faces may show battery tags.
 */
package com.obdemex.facespacewatch;

import static com.obdemex.watchface.FaceFiles.count;
import static com.obdemex.watchface.FaceFiles.frame;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.WindowInsets;

import com.obdemex.watchface.FaceFiles;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceEngineTest {
    /** The colour of the default face placeholder, res/drawable/default_face.png. */
    private static final int DEFAULT_FACE = 0xff1e3a8a;
    /**
     * 64 for the 128-pixel frame; the centre pixel stands for the face's background or a centred
     * layer.
     */
    private static final int CENTER = FaceFiles.SIZE / 2;
    private Context context;
    private File unzipDir;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Level 45 of scale 50, charging, 31 as temperature, set before any engine reads the
        // battery.
        FaceFiles.battery(context, 45, 50, BatteryManager.BATTERY_STATUS_CHARGING, 31);
        unzipDir = new File(context.getFilesDir(), "fswatch/unzip");
    }

    private WatchFaceEngine start() {
        // onCreate is called by hand with no SurfaceHolder, since the test only needs the engine's
        // drawing and receivers, not a real surface.
        WatchFaceEngine engine = Robolectric.setupService(FaceSpaceWatchFaceService.class).onCreateEngine();
        engine.onCreate(null);
        return engine;
    }

    /** A face that only shows its background; a face without layers draws nothing. */
    private File plainFace(File dir, String bgColor) throws Exception {
        // Display "n" keeps the layer hidden in both modes, so the frame shows only the background
        // colour.
        return FaceFiles.write(dir, bgColor, "<Layer type=\"shape\" display=\"n\"/>");
    }

    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so it must run before the engine has
        // reacted.
        ShadowLooper.idleMainLooper();
    }

    private void changeFace(File watchXml) {
        broadcast(new Intent("com.obdemex.facespace.intent.changeface").putExtra("watchXmlPath", watchXml.getPath()));
    }

    private String savedFace() {
        // Read straight from preferences to prove the choice was stored, not just held in memory.
        return context.getSharedPreferences("FaceSpace", Context.MODE_PRIVATE).getString("watchXmlPath", null);
    }

    @Test
    public void startsWithDefaultFaceAndRegistersReceiver() {
        WatchFaceEngine engine = start();
        assertEquals(DEFAULT_FACE, frame(engine::onDraw).getPixel(CENTER, CENTER));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver == engine.changeReceiver));
    }

    @Test
    public void changesFaceAndKeepsItAfterRestart() throws Exception {
        File face = plainFace(new File(unzipDir, "red"), "ff0000");
        WatchFaceEngine engine = start();
        changeFace(face);

        assertEquals(face.getPath(), savedFace());
        assertEquals(Color.RED, frame(engine::onDraw).getPixel(CENTER, CENTER));
        // A successful change is expected to vibrate for 100 ms.
        assertEquals(100L, shadowOf(context.getSystemService(Vibrator.class)).getMilliseconds());
        engine.onDestroy();
        // A new engine must restore the face from preferences without another broadcast.
        assertEquals(Color.RED, frame(start()::onDraw).getPixel(CENTER, CENTER));
    }

    @Test
    public void ignoresOutsidePathsAndKeepsSavedFaceWhenNewOneFails() throws Exception {
        File face = plainFace(new File(unzipDir, "red"), "ff0000");
        WatchFaceEngine engine = start();
        changeFace(face);

        // A valid face outside unzipDir must be ignored, as must a path whose ".." segments lead
        // out of it.
        changeFace(plainFace(new File(context.getFilesDir(), "elsewhere"), "00ff00"));
        changeFace(new File(unzipDir, "../../elsewhere/watch.xml"));
        assertEquals(face.getPath(), savedFace());

        File broken = new File(unzipDir, "broken/watch.xml");
        broken.getParentFile().mkdirs();
        // Unclosed XML, so parsing fails; the engine is expected to show its failure toast and
        // keep drawing and storing the previous red face.
        Files.write(broken.toPath(), "<Watch bg_color=\"00ff00\"".getBytes());
        changeFace(broken);
        assertEquals("应用表盘失败", ShadowToast.getTextOfLatestToast());
        assertEquals(face.getPath(), savedFace());
        assertEquals(Color.RED, frame(engine::onDraw).getPixel(CENTER, CENTER));
    }

    @Test
    public void timeZoneChangeMovesTimeAndTags() throws Exception {
        WatchFaceEngine engine = start();
        changeFace(FaceFiles.write(new File(unzipDir, "zone"), "000000",
                "<Layer type=\"text\" text=\"{dz} {dh23}\" text_size=\"40\" display=\"bd\" opacity=\"100\"/>"));
        // The zone comes in the intent's time-zone extra; the following draw must use it for both
        // the clock and the {dz} and {dh23} tags.
        broadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Japan"));
        ShadowLog.clear();
        frame(engine::onDraw);

        assertEquals("Japan", engine.time.timezone);
        int hour = Calendar.getInstance(TimeZone.getTimeZone("Japan")).get(Calendar.HOUR_OF_DAY);
        // The engine logs each parsed text as ParseAll:source->result, so the log shows the zone
        // name and the 24-hour hour in Japan.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("ParseAll:{dz} {dh23}->Japan " + hour)));
    }

    @Test
    public void ambientSwapsLayersAndStopsTheTick() throws Exception {
        WatchFaceEngine engine = start();
        // Display b shows a layer only in bright mode and d only in ambient, bd in both; the text
        // layer switches from color to color_dim when dimmed.
        changeFace(FaceFiles.write(new File(unzipDir, "ambient"), "000000",
                "<Layer type=\"shape\" width=\"100\" height=\"100\" x=\"-100\" color=\"ff0000\" display=\"b\" opacity=\"100\"/>",
                "<Layer type=\"shape\" width=\"100\" height=\"100\" x=\"100\" color=\"00ff00\" display=\"d\" opacity=\"100\"/>",
                "<Layer type=\"text\" text=\"88\" text_size=\"150\" y=\"120\" color=\"ffffff\" color_dim=\"0000ff\" display=\"bd\" opacity=\"100\"/>"));
        engine.onVisibilityChanged(true);
        ShadowLooper.idleMainLooper();
        // Message 0 is the tick that redraws while visible; it should run only when visible and
        // not ambient.
        assertTrue(engine.handler.hasMessages(0));
        Bitmap bright = frame(engine::onDraw);
        assertTrue(count(bright, Color.RED) > 0 && count(bright, Color.GREEN) == 0);
        assertTrue(count(bright, Color.WHITE) > 0 && count(bright, Color.BLUE) == 0);

        engine.onAmbientModeChanged(true);
        assertFalse(engine.handler.hasMessages(0));
        Bitmap dimmed = frame(engine::onDraw);
        assertTrue(count(dimmed, Color.RED) == 0 && count(dimmed, Color.GREEN) > 0);
        assertTrue(count(dimmed, Color.WHITE) == 0 && count(dimmed, Color.BLUE) > 0);
        // Low-bit ambient turns anti-aliasing off, so no blended pixels remain.
        int pixels = FaceFiles.SIZE * FaceFiles.SIZE;
        // The dimmed green and blue shapes and text have anti-aliased edges, so some pixels match
        // none of the three pure colours.
        assertTrue(count(dimmed, Color.BLACK) + count(dimmed, Color.GREEN) + count(dimmed, Color.BLUE) < pixels);
        Bundle lowBit = new Bundle();
        lowBit.putBoolean("low_bit_ambient", true);
        // The host reports low-bit ambient through this bundle key; afterwards every pixel must be
        // exactly black, green or blue.
        engine.onPropertiesChanged(lowBit);
        Bitmap lowBitFrame = frame(engine::onDraw);
        assertEquals(pixels, count(lowBitFrame, Color.BLACK) + count(lowBitFrame, Color.GREEN) + count(lowBitFrame, Color.BLUE));

        engine.onAmbientModeChanged(false);
        assertTrue(engine.handler.hasMessages(0));
        // Leaving ambient starts the tick again, and becoming invisible stops it.
        engine.onVisibilityChanged(false);
        assertFalse(engine.handler.hasMessages(0));
    }

    @Test
    public void roundInsetsMaskTheCorners() throws Exception {
        WatchFaceEngine engine = start();
        // A red square meant to cover the whole frame over a blue background.
        changeFace(FaceFiles.write(new File(unzipDir, "square"), "0000ff",
                "<Layer type=\"shape\" width=\"512\" height=\"512\" color=\"ff0000\" display=\"bd\" opacity=\"100\"/>"));
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(false).build());
        assertEquals(Color.RED, frame(engine::onDraw).getPixel(1, 1));
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(true).build());
        // With round insets the corner pixel at (1, 1) lies outside the circle, so the red layer
        // is clipped there and the blue background shows.
        assertEquals(Color.BLUE, frame(engine::onDraw).getPixel(1, 1));
    }
}
