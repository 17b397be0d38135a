package com.welmeria.app.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocationAlarmReceiver extends BroadcastReceiver {

    private static final LocationAlarmReceiver INSTANCE = new LocationAlarmReceiver();

    public static LocationAlarmReceiver getInstance() {
        return INSTANCE;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void setAlarm(Context context, String caller) {
    }

    public void requestLocation(Activity activity) {
    }

    public void cancelAlarm(Context context) {
    }
}
