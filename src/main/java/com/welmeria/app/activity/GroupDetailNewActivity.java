/*
 * Shows one group's detail screen with users, POIs and settings tabs, and reloads the members and
 * POIs from the server on every resume through two connections built in onCreate. The members
 * response finds the signed-in user's attender by matching stored user hashes. That attender
 * decides the admin-only controls, the state of the visibility and map boxes, and whether delete
 * or leave is offered, and the rename, invite and leave paths read it. Accepted box changes and
 * sound toggles update the stored "groups" list, which mGroupsMenu holds and onStop writes back.
 * Deleting or leaving goes through a confirming AlertDialog whose button handler getClickListener
 * picks by request code, then drops this group's chat entry and returns to the main screen.
 */
package com.welmeria.app.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.welmeria.app.R;
import com.welmeria.app.adapter.AdapterMyPOIs;
import com.welmeria.app.adapter.AdapterUsersGroup;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionCrearGrupo;
import com.welmeria.app.connection.ConnectionDeleteGroup;
import com.welmeria.app.connection.ConnectionDeleteUsersGroup;
import com.welmeria.app.connection.ConnectionGroupPois;
import com.welmeria.app.connection.ConnectionMyPois;
import com.welmeria.app.connection.ConnectionReenviarConf;
import com.welmeria.app.connection.ConnectionUsersGroup;
import com.welmeria.app.connection.ConnectionVisibilityAndMap;
import com.welmeria.app.controller.FlowController;
import com.welmeria.app.fragment.dialog.AlertDialog;
import com.welmeria.app.fragment.dialog.GroupNameDialog;
import com.welmeria.app.model.BodyCreateGroup;
import com.welmeria.app.model.BodyVisibilityGroup;
import com.welmeria.app.model.GroupAttender;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.Poi;
import com.welmeria.app.model.ResponseCrearGrupo;
import com.welmeria.app.model.ResponsePoi;
import com.welmeria.app.model.ResponseUsersGroup;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;
import com.welmeria.app.util.CustomFancyShowcase;
import com.welmeria.app.util.TutoViewQueue;
import com.framework.library.view.LinearGrowingView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;
import me.toptas.fancyshowcase.OnViewInflateListener;

/**
 * Serves as its own click listener for the name, delete and leave buttons, and hands both dialog
 * types their button handlers through the two getClickListener overloads.
 */
public class GroupDetailNewActivity extends AbstractActivity implements View.OnClickListener, GroupNameDialog.OnClickListenerDialogFactory, AlertDialog.OnClickListenerDialogFactory {

    /**
     * The group from the "group" extra; its visibility mode decides who may change the visibility
     * box.
     */
    private GroupMenu group;
    /**
     * Tab tags, compared in onTabSelected. CONTACTS_PERMISSION also uses 99, but only as a
     * permission request code, so the two never meet.
     */
    private static final int USERS = 99;
    private static final int POIS = 97;
    private static final int SETTINGS = 98;
    private static final int CONTACTS_PERMISSION = 99;
    /**
     * Request codes for the AlertDialogs, matched in getClickListener(AlertDialog) to choose the
     * button handler.
     */
    private static final int RQ_DELETE = 1;
    private static final int RQ_LEAVE = 2;
    ImageView mImage;
    private static final int RQ_CONFIRM = 6;
    /**
     * Built once in onCreate and re-requested on every resume and after a POI is deleted.
     */
    private ConnectionGroupPois mConnPois;
    TextView mName;
    /**
     * Built once in onCreate and re-requested on resume, after a member is removed and after a
     * failed visibility or map change.
     */
    private ConnectionUsersGroup mConnUsers;
    private Button mLeave;
    private CheckBox mVisibility;
    private ImageView mEdit;
    Toolbar mToolbar;
    private LinearGrowingView mLinUsers;
    private LinearGrowingView mListPois;
    private CheckBox mMap;
    /**
     * Replaced by a new connection on each visibility or map change.
     */
    ConnectionVisibilityAndMap mConnV;
    /**
     * Latest POI response; the adapter's delete button indexes into its list.
     */
    private ResponsePoi mResp;
    /**
     * POI whose delete request is in flight, read for the toast once it succeeds.
     */
    private Poi mPoi;
    private Button mDelete;
    /**
     * Latest members response; the adapter callbacks index into its list by position.
     */
    private ResponseUsersGroup mRespU;
    /**
     * Member whose removal is in flight, read for the toast once it succeeds.
     */
    private GroupAttender mAttender;
    /**
     * Signed-in user's own attender entry. It stays null until a members response contains a
     * match.
     */
    private GroupAttender mMyAttender;
    private TextView mTxtNoPois;
    private User mUser;
    /**
     * Shown in place of a visibility change when the user has no confirmed email.
     */
    private AlertDialog mDialogConfirmed;
    /**
     * Working copy of the stored "groups" list, written to storage in onStop.
     */
    private ArrayList<GroupMenu> mGroupsMenu;
    CheckBox mSound;
    private TutoViewQueue tutoQueue;
    private FancyShowCaseView currentTuto;
    /**
     * -1 when the pending visibility change has no temporary window. Otherwise it holds the
     * group's visibility delta time. It is set before the request and read when the request
     * completes.
     */
    private int tempVisibility;

