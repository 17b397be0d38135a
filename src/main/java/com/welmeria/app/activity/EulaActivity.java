/*
 * Gates the main screen on a stored per-user acceptance flag. startMainOrEula reads the flag and
 * routes to main or to this screen. Accept writes the flag and opens main; decline closes without
 * writing it.
 */
package com.welmeria.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.welmeria.app.R;
import com.welmeria.app.controller.FlowController;
import com.welmeria.app.util.Common;

/**
 * The licence: accepting records it for the stored session (default SharedPreferences key
 * "agreed:" + storageUser, as SplashActivity reads it) and opens main; declining leaves without it.
 */
public class EulaActivity extends AbstractActivity {

    /**
     * Where a new session goes on, as SplashActivity.startMainActivity decides: this licence
     * until the session's user accepts it, then main. The calling screen is finished.
     */
    static void startMainOrEula(Activity from) {
        // The key includes the stored session value, so a different login on the same device must
        // accept again. The flag defaults to false when it is missing.
        boolean agreed = PreferenceManager.getDefaultSharedPreferences(from)
                .getBoolean("agreed:" + Common.getStorage().getString("storageUser", ""), false);
        // Both targets get an empty bundle.
        FlowController.startActivity(from, agreed ? FlowController.Activities.main : FlowController.Activities.eula,
                true, new Bundle(), false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);
        Toolbar toolbar = findViewById(R.id.appbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.eula_title);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.accept:
                // apply() updates the in-memory preferences at once and writes to disk later, so a
                // startMainOrEula check right after already sees true.
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putBoolean("agreed:" + Common.getStorage().getString("storageUser", ""), true).apply();
                FlowController.startActivity(this, FlowController.Activities.main, true, new Bundle(), false);
                break;
            case R.id.decline:
                // Nothing is written, so the next check through startMainOrEula routes to this
                // screen again.
                finish();
                break;
        }
    }
}
