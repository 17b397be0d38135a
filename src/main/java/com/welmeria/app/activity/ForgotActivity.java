/*
 * Checks the address locally, disables the send button, and posts a reset request. Success shows a
 * long toast and closes the screen; failure re-enables the button and marks the field.
 */
package com.welmeria.app.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.welmeria.app.R;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionForgot;
import com.welmeria.app.model.BodyLogin;

import java.util.Locale;

/**
 * Asks the server to send a password reset to the given e-mail and tells the outcome.
 */
public class ForgotActivity extends AbstractActivity {

    private EditText mEmailView;
    private View mSendView;

    private final AbstractConnection.ConnectionListener mConnListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection conn) {
            // A long toast, because it stays visible after finish closes the screen.
            Toast.makeText(ForgotActivity.this, R.string.forgot_ok, Toast.LENGTH_LONG).show();
            finish();
        }

        @Override
        public void onConnectionFail(AbstractConnection conn) {
            // The button was disabled when the request was sent; turning it back on lets the user
            // retry after an error.
            mSendView.setEnabled(true);
            mEmailView.setError(getString(R.string.forgot_ko));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);
        Toolbar toolbar = findViewById(R.id.appbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.forgot_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mEmailView = findViewById(R.id.email);
        mSendView = findViewById(R.id.send);
    }

    public void onClick(View v) {
        String email = mEmailView.getText().toString().trim();
        // An empty field and a malformed address get different messages, using the same checks as
        // the login screen.
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmailView.setError(getString(TextUtils.isEmpty(email) ? R.string.error_field_required : R.string.error_invalid_email));
            return;
        }
        // Disabled so repeated taps do not send duplicate requests while one is pending.
        mSendView.setEnabled(false);
        ConnectionForgot conn = new ConnectionForgot(this, null, mConnListener);
        // Lower-casing matches what the login screen sends. Password and push token are null
        // because only the address is needed here; the device language goes with it.
        conn.setBody(new BodyLogin(email.toLowerCase(), null, Locale.getDefault().getLanguage(), null));
        conn.request();
    }
}
