/*
 * Checks the fields locally, hides the form behind a progress view, and sends the login. On
 * success it stores the session under three keys before routing. On failure, or on a reply without
 * a session value, it restores the form and marks the password.
 */
package com.welmeria.app.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.welmeria.app.R;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionLogin;
import com.welmeria.app.controller.FlowController;
import com.welmeria.app.model.BodyLogin;
import com.welmeria.app.model.ResponseLogin;
import com.welmeria.app.util.Common;

import java.util.Locale;

/**
 * Log in with e-mail and password. The session is stored as RegisterActivity stores it, then the
 * licence or the main screen opens.
 */
public class LoginActivity extends AbstractActivity {

    private EditText mEmailView;
    private EditText mPasswordView;
    private View mProgressView;
    private View mLoginFormView;

    private final AbstractConnection.ConnectionListener mConnListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection conn) {
            ResponseLogin response = (ResponseLogin) conn.getResponse();
            // A reply without a session value is handled exactly like a network failure.
            if (response == null || TextUtils.isEmpty(response.getEncode())) {
                onConnectionFail(conn);
                return;
            }
            // These writes must come before startMainOrEula, which builds the licence flag key
            // from "storageUser".
            Common.getStorage().putString("storageUser", response.getEncode());
            // The reply's user is read without a null check.
            Common.getStorage().putString("storageUserHash", response.getUser().getHash());
            Common.getStorage().putSerializable("storageUserEntity", response.getUser());
            EulaActivity.startMainOrEula(LoginActivity.this);
        }

        @Override
        public void onConnectionFail(AbstractConnection conn) {
            // Brings the form back so the user can correct the password.
            showProgress(false);
            mPasswordView.setError(getString(R.string.login_ko));
            mPasswordView.requestFocus();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.appbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.prelogin_login);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mEmailView = findViewById(R.id.email);
        mPasswordView = findViewById(R.id.password);
        mProgressView = findViewById(R.id.login_progress);
        mLoginFormView = findViewById(R.id.login_form);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.email_login_button:
                attemptLogin();
                break;
            case R.id.forgot:
                FlowController.startActivity(this, FlowController.Activities.forgot, false, null, false);
                break;
        }
    }

    private void attemptLogin() {
        // Old errors are cleared first, so only the field that fails this attempt shows a message.
        mEmailView.setError(null);
        mPasswordView.setError(null);
        String email = mEmailView.getText().toString().trim();
        // The password is not trimmed: leading and trailing spaces count as part of it.
        String password = mPasswordView.getText().toString();

        // The email is checked before the password, so only the first problem found is shown and
        // focused.
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmailView.setError(getString(TextUtils.isEmpty(email) ? R.string.error_field_required : R.string.error_invalid_email));
            mEmailView.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            mPasswordView.requestFocus();
            return;
        }
        showProgress(true);
        ConnectionLogin conn = new ConnectionLogin(this, null, mConnListener);
        // A missing push token is sent as an empty string.
        conn.setBody(new BodyLogin(email.toLowerCase(), password, Locale.getDefault().getLanguage(), Common.getStorage().getString("pushToken", "")));
        conn.request();
    }

    private void showProgress(boolean show) {
        // Progress and form are never visible at the same time.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
