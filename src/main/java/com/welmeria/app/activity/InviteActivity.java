/*
 * Lets the user pick people to invite to a group and sends the invitations. Contacts that have
 * e-mail addresses load in the background into a multi-choice list, which the search box filters.
 * Pressing Next builds one invite list from three sources: the adapter's selection, a valid e-mail
 * typed in the search box, and users returned by the invite dialog. It then sends that list
 * through the group connection. When the request succeeds, the activity either opens the group
 * detail screen, if it was started with the "create" flag, or simply finishes.
 */
package com.welmeria.app.activity;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.welmeria.app.R;
import com.welmeria.app.adapter.AdapterContactos;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionUsersToGroup;
import com.welmeria.app.controller.FlowController;
import com.welmeria.app.fragment.dialog.InviteDialog;
import com.welmeria.app.model.BodyUsersGroup;
import com.welmeria.app.model.Contacto;
import com.welmeria.app.model.GroupAttender;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.ResponseUsersGroup;
import com.welmeria.app.model.UserInvite;
import com.welmeria.app.util.Common;

import java.util.ArrayList;
import java.util.Map;

public class InviteActivity extends AbstractActivity implements LoaderManager.LoaderCallbacks<Cursor>, TextWatcher, InviteDialog.OnClickListenerDialogFactory {
    private static final int RQ_INVITE = 1;
    Toolbar mToolbar;
    private ListView mList;
    private AdapterContactos mAdapter;
    EditText mEditSearch;

    ViewStub mEmpty;

    /**
     * Handles the outcome of the invite request that onOptionsItemSelected starts. A null response
     * does nothing, so the screen stays open.
     */
    private AbstractConnection.ConnectionListener mConnListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection connection) {

            ResponseUsersGroup responseUsersGroup = (ResponseUsersGroup) connection.getResponse();

            if (responseUsersGroup != null) {

                // The "create" extra picks the route after success: a newly created group goes on
                // to its detail screen, while an existing group just returns to the caller.
                if (getIntent().getExtras().getBoolean("create", false)) {
                    Bundle extras = new Bundle();

                    try {
                        if (responseUsersGroup.getUsers() != null && !responseUsersGroup.getUsers().isEmpty()) {
                            // The group name and hash come from the first returned attender's
                            // group; any further entries are not read.
                            extras.putString("extraGroupName", ((GroupAttender) responseUsersGroup.getUsers().get(0)).getGroup().getName());
                            extras.putString("extraHash", ((GroupAttender) responseUsersGroup.getUsers().get(0)).getGroup().getHash());
                        } else {
                            // No users returned: fall back to the group data passed in
                            extras.putString("extraHash", getIntent().getExtras().getString("extraHash", ""));
                            extras.putString("extraGroupName", getIntent().getExtras().getString("extraGroupName", ""));
                        }
                    } catch (Exception e) {
                        System.out.println("ERROR");
                    }
                    // GroupDetailActivity reads the group from the "group" extra.
                    GroupMenu created = new GroupMenu();
                    created.setHash(extras.getString("extraHash"));
                    extras.putSerializable("group", created);

                    FlowController.startActivity(InviteActivity.this, FlowController.Activities.group_detail, true, extras, false);
                } else {
                    finish();
                }

            }

        }

        @Override
        public void onConnectionFail(AbstractConnection connection) {
            // Only a toast is shown and the activity stays open, so the user can press Next again
            // with the same selection.
            Toast.makeText(InviteActivity.this, getString(R.string.network_error_abstract), Toast.LENGTH_SHORT).show();
        }


    };
    private ConnectionUsersToGroup mConn;
    ArrayList<UserInvite> mUsersDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitar);

        initViews();

        // Loader id 0 with this activity as callbacks; loaded cursors reach the adapter through
        // onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
        // The adapter starts without a cursor and stays empty until the first load finishes.
        mAdapter = new AdapterContactos(mContext, null);
        mList.setAdapter(mAdapter);

        // The connection is bound to the group hash from the extras, with an empty string when it
        // is absent; the body is set separately on each Next press.
        mConn = new ConnectionUsersToGroup(this,
                null,
                mConnListener,
                getIntent().getExtras().getString("extraHash", ""));


        mEmpty = findViewById(R.id.empty);
        // The stub shows whenever the adapter has no rows, whether the device has no e-mail
        // contacts or the filter matches nothing.
        mList.setEmptyView(mEmpty);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_invite, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // Example: two checked contacts plus one user from the dialog give three entries, and any
        // typed text is ignored because the selection is not empty. Duplicates across the sources
        // are not removed.
        if (id == R.id.action_next) {
            BodyUsersGroup bodyUsersGroup = new BodyUsersGroup();
            ArrayList<UserInvite> users = new ArrayList<>();
            for (Map.Entry<Long, Contacto> entry : mAdapter.getSelection().entrySet()) {
                Contacto contacto = entry.getValue();
                UserInvite userInvite = new UserInvite();
                userInvite.setUser(contacto.getEmail());
                users.add(userInvite);
            }

            // With no contact selected, a valid e-mail typed in the search box is invited instead
            if (mAdapter.getSelection().isEmpty() && !mEditSearch.getText().toString().isEmpty() && Common.isEmailValid(mEditSearch.getText().toString())) {
                UserInvite userInvite = new UserInvite();
                userInvite.setUser(mEditSearch.getText().toString());
                users.add(userInvite);
            }

            if (mUsersDialog != null) {
                users.addAll(mUsersDialog);
            }

            bodyUsersGroup.setUsers(users);

            mConn.setBody(users);
            mConn.request();

            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        mToolbar = findViewById(R.id.appbar);
        mToolbar.setTitle(getString(R.string.title_activity_invite));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mList = findViewById(R.id.list_contact);
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mList.setTextFilterEnabled(true);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // toggleItem returns the item's new selected state, so the ListView check mark
                // follows the adapter's selection map, keyed by the row id, which is the e-mail
                // row's _ID.
                mList.setItemChecked(position, mAdapter.toggleItem(id, (Contacto) mList.getItemAtPosition(position)));
            }
        });

        mEditSearch = findViewById(R.id.edit_search);
        mEditSearch.addTextChangedListener(this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // The query reads e-mail data rows, so a contact with two addresses appears as two rows,
        // sorted by display name without regard to case.
        Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.DATA
        };
        String sortOrder = ContactsContract.Data.DISPLAY_NAME + " COLLATE NOCASE ASC";

        return new CursorLoader(this, uri, projection, null, null, sortOrder);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // The loader owns the cursors; the adapter is only pointed at the newest one.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader releases the cursor, so the list never
        // reads a closed cursor.
        mAdapter.swapCursor(null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit re-filters the list. The same text is also read on Next as a possible typed
        // e-mail.
        mAdapter.getFilter().filter(s.toString());
    }

    /**
     * Only the add_users view opens the invite dialog; clicks from any other view are ignored.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.add_users) {
            InviteDialog.get("", 1).show(getSupportFragmentManager(), "");
        }
    }


    @Override
    public View.OnClickListener getClickListener(final InviteDialog dialog) {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stores the dialog's list, replacing any earlier one rather than adding to it. It
                // is merged into the invite list on the next press of Next.
                mUsersDialog = dialog.users;

            }
        };
    }
}
