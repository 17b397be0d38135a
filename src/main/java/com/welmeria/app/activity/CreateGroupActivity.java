/*
 * Runs in three steps: a tap on create checks the name and sends the request; on success the
 * listener builds the invite extras and either opens the invite screen or asks for the contacts
 * permission; the permission answer then opens the invite screen or closes this one. The group's
 * data is kept in a field between the second and third steps.
 */
package com.welmeria.app.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welmeria.app.R;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionCrearGrupo;
import com.welmeria.app.controller.FlowController;
import com.welmeria.app.model.BodyCreateGroup;
import com.welmeria.app.model.ResponseCrearGrupo;

/**
 * Creates a group with the typed name (its creator becomes the admin) and goes on to invite
 * members to it: InviteActivity with "create" set, the group's hash and name.
 */
public class CreateGroupActivity extends AbstractActivity {

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; the value only has
     * to differ from other request codes this activity uses.
     */
    private static final int CONTACTS_PERMISSION = 99;

    Toolbar mToolbar;
    private EditText mName;
    /**
     * Filled only after the server answers. It is kept so the permission callback, which receives
     * no group data, can still start the invite screen.
     */
    private Bundle mInviteExtras;

    private AbstractConnection.ConnectionListener mConnListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection connection) {
            ResponseCrearGrupo resp = (ResponseCrearGrupo) connection.getResponse();
            // A null response shows no message and leaves the screen open.
            if (resp != null) {
                mInviteExtras = new Bundle();
                mInviteExtras.putBoolean("create", true);
                mInviteExtras.putString("extraHash", resp.getHash());
                mInviteExtras.putString("extraGroupName", resp.getName());
                // The invite screen reads the contacts, as from the group detail screen.
                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    initInviteActivity();
                } else {
                    ActivityCompat.requestPermissions(CreateGroupActivity.this,
                            new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_PERMISSION);
                }
            }
        }

        @Override
        public void onConnectionFail(AbstractConnection connection) {
            Toast.makeText(CreateGroupActivity.this, getString(R.string.network_error_abstract), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);

        mToolbar = findViewById(R.id.appbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.cd_create_group));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mName = findViewById(R.id.group_name);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.create) {
            // Trimming means a name of only spaces is rejected, and the name sent has no
            // surrounding spaces.
            String name = mName.getText().toString().trim();
            if (name.isEmpty()) {
                mName.setError(getString(R.string.error_field_required));
                return;
            }
            new ConnectionCrearGrupo(this, null, mConnListener).setBody(new BodyCreateGroup(name)).request();
        }
    }

    private void initInviteActivity() {
        FlowController.startActivity(this, FlowController.Activities.invite, true, mInviteExtras, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored here.
        if (requestCode == CONTACTS_PERMISSION) {
            // Without the contacts the group stays as created; members can be invited later
            // from its detail screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initInviteActivity();
            } else {
                finish();
            }
        }
    }
}
