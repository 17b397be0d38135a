/*
 * Decides where the app goes at launch, optionally joining a group from a link on the way. It
 * first registers for push notifications; success stores the token through doOnRegistered, failure
 * shows a toast, and both then run initConfiguration. If the launching intent carries a data URI,
 * its last path segment is taken as a group hash. A group already in the stored "groups" list
 * becomes the current chat at once; otherwise a join request is sent for the stored user. Every
 * branch ends in requestApiKeyOrStartMain, so startMainActivity runs either straight away or after
 * the API key response.
 */
package com.welmeria.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.welmeria.app.R;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionCrearApi;
import com.welmeria.app.connection.ConnectionUsersToGroupQR;
import com.welmeria.app.controller.FlowController;
import com.welmeria.app.controller.SplashController;
import com.welmeria.app.model.BodyCrearApi;
import com.welmeria.app.model.BodyInvite;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.ResponseCrearApi;
import com.welmeria.app.model.ResponseQR;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.exception.PushwooshException;

import java.util.ArrayList;

public class SplashActivity extends FragmentActivity implements SplashController.SplashCallback {

    /**
     * Group hash read from the intent's data URI; it stays empty when the app is opened without
     * one.
     */
    private String mGroupHash = "";
    private String mGroupName = "";
    private ConnectionUsersToGroupQR mConnQR;
    private ConnectionCrearApi mConn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Built before push registration so that requestApiKeyOrStartMain can call mConn.request
        // from any later callback; the body carries the device id from Common.getUDID.
        mConn = new ConnectionCrearApi(SplashActivity.this, null, mConnListener);
        BodyCrearApi bca = new BodyCrearApi();
        bca.setUnique(Common.getUDID(this));
        mConn.setBody(bca);
        // Both outcomes reach initConfiguration, so a failed registration never stops the launch;
        // the success path goes through doOnRegistered so the token is stored first.
        Pushwoosh.getInstance().registerForPushNotifications(result -> {
            System.out.println("registerForPushNotifications...");
            if (result.isSuccess()) {
                Log.d(this.getClass().toString(), result.toString());
                doOnRegistered(result.getData().toString());
            } else {
                PushwooshException exception = result.getException();
                Log.d(this.getClass().toString(), exception.toString());
                Toast.makeText(this, "Notification error: " + exception.toString(), Toast.LENGTH_SHORT).show();
                initConfiguration();
            }
        });
    }

    /**
     * Answer to the API key request: a key is stored only when it is non-empty, but main starts
     * either way; a failed request closes the splash without navigating anywhere.
     */
    private AbstractConnection.ConnectionListener mConnListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection conn) {
            ResponseCrearApi resp = (ResponseCrearApi) conn.getResponse();
            if (resp != null && !TextUtils.isEmpty(resp.getApiKey())) {
                Common.getStorage().putString("storageApiKey", resp.getApiKey());
            }
            startMainActivity();
        }

        @Override
        public void onConnectionFail(AbstractConnection conn) {
            finish();
        }
    };
    /**
     * Answer to the group join request: the joined group becomes the current chat only when the
     * response carries one, and both success and failure continue the launch.
     */
    private AbstractConnection.ConnectionListener qrListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection con) {
            ResponseQR resp = (ResponseQR) con.getResponse();
            if (resp != null && resp.getGroup() != null) {
                Common.getStorage().putString("hashChat", resp.getGroup().getHash());
                Common.getStorage().putString("nameChat", resp.getGroup().getName());
            }
            requestApiKeyOrStartMain();
        }

        @Override
        public void onConnectionFail(AbstractConnection con) {
            requestApiKeyOrStartMain();
        }
    };

    private void initConfiguration() {
        // For example, a URI whose path ends in the segment abc123 gives mGroupHash "abc123" and a
        // join attempt for that group.
        if (getIntent() != null && getIntent().getData() != null && getIntent().getData().getLastPathSegment() != null) {
            mGroupHash = getIntent().getData().getLastPathSegment();
            addUserToGroup();
        } else {
            requestApiKeyOrStartMain();
        }
    }

    private void addUserToGroup() {
        ArrayList<GroupMenu> groups = Common.getStorage().getArrayList("groups", null);
        boolean contains = false;
        if (groups != null) {
            // The loop does not break, so when several stored groups share the hash, the last
            // one's name is kept; each stored group needs a non-null hash.
            for (GroupMenu g : groups) {
                if (g.getHash().equals(mGroupHash)) {
                    contains = true;
                    mGroupName = g.getName();
                }
            }
        }
        if (contains) {
            Common.getStorage().putString("hashChat", mGroupHash);
            Common.getStorage().putString("nameChat", mGroupName);

            requestApiKeyOrStartMain();
        } else {
            // The join request sends an invite flag plus the stored user's email, so it can only
            // go out when a user entity is stored.
            mConnQR = new ConnectionUsersToGroupQR(this, null, qrListener, mGroupHash);
            User user = Common.getStorage().getUser("storageUserEntity", null);
            if (user != null) {
                BodyInvite inv = new BodyInvite();
                inv.setInvite("true");
                inv.setMail(user.getEmail());
                mConnQR.setBodyInvite(inv);
                mConnQR.request();
            } else {
                // No session to join with: the splash goes on without joining.
                requestApiKeyOrStartMain();
            }
        }

    }


    /** Fetches an API key when none is stored (its answer then starts main), else starts main. */
    private void requestApiKeyOrStartMain() {
        // A key already in storage skips the network call; only a fresh key request defers
        // startMainActivity to mConnListener.
        if (Common.getStorage().getString("storageApiKey", null) == null) {
            mConn.request();
        } else {
            startMainActivity();
        }
    }

    @Override
    public void startMainActivity() {
        Bundle bdl = new Bundle();
        // Both the stored user name and the stored user entity must be present; if either is
        // missing, the prelogin screen opens.
        if (Common.getStorage().getString("storageUser", null) != null && Common.getStorage().getUser("storageUserEntity", null) != null) {

            // Agreement is kept per user in the default shared preferences under "agreed:" plus
            // the user name; it defaults to false, so the eula screen shows until that flag is
            // set.
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("agreed:" + Common.getStorage().getString("storageUser", ""), false)) {
                FlowController.startActivity(SplashActivity.this, FlowController.Activities.eula, true, bdl, false);
            } else {
                FlowController.startActivity(SplashActivity.this, FlowController.Activities.main, true, bdl, false);
            }

        } else {
            FlowController.startActivity(SplashActivity.this, FlowController.Activities.prelogin, true, bdl, false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes later getIntent calls, which initConfiguration relies on, see
        // the newest URI.
        setIntent(intent);
    }


    //------------------------- PUSH -------------------------//
    //Callback function

    public void doOnRegistered(String token) {
        Common.logDebug("PUSHWOOSH", "registered " + token);
        Common.getStorage().putString("pushToken", token);
        Log.d(this.getClass().toString(), "PUSHWOOSH registered " + token);
        initConfiguration();
    }
}