    /**
     * Fills the members list, binds the signed-in user's own settings and attaches the checkbox
     * listeners that send visibility and map changes.
     */
    private AbstractConnection.ConnectionListener mConnUsersListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection aConnection) {
            mRespU = (ResponseUsersGroup) aConnection.getResponse();
            if (mRespU != null) {
                if (mRespU.getUsers() != null && mRespU.getUsers().size() > 0) {
                    // The signed-in user's hash. Attenders without a user object are skipped in
                    // this match but are still listed.
                    final String hash = Common.getStorage().getString("storageUserHash", "");
                    for (GroupAttender attender : mRespU.getUsers()) {
                        if (attender.getUser() != null) {
                            if (attender.getUser().getHash().equals(hash)) {
                                mMyAttender = attender;
                                // On the first load these setChecked calls run before any listener
                                // is attached, so they send no request.
                                if (attender.isVisible()) {
                                    mVisibility.setChecked(true);
                                    mVisibility.setText(getString(R.string.visible_on));
                                } else {
                                    mVisibility.setChecked(false);
                                    mVisibility.setText(getString(R.string.visible_off));
                                }

                                if (attender.isShowMap()) {
                                    mMap.setChecked(true);
                                    mMap.setText(getString(R.string.map_on));
                                }else {
                                    mMap.setChecked(false);
                                    mMap.setText(getString(R.string.map_off));
                                }

                                // Only admins see the edit icon for the group name.
                                if(mMyAttender.isAdmin()){
                                    mEdit.setVisibility(View.VISIBLE);
                                }else{
                                    mEdit.setVisibility(View.GONE);
                                }

                                // Visibility changes need a confirmed email. Without one, the
                                // confirmation dialog is shown instead.
                                mVisibility.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        if (mUser != null && !TextUtils.isEmpty(mUser.getEmailConfirmed())) {
                                            String mapVisibility;
                                            if (mMap.isChecked()) {
                                                mapVisibility = "true";
                                            } else {
                                                mapVisibility = "false";
                                            }
                                            // Decides whether this change is allowed. In "system"
                                            // mode only system attenders may change it. In
                                            // "systemTemporarilyVisible" mode only system
                                            // attenders may change it, and they also get the
                                            // group's delta time in tempVisibility. A null or any
                                            // other mode passes with tempVisibility at -1.
                                            // Example: mode "system" with a non-system attender
                                            // sets pass to false.
                                            boolean pass = true;
                                            tempVisibility = -1;
                                            if (group.getVisibility() != null) {
                                                switch (group.getVisibility()) {
                                                    case "system":
                                                        if (!mMyAttender.isSystem()) {
                                                            pass = false;
                                                        }
                                                        break;
                                                    case "systemTemporarilyVisible":
                                                        if (mMyAttender.isSystem()) {
                                                            tempVisibility = group.getVisibilityDeltaTime();
                                                        } else {
                                                            pass = false;
                                                        }
                                                        break;
                                                }
                                            }
                                            if (pass) {
                                                // The body takes the map flag first and the
                                                // visibility flag second, both as strings. The map
                                                // flag is read from the other box, so the unchanged
                                                // setting is sent again.
                                                BodyVisibilityGroup body;
                                                if (isChecked) {
                                                    body = new BodyVisibilityGroup(mapVisibility, "true");
                                                    mVisibility.setText(getString(R.string.visible_on));
                                                } else {
                                                    body = new BodyVisibilityGroup(mapVisibility, "false");
                                                    mVisibility.setText(getString(R.string.visible_off));
                                                }
                                                ArrayList<Object> params = new ArrayList<>();
                                                // The connection gets the group hash first and then
                                                // the user's attender hash.
                                                params.add(getIntent().getExtras().getString("extraHash", ""));
                                                params.add(mMyAttender.getHash());

                                                mConnV = new ConnectionVisibilityAndMap(GroupDetailNewActivity.this, null, mConnVisibilityListener, params);
                                                mConnV.setBody(body);
                                                mConnV.request();
                                            } else {
                                                // Reverts the box. CompoundButton does not notify
                                                // listeners again while it is already dispatching,
                                                // so this call does not re-enter the listener.
                                                buttonView.setChecked(!isChecked);
                                                Toast.makeText(getApplicationContext(), R.string.visibility_requirede, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            mDialogConfirmed.show(getSupportFragmentManager(), "");
                                        }
                                    }
                                });
                                // Map changes are sent without the email or visibility-mode
                                // checks. The current visibility box value goes in the body's
                                // second slot.
                                mMap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        String visibility;
                                        if (mVisibility.isChecked()) {
                                            visibility = "true";
                                        } else {
                                            visibility = "false";
                                        }
                                        BodyVisibilityGroup body;
                                        if (isChecked) {
                                            body = new BodyVisibilityGroup("true", visibility);
                                            mMap.setText(getString(R.string.map_on));
                                        } else {
                                            body = new BodyVisibilityGroup("false", visibility);
                                            mMap.setText(getString(R.string.map_off));
                                        }
                                        ArrayList<Object> params = new ArrayList<>();
                                        params.add(getIntent().getExtras().getString("extraHash", ""));
                                        params.add(mMyAttender.getHash());

                                        mConnV = new ConnectionVisibilityAndMap(GroupDetailNewActivity.this, null, mConnVisibilityListener, params);
                                        mConnV.setBody(body);
                                        mConnV.request();

                                    }
                                });

                                // Admins are offered group deletion, and everyone else is offered
                                // leaving.
                                if (attender.isAdmin()) {
                                    mDelete.setVisibility(View.VISIBLE);
                                    mLeave.setVisibility(View.GONE);
                                } else {
                                    mDelete.setVisibility(View.GONE);
                                    mLeave.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                    // Computed after the loop, so it is false when no attender matched.
                    boolean isAdmin = mMyAttender != null && mMyAttender.isAdmin();
                    // Passes the admin flag and the user's own hash on to the adapter for each
                    // row.
                    mLinUsers.setAdapter(new AdapterUsersGroup(GroupDetailNewActivity.this, mRespU.getUsers(), isAdmin, hash, new AdapterUsersGroup.BtnClickListener() {
                        @Override
                        public void onBtnClick(int position) {
                            // Kept so mConnDeleteUserListener can name the removed member in its
                            // toast.
                            mAttender = mRespU.getUsers().get(position);
                            ArrayList<Object> params = new ArrayList<>();
                            params.add(getIntent().getExtras().getString("extraHash", ""));
                            params.add(mAttender.getHash());
                            new ConnectionDeleteUsersGroup(GroupDetailNewActivity.this, null, mConnDeleteUserListener, params).request();
                        }

                        @Override
                        public void onUserClickListener(int position) {
                            // Ir a user detail pasando por parametro los datos del usuario
                            Bundle bundle = new Bundle();
                            // Opens the user detail screen with the member's user, marked as
                            // coming from a group and flagged with the member's system status.
                            bundle.putSerializable("extraUser", mRespU.getUsers().get(position).getUser());
                            bundle.putBoolean("fromGroup",true);
                            bundle.putBoolean("isSystem", mRespU.getUsers().get(position).isSystem());
                            FlowController.startActivity(GroupDetailNewActivity.this, FlowController.Activities.user_detail, false, bundle, false);
                        }
                    }));
                    // An empty or missing member list hides the list view entirely.
                    mLinUsers.setVisibility(View.VISIBLE);
                } else {
                    mLinUsers.setVisibility(View.GONE);
                }
            } else {
                mLinUsers.setVisibility(View.GONE);
            }
        }

        @Override
        public void onConnectionFail(AbstractConnection aConnection) {
            Toast.makeText(GroupDetailNewActivity.this, GroupDetailNewActivity.this.getString(R.string.network_error_abstract), Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * After a member is removed, shows a toast naming them and reloads the members. A failure is
     * ignored.
     */
    private AbstractConnection.ConnectionListener mConnDeleteUserListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection aConnection) {
            // Members without a user object are named by the attender's own email.
            if (mAttender.getUser() != null) {
                Toast.makeText(GroupDetailNewActivity.this, GroupDetailNewActivity.this.getString(R.string.user_deleted, mAttender.getUser().getEmail()), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(GroupDetailNewActivity.this, GroupDetailNewActivity.this.getString(R.string.user_deleted, mAttender.getEmail()), Toast.LENGTH_SHORT).show();
            }
            mConnUsers.request();
        }

        @Override
        public void onConnectionFail(AbstractConnection aConnection) {

        }
    };

    /**
     * Fills the POI list or shows the "no POIs" text when the response or its list is empty or
     * missing.
     */
    private AbstractConnection.ConnectionListener mConnPoiListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection aConnection) {
            mResp = (ResponsePoi) aConnection.getResponse();
            if (mResp != null) {
                if (mResp.getPois() != null && mResp.getPois().size() > 0) {
                    mTxtNoPois.setVisibility(View.GONE);
                    // When mMyAttender is not yet set, the list is built as for a non-admin.
                    boolean isAdmin = mMyAttender != null && mMyAttender.isAdmin();
                    String hash = Common.getStorage().getString("storageUserHash", "");
                    mListPois.setAdapter(new AdapterMyPOIs(GroupDetailNewActivity.this, mResp.getPois(), isAdmin, hash, new AdapterMyPOIs.BtnClickListener() {
                        @Override
                        public void onBtnClick(int position) {
                            mPoi = mResp.getPois().get(position);
                            // The delete request goes out with mConnDeleteListener. On success it
                            // names mPoi in a toast and reloads the POIs.
                            new ConnectionMyPois(GroupDetailNewActivity.this, null, mConnDeleteListener, mPoi.getHash()).request();
                        }
                    }));
                    mListPois.setVisibility(View.VISIBLE);
                } else {
                    mTxtNoPois.setVisibility(View.VISIBLE);
                    mListPois.setVisibility(View.GONE);
                }
            } else {
                mTxtNoPois.setVisibility(View.VISIBLE);
                mListPois.setVisibility(View.GONE);
            }
        }

        @Override
        public void onConnectionFail(AbstractConnection aConnection) {
            Toast.makeText(GroupDetailNewActivity.this, GroupDetailNewActivity.this.getString(R.string.network_error_abstract), Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * After a POI is deleted, shows its name in a toast and reloads the POI list. A failure is
     * ignored.
     */
    private AbstractConnection.ConnectionListener mConnDeleteListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection aConnection) {
            Toast.makeText(GroupDetailNewActivity.this, GroupDetailNewActivity.this.getString(R.string.poi_deleted, mPoi.getName()), Toast.LENGTH_SHORT).show();
            mConnPois.request();
        }

        @Override
        public void onConnectionFail(AbstractConnection aConnection) {

        }
    };
    /**
     * Shows the name the server returns after a rename. A null response or a failure leaves the
     * old name.
     */
    private AbstractConnection.ConnectionListener mConnUpdateListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection aConnection) {
            ResponseCrearGrupo resp = (ResponseCrearGrupo) aConnection.getResponse();
            if (resp != null) {
                mName.setText(resp.getName());
            }
        }

        @Override
        public void onConnectionFail(AbstractConnection aConnection) {

        }
    };
    /**
     * Runs after the server accepts a visibility or map change. It copies the current checkbox
     * states into this group's entry in the stored "groups" list, which mGroupsMenu then holds so
     * that onStop saves it too. The boxes are read at completion time, not at request time. When
     * the server does not apply the change, the user is told and the members are reloaded, which
     * puts the boxes and their labels back as the server holds them.
     */
    private AbstractConnection.ConnectionListener mConnVisibilityListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection aConnection) {
            ArrayList<GroupMenu> storedGroups = (ArrayList<GroupMenu>) Common.getStorage().getSerializable("groups", null);
            if (storedGroups != null) {
                for (GroupMenu menu : storedGroups) {
                    // Only this group's entry is changed. The boxes have already been updated by
                    // the user's toggle.
                    if (menu.getHash().equals(getIntent().getExtras().getString("extraHash", ""))) {
                        menu.setShowedMap(mMap.isChecked());
                        menu.setIamVisible(mVisibility.isChecked());
                        // setGroupMenuVisibilityTime is called only when the user is now visible
                        // and the toggle set tempVisibility from the group's temporary mode.
                        if (menu.isIamVisible() && tempVisibility != -1) {
                            setGroupMenuVisibilityTime(menu);
                        }
                    }
                }
                Common.getStorage().putSerializable("groups", storedGroups);
                // Keeps the in-memory list in step so onStop writes these flags rather than an
                // older copy.
                mGroupsMenu = storedGroups;
            }
        }

        @Override
        public void onConnectionFail(AbstractConnection aConnection) {
            Toast.makeText(GroupDetailNewActivity.this, GroupDetailNewActivity.this.getString(R.string.network_error_abstract), Toast.LENGTH_SHORT).show();
            mConnUsers.request();
        }
    };
    /**
     * Handles the unconfirmed-email dialog. The button labelled "confirm" has the negative id and
     * asks the server to resend the confirmation. The positive one only closes the dialog. Any
     * exception here is only logged.
     */
    private View.OnClickListener mConfirmListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.negative:
                    try {
                        new ConnectionReenviarConf(GroupDetailNewActivity.this, null, new AbstractConnection.ConnectionListener() {
                            @Override
                            public void onConnectionComplete(AbstractConnection aConnection) {
                                Toast.makeText(GroupDetailNewActivity.this, GroupDetailNewActivity.this.getString(R.string.reenvio), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onConnectionFail(AbstractConnection aConnection) {

                            }
                        }, mUser.getHash()).request();
                        mDialogConfirmed.dismiss();
                    } catch (Exception e) {
                        Common.logError("Error Dialog", "Problems with dismissing");
                    }
                    break;

                case R.id.possitive:
                    try {
                        mDialogConfirmed.dismiss();
                    } catch (Exception e) {
                        Common.logError("Error Dialog", "Problems with dismissing");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shared by deleting the group and leaving it. Removes this group's chat entry, drops the
     * group from mGroupsMenu and opens the main screen. Storage is written in onStop.
     */
    private AbstractConnection.ConnectionListener mConnDeleteGListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection aConnection) {
            Common.getStorage().remove("chat_" + getIntent().getExtras().getString("extraHash", ""));
            ArrayList<GroupMenu> storedGroups = (ArrayList<GroupMenu>) Common.getStorage().getSerializable("groups", null);
            ArrayList<GroupMenu> groups = new ArrayList<>();
            if (storedGroups != null) {
                for (GroupMenu menu : storedGroups) {
                    // Every stored group except this one is kept.
                    if (!menu.getHash().equals(getIntent().getExtras().getString("extraHash", "")))
                        groups.add(menu);
                }
                mGroupsMenu = groups;
            }
            FlowController.startActivity(GroupDetailNewActivity.this, FlowController.Activities.main, true, null, false);
        }

        @Override
        public void onConnectionFail(AbstractConnection aConnection) {

        }
    };
    /**
     * Only the positive button deletes the group. Any other button just lets the dialog close.
     */
    private View.OnClickListener mDeleteClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.possitive:
                    new ConnectionDeleteGroup(GroupDetailNewActivity.this, null, mConnDeleteGListener, getIntent().getExtras().getString("extraHash", "")).request();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only the positive button leaves. The user's own attender hash is sent, and this group's chat
     * entry is removed before the request goes out.
     */
    private View.OnClickListener mLeaveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.possitive:
                    ArrayList<Object> params = new ArrayList<>();
                    params.add(getIntent().getExtras().getString("extraHash", ""));
                    params.add(mMyAttender.getHash());
                    Common.getStorage().remove("chat_" + getIntent().getExtras().getString("extraHash", ""));
                    new ConnectionDeleteUsersGroup(GroupDetailNewActivity.this, null, mConnDeleteGListener, params).request();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * initViews must run before the connections are built. The first member and POI requests come
     * from onResume, which runs after this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_group_new);
        group = (GroupMenu) getIntent().getExtras().getSerializable("group");
        initViews();

        // Both connections are keyed by the "extraHash" group hash and are reused for every
        // reload.
        mConnPois = new ConnectionGroupPois(this, null, mConnPoiListener, getIntent().getExtras().getString("extraHash", ""));
        mConnUsers = new ConnectionUsersGroup(this, null, mConnUsersListener, getIntent().getExtras().getString("extraHash", ""));

    }

    /**
     * Binds every view, sets up the tabs and the one-time settings tutorial, and restores the
     * sound box from the stored groups list.
     */
    private void initViews() {
        mToolbar = findViewById(R.id.appbar);
        mToolbar.setTitle(getString(R.string.title_settings));
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's up arrow closes this screen.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mToolbar.setElevation(0);
        }

        getSupportActionBar().setTitle(getIntent().getExtras().getString("extraGroupName", ""));

        TabLayout tab = findViewById(R.id.tabs);
        // Each tab's tag is the constant that onTabSelected compares against.
        tab.addTab(tab.newTab().setText(getString(R.string.users)).setTag(USERS));
        tab.addTab(tab.newTab().setText(getString(R.string.pois)).setTag(POIS));
        tab.addTab(tab.newTab().setText(getString(R.string.title_settings)).setTag(SETTINGS));

        final LinearLayout linUsers = findViewById(R.id.users_layout);
        final LinearLayout linSettings = findViewById(R.id.settings_layout);
        final LinearLayout linPois = findViewById(R.id.pois_layout);
        final ScrollView scr = findViewById(R.id.poi_form);

        // Each tab shows its own section, hides the other two and scrolls the shared ScrollView
        // back to the top.
        tab.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (((int) tab.getTag()) == (USERS)) {
                    scr.scrollTo(0, 0);
                    linUsers.setVisibility(View.VISIBLE);
                    linSettings.setVisibility(View.GONE);
                    linPois.setVisibility(View.GONE);
                } else if (((int) tab.getTag()) == (POIS)) {
                    scr.scrollTo(0, 0);
                    linUsers.setVisibility(View.GONE);
                    linSettings.setVisibility(View.GONE);
                    linPois.setVisibility(View.VISIBLE);
                } else if (((int) tab.getTag()) == (SETTINGS)) {
                    scr.scrollTo(0, 0);
                    linUsers.setVisibility(View.GONE);
                    linSettings.setVisibility(View.VISIBLE);
                    linPois.setVisibility(View.GONE);
                    // The settings tutorial runs only while "TUTO_3_SHOWN" is unset, and the
                    // builder gets that same key as its tag. Targets, titles, shapes and layouts
                    // are parallel lists: entry i of each belongs to target i.
                    if (!Common.getStorage().getBoolean("TUTO_3_SHOWN",false)) {
                        List<View> targets = new ArrayList<>();
                        targets.add(mToolbar.getChildAt(4));
                        targets.add(findViewById(R.id.visibility_check));
                        List<String> tutoTitles = new ArrayList<>();
                        tutoTitles.add(getString(R.string.tuto_3_a));
                        tutoTitles.add(getString(R.string.tuto_3_b));
                        List<FocusShape> shapes = new ArrayList<>();
                        shapes.add(FocusShape.CIRCLE);
                        shapes.add(FocusShape.ROUNDED_RECTANGLE);
                        List<Integer> layouts = new ArrayList<>();
                        layouts.add(0);
                        layouts.add(R.layout.tutorial_visibility);
                        new CustomFancyShowcase.Builder(GroupDetailNewActivity.this).titles(tutoTitles).focusOnMultiple(targets).focusShapes(shapes).customViews(layouts, new OnViewInflateListener() {
                            @Override
                            public void onViewInflated(View view) {

                            }
                        }).enterAnimation(null).exitAnimation(null).tag("TUTO_3_SHOWN").build().show();
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        tab.getTabAt(0).select();

        mName = findViewById(R.id.group_name_bt);
        mEdit = findViewById(R.id.edit);
        mName.setText(getIntent().getExtras().getString("extraGroupName", ""));
        mVisibility = findViewById(R.id.check_visibility);
        mMap = findViewById(R.id.check_map);
        mSound = findViewById(R.id.sound_push);

        // The sound box is set from this group's stored entry before its listener is attached, so
        // restoring it writes nothing.
        ArrayList<GroupMenu> storedGroups = (ArrayList<GroupMenu>) Common.getStorage().getSerializable("groups", null);
        mGroupsMenu = storedGroups;
        if (storedGroups != null) {
            for (GroupMenu menu : storedGroups) {
                if (menu.getHash().equals(getIntent().getExtras().getString("extraHash", ""))) {
                    if (menu.isSound()) {
                        mSound.setChecked(true);
                    } else {
                        mSound.setChecked(false);
                    }

                }
            }
        }
        // Each toggle updates this group's entry and writes the whole list to storage at once.
        // With no stored list there is nothing to update.
        mSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mGroupsMenu == null) return;
                for (GroupMenu menu : mGroupsMenu) {
                    if (menu.getHash().equals(getIntent().getExtras().getString("extraHash", ""))) {
                        if (isChecked) {
                            menu.setSound(true);
                        } else {
                            menu.setSound(false);
                        }
                    }
                }
                Common.getStorage().putSerializable("groups", mGroupsMenu);
            }
        });

        mImage = findViewById(R.id.group_img);
        // The image opens a full view only when a URL was passed. Otherwise a camera placeholder
        // is shown and the image cannot be clicked.
        if (getIntent().getExtras().getString("extraGroupImg", null) != null) {
            Glide.with(this).load(getIntent().getExtras().getString("extraGroupImg", null)).into(mImage);
            mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("urlImage", getIntent().getExtras().getString("extraGroupImg", null));
                    FlowController.startActivity(GroupDetailNewActivity.this, FlowController.Activities.image, false, bundle, false);
                }
            });
        } else {
            Glide.with(this).load(android.R.drawable.ic_menu_camera).into(mImage);
        }
        mLinUsers = findViewById(R.id.users);
        mTxtNoPois = findViewById(R.id.txt_no_pois);
        mListPois = findViewById(R.id.pois);
        // Tapping a POI stores its coordinates under "poiPosition" as a LatLng and closes this
        // screen.
        mListPois.setOnItemStateChangedListener(new LinearGrowingView.OnItemStateChangeListener() {
            @Override
            public void onItemTap(LinearGrowingView parent, View view, int position) {
                Poi poi = (Poi) parent.getAdapter().getItemAtPosition(position);
                Common.getStorage().putParcelable("poiPosition", new LatLng(poi.xCoord(), poi.yCoord()));
                finish();
                Log.d("Pueba", "ir al poi");
            }

            @Override
            public void onItemSelected(LinearGrowingView parent, View view, int position, boolean selected) {

            }
        });
        mDelete = findViewById(R.id.remove_button);
        mLeave = findViewById(R.id.leave_button);
        // The stored user entity. The visibility listener reads its confirmed email, and the
        // resend reads its hash.
        mUser = (User) Common.getStorage().getSerializable("storageUserEntity", null);
        // The dialog cannot be cancelled, so only its two buttons close it.
        mDialogConfirmed = AlertDialog.get(getString(R.string.not_confirmed), RQ_CONFIRM, AlertDialog.TYPE_DUAL_BUTTON).
                setPossitiveText(getString(R.string.possitive)).setNegativeText(getString(R.string.confirm));
        mDialogConfirmed.setCancelable(false);
    }


    /**
     * Handles the name, delete and leave buttons.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_name_bt:
                // Only the group admin may rename it; the attender is unknown until the users have loaded
                if (mMyAttender != null && mMyAttender.isAdmin())
                    GroupNameDialog.get(mName.getText().toString(), 1).show(getSupportFragmentManager(), "");
                break;
            // Both dialogs show the same message, and only the request code differs. RQ_DELETE
            // leads to mDeleteClick, and RQ_LEAVE leads to mLeaveClick.
            case R.id.remove_button:
                AlertDialog.get(getString(R.string.leave_group_sure), RQ_DELETE, AlertDialog.TYPE_DUAL_BUTTON).show(getSupportFragmentManager(), "");
                break;
            case R.id.leave_button:
                AlertDialog.get(getString(R.string.leave_group_sure), RQ_LEAVE, AlertDialog.TYPE_DUAL_BUTTON).show(getSupportFragmentManager(), "");
                break;
            default:
                break;
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_group_detail, menu);
        return true;
    }

    /**
     * The add action invites members. It needs the user's own attender to be loaded, admin rights
     * and the contacts permission, which is requested first when missing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_add) {
            // No attender yet means the members have not loaded, so the network error toast is
            // shown.
            if (mMyAttender == null){
                Toast.makeText(this,R.string.network_error_abstract,Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }
            if (mMyAttender.isAdmin()) {
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_PERMISSION);
                } else {
                    initInviteActivity();
                }
                return true;
            } else {
                // Non-admins get a toast, and the item falls through to the default handling.
                Toast.makeText(this,R.string.only_admin,Toast.LENGTH_SHORT).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the invite screen for this group's hash.
     */
    private void initInviteActivity() {
        Bundle bundle = new Bundle();
        bundle.putString("extraHash", getIntent().getExtras().getString("extraHash", ""));
        FlowController.startActivity(this, FlowController.Activities.invite, false, bundle, false);
    }

    /**
     * Reloads both lists each time the screen comes back, for example after inviting members.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mConnUsers.request();
        mConnPois.request();
    }

    /**
     * Sends the rename as soon as this is called, using the text currently in the dialog's field.
     * The dialog gets no listener back, and mConnUpdateListener shows the result.
     */
    @Override
    public View.OnClickListener getClickListener(GroupNameDialog dialog) {
        ConnectionCrearGrupo conn = new ConnectionCrearGrupo(GroupDetailNewActivity.this, null, mConnUpdateListener, getIntent().getExtras().getString("extraHash", ""));
        conn.setBody(new BodyCreateGroup(dialog.mEditName.getText().toString()));
        conn.request();
        return null;
    }

    /**
     * Picks the handler for an AlertDialog's buttons by its request code. Unknown codes get none.
     */
    @Override
    public View.OnClickListener getClickListener(AlertDialog dialog) {
        switch (dialog.getRequestCode()) {
            case RQ_LEAVE:
                return mLeaveClick;
            case RQ_DELETE:
                return mDeleteClick;
            case RQ_CONFIRM:
                return mConfirmListener;


            default:
                return null;
        }
    }

    /**
     * Persists mGroupsMenu, which holds the sound flags, the visibility and map flags the server
     * accepted and, after leaving or deleting, the list without this group.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Common.getStorage().putSerializable("groups", mGroupsMenu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the contacts request code is handled.
        switch (requestCode) {
            case CONTACTS_PERMISSION:
                // A granted first permission opens the invite screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initInviteActivity();
                } else if (permissions.length == 1) {
                    // First denial: ask once more, for contacts and external storage together. A
                    // denial of that second request asks no more.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE}, CONTACTS_PERMISSION);
                }
                break;
        }
    }

}
