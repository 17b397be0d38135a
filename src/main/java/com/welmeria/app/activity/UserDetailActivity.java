/*
 * Shows another user's profile and lets the current user reveal visibility to them or open a
 * one-to-one chat. Only the hash of the "extraUser" extra is used: ConnectionUserDetail fetches
 * fresh details, and its response fills the text views, the visibility state and the list of
 * groups both users share, matched against the locally stored groups. When a group hash is known,
 * a second request over that group's attendees decides whether the chat button shows. Opening a
 * chat either creates a two-user group or reuses the user's pair group. Either way the choice is
 * passed on through the stored "hashChat" key, then the activity returns to main (when opened from
 * a group) or finishes.
 */
package com.welmeria.app.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.welmeria.app.R;
import com.welmeria.app.adapter.AdapterCommonGroups;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionCrearGroupTwoUsers;
import com.welmeria.app.connection.ConnectionUserDetail;
import com.welmeria.app.connection.ConnectionUsersGroup;
import com.welmeria.app.connection.ConnectionVisibleTo;
import com.welmeria.app.controller.FlowController;
import com.welmeria.app.model.BodyCreateGroupTwoUsers;
import com.welmeria.app.model.BodyVisibility;
import com.welmeria.app.model.Group;
import com.welmeria.app.model.GroupAttender;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.ResponseCrearGroupTwoUsers;
import com.welmeria.app.model.ResponseUsersGroup;
import com.welmeria.app.model.ResponseVisibility;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;
import com.framework.library.view.LinearGrowingView;

import java.util.ArrayList;

public class UserDetailActivity extends AbstractActivity implements View.OnClickListener {

    TextView mEmailView;
    TextView mAliasView;
    TextView mBirthdayView;
    TextView mGenderView;
    private TextView mVisibility;
    private TextView mVisibilityOff;
    private TextView mInfoVisibilityOff;
    BodyVisibility visibilityBody;
    /**
     * Visibility request: built with the own stored user hash, given the target user's body once
     * it is known, and sent only when the hidden-visibility view is tapped.
     */
    ConnectionVisibleTo mConn;
    ConnectionCrearGroupTwoUsers mConnG;
    /**
     * Profile from the detail response; it stays null until that response arrives, and the chat
     * action refuses to run while it is.
     */
    User mUser;
    LinearGrowingView mListGroups;
    ArrayList<String> mGroups;
    ResponseVisibility mResp;
    Toolbar mToolbar;
    ImageView mUserImg;
    String mImage;

