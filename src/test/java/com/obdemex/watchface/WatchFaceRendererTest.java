/*
 * Tests the face renderer without an engine: each test writes a watch.xml into one folder, loads
 * it and draws a frame or evaluates its layers' texts. The first tests check that every layer type
 * paints, that ring text rotations differ and that one layer's settings do not leak into the next.
 * Others run TextParser over parsed layers to check tags, arithmetic and Lua functions against the
 * renderer's own clock and the battery. Also covered are the Lua sandbox, a broken layer costing
 * only itself, and how BatteryMonitor reads the sticky battery intent.
 */
package com.obdemex.watchface;

import static com.obdemex.watchface.FaceFiles.count;
import static com.obdemex.watchface.FaceFiles.frame;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;

import com.obdemex.watchxml.error.WatchMessageException;
import com.obdemex.watchxml.error.WatchParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceRendererTest {
    /**
     * Closes a layer element that shows in both modes at full opacity.
     */
    private static final String SHOWN = " display=\"bd\" opacity=\"100\"/>";
    private Context context;
    private WatchFaceRenderer renderer;
    private File faceDir;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Scale 50 makes level 45 read as 90 percent, the value tagsAndLuaGiveCurrentValues
        // expects from {bl}.
        FaceFiles.battery(context, 45, 50, BatteryManager.BATTERY_STATUS_CHARGING, 31);
        renderer = new WatchFaceRenderer();
        // attach comes before any load or draw, as both use the context given here.
        renderer.attach(context);
        faceDir = new File(context.getFilesDir(), "face");
    }

    /**
     * Every call overwrites the same face/watch.xml, so only the newest face is loaded; image and
     * script files written beside it stay.
     */
    private File load(String... layers) throws Exception {
        File watchXml = FaceFiles.write(faceDir, "000000", layers);
        renderer.onFileLoad(watchXml);
        return watchXml;
    }

    @Test
    public void everyLayerTypeDraws() throws Exception {
        // A two-cell sheet, red then green: image_cond with cond_value 2 shows the green cell.
        Bitmap cells = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        cells.setPixel(0, 0, Color.RED);
        cells.setPixel(1, 0, Color.GREEN);
        new File(faceDir, "images").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(faceDir, "images/cells.png"))) {
            cells.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Each layer has green somewhere, so a frame that contains any green shows that layer type
        // was drawn; the image layer gets its green from the sheet's second pixel.
        String[] layers = {
                "<Layer type=\"image\" path=\"cells.png\" width=\"200\" height=\"100\"" + SHOWN,
                "<Layer type=\"text\" text=\"88\" text_size=\"150\" color=\"00ff00\"" + SHOWN,
                "<Layer type=\"text_curved\" text=\"8888888\" radius=\"150\" text_size=\"80\" color=\"00ff00\"" + SHOWN,
                "<Layer type=\"text_ring\" ring_type=\"1-12\" show_every=\"1\" radius=\"150\" text_size=\"60\" color=\"00ff00\"" + SHOWN,
                "<Layer type=\"shape\" shape=\"Triangle\" width=\"200\" height=\"200\" color=\"00ff00\"" + SHOWN,
                "<Layer type=\"markers\" m_count=\"4\" m_width=\"40\" m_height=\"40\" radius=\"200\" color=\"00ff00\"" + SHOWN,
                "<Layer type=\"markers_hm\" m_hour=\"Large\" m_minute=\"Small\" radius=\"200\" color=\"00ff00\" color2=\"00ff00\"" + SHOWN,
        };
        for (String layer : layers) {
            load(layer);
            assertTrue(layer, count(frame(renderer::draw), Color.GREEN) > 0);
        }
        // cond_value 2 picks the second cell, so cell numbering starts at 1; the absence of red
        // shows the first cell was not drawn too.
        load("<Layer type=\"image_cond\" path=\"cells.png\" cond_grid=\"2x1\" cond_value=\"2\" width=\"100\" height=\"100\"" + SHOWN);
        Bitmap cell = frame(renderer::draw);
        assertTrue(count(cell, Color.GREEN) > 0);
        assertEquals(0, count(cell, Color.RED));
    }

    @Test
    public void ringTextTakesEachRotation() throws Exception {
        List<Bitmap> frames = new ArrayList<>();
        // Each of the four rotated_text modes must draw something and give a frame unlike every
        // earlier one.
        for (String rotated : new String[]{"n", "y", "ri", "ru"}) {
            load("<Layer type=\"text_ring\" ring_type=\"1-12\" show_every=\"1\" radius=\"150\" text_size=\"60\" color=\"00ff00\" rotated_text=\""
                    + rotated + "\"" + SHOWN);
            Bitmap bitmap = frame(renderer::draw);
            assertTrue(rotated, count(bitmap, Color.GREEN) > 0);
            for (Bitmap other : frames) {
                assertFalse(rotated, bitmap.sameAs(other));
            }
            frames.add(bitmap);
        }
    }

    @Test
    public void translucentSkewedTextLeavesLaterLayersInPlace() throws Exception {
        // The first layer has no type and is drawn as text, skewed and at 50 opacity; the green
        // square after it must still be drawn upright and fully opaque.
        load("<Layer text=\"8\" text_size=\"100\" skew_x=\"1\" color=\"ff0000\" display=\"bd\" opacity=\"50\"/>",
                "<Layer type=\"shape\" width=\"100\" height=\"100\" color=\"00ff00\"" + SHOWN);
        // A pure green centre means neither the skew nor the half opacity carried over to the
        // second layer.
        assertEquals(Color.GREEN, frame(renderer::draw).getPixel(FaceFiles.SIZE / 2, FaceFiles.SIZE / 2));
    }

    @Test
    public void tagsAndLuaGiveCurrentValues() throws Exception {
        new File(faceDir, "scripts").mkdirs();
        // Faces may carry Lua in scripts/script.txt, whose functions layer texts can then call, as
        // double({bl}) does below.
        Files.write(new File(faceDir, "scripts/script.txt").toPath(), "function double(x) return x * 2 end".getBytes());
        File watchXml = load("<Layer text=\"{dh23z}:{dmz}|{ddw}|{bl} {bc} {btc}\"/>",
                "<Layer text=\"{bl}*2\"/>", "<Layer text=\"double({bl})\"/>");
        // applyAttributes fills layer.text with the evaluated result, replacing the source text.
        TextParser parser = new TextParser(renderer);
        List<Layer> layers = WatchFile.parse(watchXml).layers;
        String[] texts = new String[3];
        for (int i = 0; i < 3; i++) {
            Layer layer = layers.get(i);
            parser.applyAttributes(layer);
            texts[i] = layer.text;
        }

        // The expected text is built from the renderer's own calendar, so both sides read the same
        // instant.
        Calendar now = renderer.calendar;
        String time = String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        // DAY_OF_WEEK runs from 1 for Sunday, so subtracting one indexes weekdayNames from 0.
        String weekday = parser.weekdayNames[now.get(Calendar.DAY_OF_WEEK) - 1];
        assertEquals(time + "|" + weekday + "|90 Charging 31", texts[0]);
        // A text that forms an expression is evaluated after tag replacement: {bl}*2 becomes 90*2,
        // which is 180, as double(90) is too.
        assertEquals("180", texts[1]);
        assertEquals("180", texts[2]);
    }

    @Test
    public void badLayerCostsOnlyItself() throws Exception {
        File watchXml = load("<Layer text=\"{nosuchtag}\" text_size=\"150\" color=\"ff0000\"" + SHOWN,
                "<Layer type=\"shape\" width=\"100\" height=\"100\" x=\"{bl}+(\" color=\"ff0000\"" + SHOWN,
                "<Layer type=\"shape\" width=\"100\" height=\"100\" color=\"00ff00\"" + SHOWN);
        TextParser parser = new TextParser(renderer);
        List<Layer> layers = WatchFile.parse(watchXml).layers;
        // An unknown tag and an unbalanced expression, 90+( once {bl} is replaced, fail with
        // different exception types.
        assertThrows(WatchMessageException.class, () -> parser.applyAttributes(layers.get(0)));
        assertThrows(WatchParseException.class, () -> parser.applyAttributes(layers.get(1)));

        // Drawing the whole face must skip both bad layers and still paint the green third one.
        Bitmap bitmap = frame(renderer::draw);
        assertEquals(0, count(bitmap, Color.RED));
        assertTrue(count(bitmap, Color.GREEN) > 0);
    }

    @Test
    public void luaCannotReachFilesModulesOrOs() throws Exception {
        // Lua returns its boolean as the text true; io, require, package, luajava and the named os
        // and file-loading functions must all be nil.
        assertEquals("true", renderer.evaluate("io == nil and require == nil and package == nil and luajava == nil"));
        assertEquals("true", renderer.evaluate("os.execute == nil and os.remove == nil and dofile == nil and loadfile == nil"));
        // With io removed, io.open fails inside Lua, and the renderer reports that as a
        // WatchParseException.
        assertThrows(WatchParseException.class, () -> renderer.evaluate("io.open('/etc/passwd')"));
    }

    @Test
    public void batteryMonitorReadsStickyBatteryIntent() {
        BatteryMonitor monitor = new BatteryMonitor(context, renderer);
        monitor.refresh();
        // 45 of 50 is reported as 90, the percentage rather than the raw level.
        assertEquals(90, monitor.level);
        assertEquals(31, monitor.temperature);
        assertEquals("Charging", monitor.chargingState);

        FaceFiles.battery(context, 100, 100, BatteryManager.BATTERY_STATUS_FULL, 30);
        monitor.refresh();
        // A full battery is still reported as Charging.
        assertEquals("Charging", monitor.chargingState);
        FaceFiles.battery(context, 7, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 30);
        monitor.refresh();
        // With scale 100 the raw level 7 is already the percentage.
        assertEquals(7, monitor.level);
        assertEquals("Discharging", monitor.chargingState);
    }
}
