/*
 * Abstract base for a watch face that holds the app context, a calendar and display flags, and
 * draws a default drawable over the given bounds. attach must run first, because it sets the
 * context that draw reads and creates the calendar. Without it, setTimeZoneId and
 * setUseDefaultTimeZone(true) throw a NullPointerException. onFileLoad clears interactive and
 * onVisible sets it again, while the remaining setters only record flags for subclasses.
 */
package com.obdemex.watchface;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.obdemex.facespace.R;
import com.obdemex.watchxml.error.WatchLoadException;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

public abstract class WatchFace {

    protected Context context;

    protected boolean interactive = true;
    protected boolean showSeconds = true;
    protected boolean ambient = false;
    protected boolean lowBitAmbient = false;

    public void onVisible() {
        interactive = true;
    }

    public void attach(Context applicationContext) {
        this.context = applicationContext;

        calendar = Calendar.getInstance();
        // Weeks start on Sunday whatever the locale, which fixes the week-of-month and
        // week-of-year numbers this calendar reports.
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
    }

    public void draw(Canvas canvas, Rect bounds) {
        Resources resources = context.getResources();
        final Drawable backgroundDrawable = resources.getDrawable(R.drawable.default_face, null);
        backgroundDrawable.setBounds(bounds);
        backgroundDrawable.draw(canvas);
    }

    public void onPropertiesChanged(Bundle properties) {
        // A missing key counts as false.
        this.lowBitAmbient = properties.getBoolean("low_bit_ambient", false);
    }

    Calendar calendar;

    public void onFileLoad(File file) throws WatchLoadException, IOException {
        interactive = false;
    }

    public void setTimeZoneId(String id) {
        calendar.setTimeZone(TimeZone.getTimeZone(id));
    }

    public void setAmbient(boolean ambient) {
        this.ambient = ambient;
    }

    public void onDestroy() {
    }

    public void setUseDefaultTimeZone(boolean set) {
        // Passing false leaves the current zone unchanged, including one set through
        // setTimeZoneId.
        if (set)
            calendar.setTimeZone(TimeZone.getDefault());
    }

    public void onAmbientChanged() {
    }

    public void setShowSeconds(boolean set) {
        this.showSeconds = set;
    }
}
