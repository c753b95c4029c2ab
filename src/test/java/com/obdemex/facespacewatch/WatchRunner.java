/*
 * Runs the whole watch side once and writes the result to a PNG for viewing. It publishes a sticky
 * battery intent, starts the face engine, gives it round insets and makes it visible. Then it
 * hands the .watch file named by the file property to the data-layer service as a /message event,
 * just as the phone would send it. After the main looper delivers the resulting broadcast, one
 * frame is drawn at the requested size and saved, and the stored face path is printed.
 */
package com.obdemex.facespacewatch;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.view.WindowInsets;

import com.google.android.gms.wearable.MessageEvent;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the watch host's part: the battery, the system starting the face, the data layer
 * delivering the .watch file given by -Dfile, and one frame drawn into the PNG given by -Dpng
 * (-Dsize pixels square, default 320).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchRunner {
    @Test
    public void run() throws Exception {
        // Log lines from the engine and the service go to the console, which is where a refused
        // face shows why.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        // Same battery values as FaceFiles.battery, so faces showing battery tags draw a charged,
        // charging watch.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 31));

        WatchFaceEngine engine = Robolectric.setupService(FaceSpaceWatchFaceService.class).onCreateEngine();
        // The engine must exist and have registered its receiver before the message arrives, or
        // the changeface broadcast would reach nobody.
        engine.onCreate(null);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(true).build());
        engine.onVisibilityChanged(true);

        byte[] watchFile = Files.readAllBytes(Paths.get(System.getProperty("file")));
        // The service saves and unpacks the file and then broadcasts the change; the engine picks
        // it up only once the looper runs below.
        Robolectric.setupService(FaceSpaceDataLayerListenerService.class).onMessageReceived(new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return "/message"; }
            public byte[] getData() { return watchFile; }
            public String getSourceNodeId() { return "phone"; }
        });
        ShadowLooper.idleMainLooper();

        // Integer.getInteger reads a system property and falls back to 320 when it is missing or
        // not a number.
        int size = Integer.getInteger("size", 320);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        engine.onDraw(new Canvas(bitmap), new Rect(0, 0, size, size));
        // A relative path, face.png by default, lands in the working directory of the test run.
        String png = System.getProperty("png", "face.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Null here means the engine never accepted a face, for example because the file was
        // refused.
        System.out.println("Saved face: " + context.getSharedPreferences("FaceSpace", Context.MODE_PRIVATE).getString("watchXmlPath", null));
        System.out.println("PNG: " + Paths.get(png).toAbsolutePath());
    }
}
