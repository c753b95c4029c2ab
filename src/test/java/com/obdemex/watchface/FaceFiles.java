/*
 * Helpers shared by the watch tests. They write minimal faces, publish a battery state and draw
 * frames into bitmaps. write builds a watch.xml from a background colour and raw layer elements.
 * battery sends the sticky intent the code under test reads, frame draws through any onDraw-shaped
 * method into a SIZE by SIZE bitmap, and count tallies pixels of one exact colour.
 */
package com.obdemex.watchface;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.BatteryManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Test helpers: faces written in code, the device's battery, and frames drawn into bitmaps.
 */
public class FaceFiles {
    /**
     * Kept small so count's loop over every pixel stays cheap.
     */
    public static final int SIZE = 128;

    /** Writes dir/watch.xml with the given background and layers. */
    public static File write(File dir, String bgColor, String... layers) throws IOException {
        dir.mkdirs();
        File watchXml = new File(dir, "watch.xml");
        // Colour and layers are inserted as given without escaping, so callers must pass
        // well-formed Layer elements and a bare hex colour.
        String xml = "<Watch name=\"test\" bg_color=\"" + bgColor + "\">" + String.join("", layers) + "</Watch>";
        Files.write(watchXml.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return watchXml;
    }

    /** The sticky battery intent that the system keeps on a device. */
    public static void battery(Context context, int level, int scale, int status, int temperature) {
        // Sticky, so a receiver registered later still gets the newest values; each call replaces
        // what the previous one left.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature));
    }

    /**
     * Matches the shape of both the engine's onDraw and the renderer's draw, so tests pass them as
     * method references.
     */
    public interface Drawer {
        void draw(Canvas canvas, Rect bounds);
    }

    public static Bitmap frame(Drawer drawer) {
        // A fresh ARGB bitmap starts transparent, so anything a face does not paint stays at zero
        // alpha.
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        drawer.draw(new Canvas(bitmap), new Rect(0, 0, SIZE, SIZE));
        return bitmap;
    }

    public static int count(Bitmap bitmap, int color) {
        int count = 0;
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                // Exact ARGB equality, so anti-aliased edge pixels and half-transparent pixels are
                // not counted.
                if (bitmap.getPixel(x, y) == color) {
                    count++;
                }
            }
        }
        return count;
    }
}
