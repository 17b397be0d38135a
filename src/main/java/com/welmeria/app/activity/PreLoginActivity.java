/*
 * Routes a user without a session to the login or sign-up screen according to the button tapped.
 */
package com.welmeria.app.activity;

import android.os.Bundle;
import android.view.View;

import com.welmeria.app.R;
import com.welmeria.app.controller.FlowController;

/**
 * First screen of a user without a session: offers to log in or to sign up.
 */
public class PreLoginActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prelogin);
    }

    public void onClick(View v) {
        // Views other than the two buttons match no case and do nothing.
        switch (v.getId()) {
            case R.id.login:
                FlowController.startActivity(this, FlowController.Activities.login, false, null, false);
                break;

            case R.id.register:
                FlowController.startActivity(this, FlowController.Activities.register, false, null, false);
                break;
        }
    }
}
