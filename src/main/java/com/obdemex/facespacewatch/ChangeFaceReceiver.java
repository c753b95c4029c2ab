/*
 * Handles broadcasts for the watch face engine. A time zone change resets the engine's time and
 * the default renderer's zone to the time-zone extra, and the change-face action hands a watch.xml
 * path to the engine. A given path is accepted only when its canonical form lies inside the
 * fswatch/unzip folder of the service's files directory. An absent path reaches changeFace as
 * null, which reloads the saved face.
 */
package com.obdemex.facespacewatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.IOException;

class ChangeFaceReceiver extends BroadcastReceiver {

    final WatchFaceEngine engine;

    ChangeFaceReceiver(WatchFaceEngine engine) {
        super();
        this.engine = engine;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
            engine.time.clear(intent.getStringExtra("time-zone"));
            engine.time.setToNow();
            engine.defaultRenderer.setTimeZoneId(intent.getStringExtra("time-zone"));
        } else if ("com.obdemex.facespace.intent.changeface".equals(intent.getAction())) {
            Log.d(getClass().getCanonicalName(), "Receive CHANGEFACE intent");
            String watchXmlPath = intent.getStringExtra("watchXmlPath");
            if (watchXmlPath != null && !isInUnzipDir(watchXmlPath)) {
                Log.e(getClass().getCanonicalName(), "Ignoring watchXmlPath outside unzip folder:" + watchXmlPath);
                return;
            }
            engine.changeFace(watchXmlPath);
        }
    }

    private boolean isInUnzipDir(String watchXmlPath) {
        try {
            File unzipDir = new File(new File(engine.service.getFilesDir(), "fswatch"), "unzip");
            // The trailing separator stops a sibling folder such as unzip2 from passing the prefix
            // test; a path that cannot be resolved is rejected.
            String basePath = unzipDir.getCanonicalPath() + File.separator;
            return new File(watchXmlPath).getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            Log.e(getClass().getCanonicalName(), e.getMessage(), e);
            return false;
        }
    }
}
