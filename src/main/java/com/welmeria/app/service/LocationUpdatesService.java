/*
 * A Service with no work of its own: it only overrides onBind, which returns null, so no client
 * can bind to it.
 */
package com.welmeria.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The location service that the older push receivers stop on logout. Positions are now sent by
 * LocationAlarmReceiver, so nothing starts it any more.
 */
public class LocationUpdatesService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
