/*
 * Vibrates the device once for the given number of milliseconds through the vibrator system
 * service of the passed context.
 */
package com.obdemex.system;

import android.content.Context;
import android.os.Vibrator;

public class VibrationUtil {
    public static void vibrate(Context context, long milliseconds)
    {
        Vibrator vibrator=(Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }
}