    /**
     * Set from the "fromGroup" extra; it decides whether chat actions go back to main and whether
     * taps on shared groups do anything.
     */
    boolean fromGroup = false;
    ResponseUsersGroup mGroupsAttender;
    String mGroupHash;
    Group mGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail);

        // The request is not sent here; its body is added after the target user is read from the
        // extras.
        mConn = new ConnectionVisibleTo(UserDetailActivity.this, null, mConnListener, Common.getStorage().getString("storageUserHash", ""));
        mConnG = new ConnectionCrearGroupTwoUsers(UserDetailActivity.this, null, mConnGListener);

        initViews();
    }

    private void initViews() {
        mToolbar = findViewById(R.id.appbar);
        setSupportActionBar(mToolbar);
        mToolbar.setTitle(getString(R.string.title_activity_user));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mUserImg = findViewById(R.id.user_img);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mEmailView = findViewById(R.id.mail);
        mAliasView = findViewById(R.id.alias);
        mBirthdayView = findViewById(R.id.birthday);
        mGenderView = findViewById(R.id.gender);
        mVisibility = findViewById(R.id.check_visibility);
        mVisibilityOff = findViewById(R.id.visibility);
        mInfoVisibilityOff = findViewById(R.id.info_visibility);
        mListGroups = findViewById(R.id.groups);

        final Button chatButton = findViewById(R.id.chat_button);

        // The activity must be started with extras, since every read below calls getExtras without
        // a null check.
        Log.d("UserDetailActivity", getIntent().getExtras().toString());
        User u = (User) getIntent().getExtras().getSerializable("extraUser");
        mGroupHash = getIntent().getExtras().getString("extraHash", "");
        mGroup = (Group) getIntent().getExtras().getSerializable("group");

        // A non-empty "extraHash" wins; the group's hash is used only when that extra is empty and
        // a "group" extra exists.
        if (mGroupHash.isEmpty() && mGroup != null) {
            mGroupHash = mGroup.getHash();
        }

        if (u != null) {
            System.out.println(getIntent().getExtras().keySet().toString());
            fromGroup = getIntent().getExtras().getBoolean("fromGroup", false);
            // Fresh details are fetched by hash, so the passed user only needs a valid hash; a
            // failed fetch shows a network toast and leaves the views empty.
            new ConnectionUserDetail(UserDetailActivity.this, null, new AbstractConnection.ConnectionListener() {
                @Override
                public void onConnectionComplete(AbstractConnection conn) {
                    mUser = (User) conn.getResponse();
                    if (mUser != null) {
                        mAliasView.setText(mUser.getUserName());
                        mEmailView.setText(mUser.getEmail());
                        mBirthdayView.setText(mUser.getBirthday());
                        mGenderView.setText(getString(R.string.gender) + ": " + mUser.getGender());

                        // The image loads only when a non-empty medium thumbnail exists; its
                        // address is kept in mImage.
                        if (mUser.getImg() != null && !mUser.getImg().getThumbnails().getMedium().isEmpty()) {
                            Glide.with(UserDetailActivity.this)
                                    .load(mUser.getImg().getThumbnails().getMedium())
                                    .apply(RequestOptions.circleCropTransform())
                                    .into(mUserImg);
                            mImage = mUser.getImg().getThumbnails().getMedium();
                        }
                        // Only the string "true" shows the visible state; any other value, or none
                        // at all, shows the hidden view with its explanation, which can be tapped
                        // to reveal.
                        if (mUser.getCanSeeMe() != null) {
                            if (mUser.getCanSeeMe().equals("true")) {
                                mVisibility.setVisibility(View.VISIBLE);
                                mVisibilityOff.setVisibility(View.GONE);
                                mInfoVisibilityOff.setVisibility(View.GONE);
                            } else {
                                mVisibility.setVisibility(View.GONE);
                                mVisibilityOff.setVisibility(View.VISIBLE);
                                mInfoVisibilityOff.setVisibility(View.VISIBLE);
                            }
                        } else {
                            mVisibility.setVisibility(View.GONE);
                            mVisibilityOff.setVisibility(View.VISIBLE);
                            mInfoVisibilityOff.setVisibility(View.VISIBLE);
                        }

                        // mGroups is replaced only by a non-empty list; an empty or missing list
                        // leaves it unchanged, so it stays null on first load and the
                        // shared-groups list stays hidden.
                        if (mUser.getGroups() != null && mUser.getGroups().size() > 0) {
                            mGroups = mUser.getGroups();
                        }

                        if (mGroups != null) {
                            ArrayList<GroupMenu> groupsAll = Common.getStorage()
                                    .getArrayList("groups", new ArrayList<GroupMenu>());
                            ArrayList<GroupMenu> groups = new ArrayList<>();

                            // The nested loop keeps the order of the user's group hashes: for user
                            // hashes [a, c] and stored groups [a, b, c] the list shows a then c.
                            // Hashes not stored locally are skipped, and a group stored twice
                            // appears twice.
                            for (String g : mGroups) {
                                for (GroupMenu gM : groupsAll) {
                                    if (g.equals(gM.getHash())) {
                                        groups.add(gM);
                                    }
                                }
                            }
                            AdapterCommonGroups listAdapter = new AdapterCommonGroups(UserDetailActivity.this, groups);
                            mListGroups.setAdapter(listAdapter);
                            mListGroups.setVisibility(View.VISIBLE);

                            // Attendees are fetched only when a group hash is known; otherwise the
                            // chat button keeps its layout default.
                            if (!mGroupHash.isEmpty()) {
                                new ConnectionUsersGroup(UserDetailActivity.this, null, new AbstractConnection.ConnectionListener() {
                                    @Override
                                    public void onConnectionComplete(AbstractConnection conn) {
                                        mGroupsAttender = (ResponseUsersGroup) conn.getResponse();
                                        // Access starts as true, so a missing response or a user
                                        // absent from the attendee list shows the button; when the
                                        // user appears more than once, the last entry's chat flag
                                        // wins.
                                        boolean accessChat = true;

                                        if (mGroupsAttender != null && mGroupsAttender.getUsers() != null) {
                                            for (int i = 0; i < mGroupsAttender.getUsers().size(); i++) {
                                                GroupAttender g = mGroupsAttender.getUsers().get(i);
                                                // Hashes are compared with compareTo equal to zero,
                                                // which for strings means the same characters.
                                                if (g.getUser() != null && g.getUser().getHash().compareTo(mUser.getHash()) == 0) {
                                                    accessChat = g.isChat();
                                                }
                                            }
                                        }

                                        if (accessChat) {
                                            chatButton.setVisibility(View.VISIBLE);
                                        } else {
                                            chatButton.setVisibility(View.GONE);
                                        }
                                    }

                                    // A failed attendee request leaves the chat button as the
                                    // layout set it.
                                    @Override
                                    public void onConnectionFail(AbstractConnection conn) {

                                    }
                                }, mGroupHash).request();
                            }
                        }
                    }
                }

                @Override
                public void onConnectionFail(AbstractConnection conn) {
                    Toast.makeText(UserDetailActivity.this, getString(R.string.network_error_abstract), Toast.LENGTH_SHORT).show();
                }
            }, u.getHash()).request();

            // The body is set after the detail request is sent, but before any tap can call
            // mConn.request; without a passed user, mConn has no body.
            mConn.setBody(new BodyVisibility(u.getHash()));
        }

        // The view switches to the visible state before the server answers; the response only adds
        // a confirmation toast.
        mVisibilityOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mVisibility.setVisibility(View.VISIBLE);
                mVisibilityOff.setVisibility(View.GONE);
                mInfoVisibilityOff.setVisibility(View.GONE);
                mConn.request();
            }
        });

        mListGroups.setOnItemStateChangedListener(new LinearGrowingView.OnItemStateChangeListener() {
            @Override
            public void onItemSelected(LinearGrowingView view, View child, int position, boolean selected) {

            }

            @Override
            public void onItemTap(LinearGrowingView view, View child, int position) {
                GroupMenu g = (GroupMenu) view.getAdapter().getItemAtPosition(position);
                // Outside a group, tapping a shared group makes it the current chat and closes the
                // screen so the caller can open it; when opened from a group, taps do nothing.
                if (!fromGroup) {
                    Common.getStorage().putString("hashChat", g.getHash());
                    Common.getStorage().putString("nameChat", g.getName());
                    UserDetailActivity.this.finish();
                }
            }
        });

    }

    /**
     * The confirmation toast reads the user name from mUser, which the detail response filled
     * before the reveal tap could be made.
     */
    private AbstractConnection.ConnectionListener mConnListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection conn) {
            mResp = (ResponseVisibility) conn.getResponse();
            if (mResp != null) {
                Toast.makeText(UserDetailActivity.this, "Visibilidad con " + mUser.getUserName() + " cambiada", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onConnectionFail(AbstractConnection conn) {
            Toast.makeText(UserDetailActivity.this, getString(R.string.network_error_abstract), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * A newly created pair group becomes the current chat under its own hash and name, then
     * navigation follows fromGroup as in onClick.
     */
    private AbstractConnection.ConnectionListener mConnGListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection conn) {
            ResponseCrearGroupTwoUsers resp = (ResponseCrearGroupTwoUsers) conn.getResponse();
            if (resp != null) {
                Common.getStorage().putString("hashChat", resp.getHash());
                Common.getStorage().putString("nameChat", resp.getName());
                if (fromGroup) {
                    Bundle bdl = new Bundle();
                    // When opened from a group, main is started with "newChat" set to true;
                    // otherwise finishing returns to the screen below, which reads the stored
                    // chat.
                    bdl.putBoolean("newChat", true);
                    FlowController.startActivity(UserDetailActivity.this, FlowController.Activities.main, true, bdl, false);
                } else {
                    UserDetailActivity.this.finish();
                }
            }
        }

        @Override
        public void onConnectionFail(AbstractConnection conn) {
            Toast.makeText(UserDetailActivity.this, getString(R.string.network_error_abstract), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.chat_button:
                if (mUser == null) {
                    Toast.makeText(UserDetailActivity.this, getString(R.string.invalid_chat), Toast.LENGTH_SHORT).show();
                    return;
                } else if (mUser.getPairGroup() == null || mUser.getPairGroup().isEmpty()) {
                    User uSelf = Common.getStorage().getUser("storageUserEntity", null);
                    String uSelfName = "";
                    if (uSelf != null) {
                        uSelfName = uSelf.getUserName();
                    }


                    BodyCreateGroupTwoUsers body =
                            new BodyCreateGroupTwoUsers(mAliasView.getText().toString() + ", " + uSelfName, mUser.getHash());
                    mConnG.setBody(body);
                    mConnG.request();
                } else {
                    // An existing pair group is reused without a request, and its hash becomes the
                    // current chat.
                    Common.getStorage().putString("hashChat", mUser.getPairGroup());
                    // No name left from an earlier chat: the chat takes the pair group's own.
                    Common.getStorage().remove("nameChat");
                    if (fromGroup) {
                        Bundle bdl = new Bundle();
                        bdl.putBoolean("newChat", true);
                        FlowController.startActivity(UserDetailActivity.this, FlowController.Activities.main, true, bdl, false);
                    } else {
                        UserDetailActivity.this.finish();
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
