/*
 * Base for the app's screens, covering locale wrapping, portrait lock, registration with
 * VirtualStackManager, analytics sessions and group alarms. Lifecycle calls are paired: onResume
 * registers the logout receiver and onPause unregisters it, onStart opens a Flurry session and
 * onStop ends it, onCreate registers with the stack manager and finish unregisters. A "logout"
 * broadcast shows a non-cancelable dialog and sends a logout request, and on success it wipes
 * stored user data and cancels the location alarm.
 */
package com.welmeria.app.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.welmeria.app.R;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionLogout;
import com.welmeria.app.fragment.dialog.AlertDialog;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.receiver.LocationAlarmReceiver;
import com.welmeria.app.service.AlarmTriggerService;
import com.welmeria.app.util.Common;
import com.welmeria.app.util.LocalHelper;
import com.welmeria.app.util.VirtualStackManager;
import com.flurry.android.FlurryAgent;
import com.welmelio.connection.manager.ConnectionManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

public class AbstractActivity extends AppCompatActivity implements AlertDialog.OnClickListenerDialogFactory {

    /**
     * Handle returned by the stack manager, kept so finish can unregister the same entry.
     */
    private WeakReference<Activity> mRef;
    /**
     * Set in onPause and cleared in onResume.
     */
    private boolean mIsPaused;
    /**
     * Set to this in onCreate and used inside the listener callbacks, where this would mean the
     * anonymous class.
     */
    protected FragmentActivity mContext;

    private AlarmManager alarmManager;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped before super gets it, so every resource lookup goes through
        // the wrapped context.
        super.attachBaseContext(LocalHelper.onAttach(base));
        // attachBaseContext runs before onCreate, so the alarm manager is ready for
        // setGroupMenuVisibilityTime in any lifecycle state.
        alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Receives the "logout" action only while the activity is resumed.
     */
    private final BroadcastReceiver mLogoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Non-cancelable, so the user can't dismiss it while the logout request runs; no
            // callback shown here closes it.
            AlertDialog dialog = AlertDialog.get(getString(R.string.logout_receiver), 0, 0);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "");

            // No context-specific data is passed; on failure nothing is removed and the dialog
            // stays up.
            ConnectionLogout conn = new ConnectionLogout(context, null, new AbstractConnection.ConnectionListener() {
                @Override
                public void onConnectionComplete(AbstractConnection connection) {
                    Common.getStorage().remove("storageUserHash");
                    Common.getStorage().remove("storageUserEntity");
                    Common.getStorage().remove("deletePoi");
                    Common.getStorage().remove("extraHash");
                    Common.getStorage().remove("hashChat");
                    Common.getStorage().remove("nameChat");
                    Common.getStorage().remove("storageApiKey");
                    Common.getStorage().remove("pushToken");
                    Common.getStorage().remove("storageUser");
                    Common.getStorage().remove("soundNotif");
                    Common.getStorage().remove("imInChat");
                    Common.getStorage().remove("lastGroupChat");
                    Common.getStorage().remove("poiPosition");

                    // Per-group chat keys are "chat_" plus the group hash, so the list has to be
                    // read before "groups" itself is removed; a missing list yields an empty one
                    // and nothing is removed.
                    ArrayList<GroupMenu> list = Common.getStorage().getArrayList("groups", new ArrayList<GroupMenu>());
                    for (GroupMenu g : list) {
                        Common.getStorage().remove("chat_" + g.getHash());
                    }
                    Common.getStorage().remove("groups");
                    Common.getStorage().clear();


                    // getInstance can return null, in which case there is no alarm to cancel.
                    LocationAlarmReceiver alarm = LocationAlarmReceiver.getInstance();
                    if (alarm != null) {
                        alarm.cancelAlarm(mContext);
                    }
                }

                @Override
                public void onConnectionFail(AbstractConnection connection) {
                }
            });
            conn.request();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // Every subclass screen joins the stack here; finish is the matching removal.
        mRef = VirtualStackManager.get().register(this);
        mContext = this;
    }


    @Override
    public void finish() {
        // Unregisters before super.finish so the stack manager drops the entry while the activity
        // is still valid.
        VirtualStackManager.get().unRegister(mRef);
        super.finish();
    }


    @Override
    protected void onPause() {

        mIsPaused = true;
        // Cancels requests tied to this activity as it leaves the foreground.
        ConnectionManager.instance.cancelAll(mContext);

        Log.d(getClass().toString(), "Unregistering receiver logout");
        // Matches the registration in onResume; unregistering a receiver that isn't registered
        // throws IllegalArgumentException.
        unregisterReceiver(mLogoutReceiver);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsPaused = false;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("logout");
        Log.d(getClass().toString(), "Registering receiver logout");
        // RECEIVER_NOT_EXPORTED means only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(this, mLogoutReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    /**
     * Click handler for back views; it behaves exactly like finish, including the stack
     * unregister.
     */
    public void back(View v) {
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);

    }

    /**
     * Default listener that does nothing when a dialog button is clicked.
     */
    @Override
    public View.OnClickListener getClickListener(AlertDialog dialog) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        };

    }

    /**
     * Returns 0 unless a subclass overrides it.
     */
    public int getGroup() {
        return 0;
    }

    /**
     * Schedules a one-shot alarm that starts AlarmTriggerService with the group's hash. Example:
     * delta 30 at 10:00 fires at 10:30.
     */
    public void setGroupMenuVisibilityTime(GroupMenu group) {

        Log.d("ALARM_MANAGER", "Setting up alarm");
        Intent i = new Intent(getApplicationContext(), AlarmTriggerService.class);
        i.putExtra("GROUP_HASH", group.getHash());

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        // A negative or zero delta gives a time that has already passed, and AlarmManager then
        // fires right away.
        cal.add(Calendar.MINUTE, group.getVisibilityDeltaTime());
        PendingIntent pendingCurrentIntent;
        int PENDING_FLAGS = PendingIntent.FLAG_MUTABLE;
        // The request code comes from the current time cast to int, so calls at different moments
        // create separate PendingIntents instead of replacing each other.
        pendingCurrentIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(),
                i, PENDING_FLAGS);
        // RTC doesn't wake the device, so a sleeping device delivers the alarm only when it next
        // wakes.
        alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingCurrentIntent);
    }
}
