/*
 * Sends the user's position to the server from two starts. A repeating elapsed-time alarm reaches
 * onReceive, which takes the newer last-known location of GPS and network. requestLocation instead
 * asks the first enabled provider for one new reading. Both go through allowed and then
 * sendPosition, which wraps latitude and longitude in a one-element list for ConnectionPositions
 * together with the stored user hash and user. setAlarm and cancelAlarm share one PendingIntent
 * from alarmIntent, so a later set replaces the alarm and cancel removes it. The class keeps no
 * state, so the shared INSTANCE acts like any other instance.
 */
package com.welmeria.app.receiver;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionPositions;
import com.welmeria.app.model.Posicion;
import com.welmeria.app.util.Common;

import java.util.ArrayList;

/**
 * Shares the user's position. A repeating alarm brings every run here, which sends the device's
 * last known location to users/<hash>/positions; requestLocation asks for a fresh fix and sends
 * it. Nothing is sent without the location permission or a signed-in user.
 */
public class LocationAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "LocationAlarmReceiver";
    /**
     * One minute, as the older location service updated.
     */
    private static final long INTERVAL = 60 * 1000;
    /**
     * Order matters only to requestLocation, which takes the first enabled entry, so GPS wins
     * whenever it is on; onReceive looks at both.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private static final LocationAlarmReceiver INSTANCE = new LocationAlarmReceiver();

    public static LocationAlarmReceiver getInstance() {
        return INSTANCE;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Checked on every run, since the alarm keeps firing after the permission is withdrawn or
        // the user signs out; such runs send nothing and leave the alarm set.
        if (!allowed(context)) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : PROVIDERS) {
            Location location = manager.getLastKnownLocation(provider);
            // Keeps the reading with the later timestamp; e.g. GPS at 1000 ms and network at 2500
            // ms sends the network one, and on equal times the strict > keeps GPS, listed first. A
            // provider without a reading gives null and is skipped.
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        // Neither provider has a last-known location: this run sends nothing.
        if (newest != null) {
            // The application context is handed on because the request answers later through its
            // listener, after this onReceive call has ended.
            sendPosition(context.getApplicationContext(), newest);
        }
    }

    /**
     * Sets the repeating alarm; a later call replaces it. caller only names who asked, for the log.
     */
    public void setAlarm(Context context, String caller) {
        Log.d(TAG, "setAlarm from " + caller);
        context = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Elapsed time since boot, counting sleep, so wall-clock changes do not move it, and
        // WAKEUP wakes the device. The first run comes one INTERVAL from now, then one every
        // INTERVAL; the system may batch repeating alarms, so runs can drift.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INTERVAL,
                INTERVAL, alarmIntent(context));
    }

    public void cancelAlarm(Context context) {
        context = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling when no alarm is set does nothing.
        alarmManager.cancel(alarmIntent(context));
    }

    /**
     * Asks the first enabled provider for one location and sends it.
     */
    @SuppressWarnings("deprecation")
    public void requestLocation(Activity activity) {
        final Context context = activity.getApplicationContext();
        if (!allowed(context)) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Tried in PROVIDERS order; the return after the first enabled provider means at most one
        // request, and with every provider off nothing is requested or sent.
        for (String provider : PROVIDERS) {
            if (manager.isProviderEnabled(provider)) {
                // One reading is delivered on the main thread and the listener is then dropped;
                // the other three callbacks do nothing.
                manager.requestSingleUpdate(provider, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // Uses the application context captured above, so the reading is still
                        // sent if the activity has finished by then.
                        sendPosition(context, location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                }, Looper.getMainLooper());
                return;
            }
        }
    }

    private static boolean allowed(Context context) {
        // Both are needed: the fine-location permission and a stored user hash, which also names
        // the user in the positions path.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && Common.getStorage().getString("storageUserHash", null) != null;
    }

    private static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, LocationAlarmReceiver.class);
        // Request code 0 and an explicit component make every call yield an equal PendingIntent,
        // which is what lets set replace and cancel find the alarm; FLAG_UPDATE_CURRENT reuses the
        // existing one, and Android 12 and later demand a mutability flag such as FLAG_IMMUTABLE.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void sendPosition(Context context, Location location) {
        // Only latitude and longitude are sent; accuracy, time and provider are dropped.
        ArrayList<Posicion> positions = new ArrayList<>();
        positions.add(new Posicion(location.getLatitude(), location.getLongitude()));
        // A failure is only logged; nothing retries until the next alarm run sends a new position.
        new ConnectionPositions(context, null, new AbstractConnection.ConnectionListener() {
            @Override
            public void onConnectionComplete(AbstractConnection connection) {
                Log.d(TAG, "position sent");
            }

            @Override
            public void onConnectionFail(AbstractConnection connection) {
                Log.d(TAG, "position not sent");
            }
        }, Common.getStorage().getString("storageUserHash", null), Common.getStorage().getString("storageUser", ""))
                .setBody(positions).request();
    }
}
