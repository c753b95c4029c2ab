/*
 * Holds a snapshot of battery level, temperature and charging state in public fields that callers
 * read directly. refresh overwrites them from the battery broadcast, and until it is first called
 * they keep their defaults of 100, 0 and a default state text.
 */
package com.obdemex.watchface;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryMonitor {
    private Context context;
    private WatchFace face;

    public BatteryMonitor(Context context, WatchFace watchFace) {
        this.context = context;
        this.face = watchFace;
    }

    public int level = 100;
    public String chargingState = "没有充电";

    public int temperature = 0;

    public void refresh() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver returns the last sticky battery intent without subscribing,
        // so each refresh is a one-off poll.
        Intent batteryStatus = this.context.registerReceiver(null, ifilter);

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging, so a plugged-in full battery reports Charging.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        // The level is divided by the reported scale, so 50 out of 100 gives 0.5, which is stored
        // as 50.
        float batteryPct = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) /
                (float) batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        this.level = (int) (batteryPct * 100);
        this.temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);

        if (isCharging)
            this.chargingState = "Charging";
        else
            this.chargingState = "Discharging";
    }
}
