/*
 * Runs the app's main screen: a navigation drawer that lists the user's groups, and a content
 * frame that shows either the map fragment or one group's fragment. refreshMenu fetches the group
 * list through a reused ConnectionMenuLat. Its listener merges per-group state from the previous
 * copy, saves the list under "groups" in Common storage and rebuilds the drawer adapter.
 * selectFragment is the single path for changing content. It records the choice in
 * mCurrentSelectedPosition, which survives recreation and drives the toolbar title and back
 * handling. Lifecycle hooks request location permission and schedule the location alarm, and a
 * local broadcast refreshes the menu while the screen is started.
 */
package com.welmeria.app.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.welmeria.app.R;
import com.welmeria.app.adapter.AdapterGroupLatRecycler;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionMenuLat;
import com.welmeria.app.connection.ConnectionVisibilityAndMap;
import com.welmeria.app.controller.FlowController;
import com.welmeria.app.fragment.AppMapFragment;
import com.welmeria.app.fragment.GroupFragment;
import com.welmeria.app.model.BodyVisibilityGroup;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.Message;
import com.welmeria.app.model.ResponseMenu;
import com.welmeria.app.model.User;
import com.welmeria.app.receiver.LocationAlarmReceiver;
import com.welmeria.app.util.Common;
import com.welmeria.app.util.CustomFancyShowcase;

import java.util.ArrayList;
import java.util.List;

import me.toptas.fancyshowcase.FocusShape;

public class MainActivity extends AbstractActivity implements AdapterGroupLatRecycler.OnVisibilityChange {


    public DrawerLayout mDrawerLayout;
    /**
     * The fragment last placed in content_frame; the instanceof checks against it decide whether
     * the map must be created again.
     */
    private Fragment currentFragment;
    private final String TAG_MAPA = "mapaFragment";

    private final String TAG_GRUPO = "grupoFragment";

    public Toolbar mToolbar;
    public ActionBarDrawerToggle mDrawerToggle;

    private RecyclerView mRecycler;
    private TextView mAliasUser;
    private ImageView mImageUser;
    private TextView mVisibilityOn;
    private TextView mVisibilityOff;

    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * -1 means the map (also the start value); any other value indexes the stored "groups" list,
     * and -2 is never kept because the settings branch stores -1.
     */
    private int mCurrentSelectedPosition = -1;
    private static final int RQ_LOCATION = 1234;
    private static final int RQ_LOCATION_ONRESUME = 12345;
    /**
     * Forces selectFragment to build a fragment even when the position has not changed; cleared
     * after the first selection or when state is restored.
     */
    private boolean mFirst = true;
    private LinearLayout mDrawerPanel;
    private ConnectionMenuLat mUserGroupConnection;

    /**
     * Each "update-menu-notification" broadcast re-fetches the group list; the receiver only
     * exists between onStart and onStop.
     */
    BroadcastReceiver menuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mUserGroupConnection != null) {
                refreshMenu();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // The second argument is a label naming the caller; onResume sets the alarm again with its
        // own label.
        LocationAlarmReceiver.getInstance().setAlarm(this, "MainActivity.onStart()");
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(menuReceiver, new IntentFilter("update-menu-notification"));
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onStart, so a screen started again holds one receiver.
        LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(menuReceiver);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mDrawerPanel = findViewById(R.id.linear);

        mToolbar = findViewById(R.id.appbar);
        setSupportActionBar(mToolbar);

        mRecycler = findViewById(R.id.navdrawerrecycler);

        mEmpty = findViewById(R.id.empty_list);

        // The listener field is initialised before onCreate runs, so it is non-null here; the same
        // connection object is reused by every refreshMenu call.
        mUserGroupConnection = new ConnectionMenuLat(this, null, mUserGroupConnectionListener);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.primaryColorDark));

        // Opening the drawer clears the group title and shows the list heading; closing it
        // rebuilds the title from mCurrentSelectedPosition.
        mDrawerToggle = new ActionBarDrawerToggle(MainActivity.this, mDrawerLayout, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                ((TextView) mToolbar.findViewById(R.id.title_text)).setText("");
                mToolbar.findViewById(R.id.group_img_tool).setVisibility(View.GONE);
                mToolbar.setTitle(getString(R.string.list_group));
                hideSoftKeyBoard();


                // The tutorial runs only while this storage flag is false; the builder's tag below
                // uses the same key.
                if(!Common.getStorage().getBoolean("TUTO_1_SHOWN", false)) {
                    // The four lists are built in parallel with three entries each, so one index
                    // describes one step across targets, titles, layouts and shapes.
                    List<View> targets = new ArrayList<>();
                    targets.add(null);
                    targets.add(findViewById(R.id.lin_user));
                    targets.add(findViewById(R.id.settings));

                    List<String> titles = new ArrayList<>();
                    titles.add(getString(R.string.tuto_2_a));
                    titles.add(getString(R.string.tuto_2_c));
                    titles.add(getString(R.string.tuto_2_b));

                    List<Integer> customLayouts = new ArrayList<>();
                    customLayouts.add(R.layout.tutorial_group);
                    customLayouts.add(0);
                    customLayouts.add(0);

                    List<FocusShape> shapes = new ArrayList<>();
                    shapes.add(FocusShape.CIRCLE);
                    shapes.add(FocusShape.ROUNDED_RECTANGLE);
                    shapes.add(FocusShape.CIRCLE);


                    new CustomFancyShowcase.Builder(MainActivity.this)
                            .titles(titles)
                            .focusOnMultiple(targets)
                            .focusShapes(shapes)
                            .customViews(customLayouts, view -> {

                            })
                            .focusShape(FocusShape.CIRCLE)
                            .enterAnimation(null)
                            .exitAnimation(null)
                            .tag("TUTO_1_SHOWN")
                            .build()
                            .show();
                }


            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                TextView textoTitle = mToolbar.findViewById(R.id.title_text);
                textoTitle.setText("");
                ImageView imageView = mToolbar.findViewById(R.id.group_img_tool);

                // A selected group takes its name and thumbnail from the stored list. For example,
                // position 3 with only two stored groups throws, and the catch falls back to
                // position 0 and shows the first group.
                if (mCurrentSelectedPosition != -1) {
                    mToolbar.setTitle("");
                    ArrayList<GroupMenu> groups = Common.getStorage().getArrayList("groups", null);

                    if (groups != null && !groups.isEmpty()) {
                        try {
                            textoTitle.setText(groups.get(mCurrentSelectedPosition).getName());
                            // The toolbar image is shown only when the group has an image with a
                            // non-empty medium thumbnail; otherwise it is hidden.
                            if (groups.get(mCurrentSelectedPosition).getImg() != null && !groups.get(mCurrentSelectedPosition).getImg().getThumbnails().getMedium().isEmpty()) {

                                imageView.setVisibility(View.VISIBLE);
                                Glide.with(MainActivity.this)
                                        .load(groups.get(mCurrentSelectedPosition).getImg().getThumbnails().getMedium())
                                        .into(imageView);

                            } else {
                                imageView.setVisibility(View.GONE);
                            }

                        } catch (IndexOutOfBoundsException e) {
                            Log.d(this.getClass().toString(), e.toString());
                            mCurrentSelectedPosition = 0;

                            textoTitle.setText(groups.get(mCurrentSelectedPosition).getName());
                            if (groups.get(mCurrentSelectedPosition).getImg() != null && !groups.get(mCurrentSelectedPosition).getImg().getThumbnails().getMedium().isEmpty()) {

                                imageView.setVisibility(View.VISIBLE);
                                Glide.with(MainActivity.this)
                                        .load(groups.get(mCurrentSelectedPosition).getImg().getThumbnails().getMedium())
                                        .into(imageView);

                            } else {
                                imageView.setVisibility(View.GONE);
                            }
                        }
                    }

                } else {
                    mToolbar.setTitle("WelmeRia");
                    imageView.setVisibility(View.GONE);
                }

                hideSoftKeyBoard();
            }
        };

        // Registers the toggle so the open and close overrides above run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        if (savedInstanceState != null) {
            // Restores the selection written by onSaveInstanceState, and the fragment that the
            // fragment manager brought back.
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            mFirst = false;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mImageUser = findViewById(R.id.img_user);
        mAliasUser = findViewById(R.id.alias_user);
        mVisibilityOn = findViewById(R.id.visibility_user_on);
        mVisibilityOff = findViewById(R.id.visibility_user_off);


        refreshMenu();


        // Shows the cached groups right away, so the drawer is filled before the request started
        // by refreshMenu returns.
        if (Common.getStorage().getArrayList("groups", null) != null) {
            prepareAdapter(Common.getStorage().getArrayList("groups", null));
        }

        // Comprueba si hay alguna notificación
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("notificacionesPendientes", false)) {
            // Removed so a later read of the same intent does not reopen the group. Position 0
            // with a null group also sets the toolbar to the app label.
            getIntent().removeExtra("notificacionesPendientes");
            selectFragment(0, null);
        } else if (Common.getStorage().getLatLng("poiPosition", null) != null
                || (getIntent().getExtras() != null
                && !getIntent().getExtras().getBoolean("newChat", false))) {
            ((TextView) mToolbar.findViewById(R.id.title_text)).setText("");
            mToolbar.findViewById(R.id.group_img_tool).setVisibility(View.GONE);
            // After recreation the fragment manager may already hold the map, which is then kept
            // rather than replaced.
            if (!(currentFragment instanceof AppMapFragment))
                selectFragment(-1, null);

        } else {
            // mFirst is false after a restore, so a recreated screen keeps the restored fragment
            // instead of building a new one.
            if (mFirst) {
                selectFragment(mCurrentSelectedPosition, null);
                mFirst = false;
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Run after the restore so the drawer icon matches whether the drawer is open.
        mDrawerToggle.syncState();
    }

    //Configuración de localización

    @Override
    protected void onResume() {
        Log.d(this.getClass().toString(), "onResume called");

        super.onResume();

        // The answer arrives in onRequestPermissionsResult under RQ_LOCATION.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, RQ_LOCATION);
        }

        LocationAlarmReceiver instance = LocationAlarmReceiver.getInstance();
        // Called whether or not the permission was just requested.
        instance.requestLocation(this);
        instance.setAlarm(this, "MainActivity.onResume()");


        // A stored POI position switches to the map on every resume, unless the map is already
        // showing.
        if (!(currentFragment instanceof AppMapFragment) && Common.getStorage().getLatLng("poiPosition", null) != null)
            selectFragment(-1, null);

        setUser();
    }

    @Override
    protected void onPause() {
        Log.d(this.getClass().toString(), "onPause called");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d(this.getClass().toString(), "onDestroy called");
        super.onDestroy();
    }


    public void requestLocationUpdates() {
        // Asks for background location only on Android 10 and above; its result arrives with
        // request code 1, which onRequestPermissionsResult does not act on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // No tenemos permiso para localizar en background y estamos en Android Q
                // Tendriamos que pedir permiso con ActivityCompat.requestPermissions y el permiso Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant of the foreground request goes on to ask for background location and tells
        // a showing map fragment to set up its map.
        if (requestCode == RQ_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocationUpdates();
                if (currentFragment instanceof AppMapFragment)
                    ((AppMapFragment) currentFragment).mapIsReady();
            }
        }
    }

    //Mandar el contenido a la pantalla, según la posición y el grupo

    public void selectFragment(int position, GroupMenu group) {
        // The new fragment replaces whatever is in content_frame. Position -1 builds the map, -2
        // opens settings, and any other value builds the group fragment for the given group.
        Fragment fragment = null;

        String fragmentTag = null;

        // Picking the current position again builds nothing. For example, tapping group 2 while
        // group 2 is shown only closes the drawer and resets the title.
        if (mCurrentSelectedPosition != position || mFirst) {
            Bundle args = new Bundle();
            switch (position) {

                case -1:
                    fragment = new AppMapFragment();
                    if (Common.getStorage().getLatLng("poiPosition", null) != null)
                        args.putParcelable("poiPosition", Common.getStorage().getLatLng("poiPosition", null));
                    // Leaving for the map clears the stored chat markers; the settings branch
                    // clears them too.
                    Common.getStorage().remove("imInChat");
                    Common.getStorage().remove("lastGroupChat");
                    fragment.setArguments(args);
                    mCurrentSelectedPosition = position;
                    fragmentTag = TAG_MAPA;

                    break;

                case -2:
                    Common.getStorage().remove("imInChat");
                    Common.getStorage().remove("lastGroupChat");
                    // Settings is a separate activity, so the selection falls back to the map
                    // position, and no fragment transaction follows.
                    mCurrentSelectedPosition = -1;
                    FlowController.startActivity(this, FlowController.Activities.settings, false, null, false);
                    break;

                default:
                    fragment = new GroupFragment();
                    args.putSerializable("argGroup", group);
                    Message message = null;
                    // A push message passed in the launch intent takes priority over the stored
                    // hashChat for choosing which group hash the fragment opens.
                    if (getIntent().getExtras() != null){
                        message = (Message) getIntent().getExtras().getSerializable("extraMessagePush");
                    }
                    if (message != null){
                        args.putString("argHash", message.getGroup().getHash());
                        // Removed so later selections do not reopen the pushed group.
                        getIntent().removeExtra("extraMessagePush");
                    }else {
                        args.putString("argHash", Common.getStorage().getString("hashChat", null));
                    }
                    fragment.setArguments(args);

                    // For a push, the position is found from the message's group hash, so the
                    // drawer index matches that group rather than the position passed in.
                    if (message !=null && message.getGroup() != null && message.getGroup().getHash() != null) {
                        mCurrentSelectedPosition = Common.findGroupPos(message.getGroup().getHash());
                    } else {
                        mCurrentSelectedPosition = position;
                    }

                    fragmentTag = TAG_GRUPO;
                    break;
            }

            // The settings branch leaves the fragment null, so only real fragments are committed
            // and remembered.
            if (position != -2) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, fragment, fragmentTag)
                        .commit();
                currentFragment = fragment;
            }
        }

        // Closing the drawer fires onDrawerClosed when it was open, and that rewrites the toolbar
        // title from the position set above.
        mDrawerLayout.closeDrawer(mDrawerPanel);

        if (group != null) {

            ((TextView) mToolbar.findViewById(R.id.title_text)).setText(group.getName());
            mToolbar.setTitle("");
        } else
            mToolbar.setTitle(getString(R.string.app_label));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate together with the fragment the fragment manager restores.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }
    //---------------------------------------------------------------------------------

    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        // Clicks route by view id: map to position -1, settings to -2, the user header to the
        // profile activity.
        switch (v.getId()) {
            case R.id.map:
                selectFragment(-1, null);
                break;
            case R.id.settings:
                selectFragment(-2, null);
                break;
            case R.id.lin_user:
                FlowController.startActivity(this, FlowController.Activities.profile, false, null, false);
                break;
        }
    }




    private void setUser() {
        // Does nothing when no user is stored.
        if (Common.getStorage().getUser("storageUserEntity", null) != null) {
            User user = Common.getStorage().getUser("storageUserEntity", null);
            // The check reads the medium thumbnail, but the image loaded is the original, cropped
            // to a circle.
            if (user.getImg() != null && !TextUtils.isEmpty(user.getImg().getThumbnails().getMedium())) {
                Glide.with(this)
                        .load(user.getImg().getOriginal())
                        .apply(RequestOptions.circleCropTransform())
                        .into(mImageUser);
            }
            mAliasUser.setText(user.getUserName());
            // Visibility is stored as a string, and only the exact text "true" shows the visible
            // label.
            if (user.getVisible().equals("true")) {
                mVisibilityOn.setVisibility(View.VISIBLE);
                mVisibilityOff.setVisibility(View.GONE);
            } else {
                mVisibilityOn.setVisibility(View.GONE);
                mVisibilityOff.setVisibility(View.VISIBLE);
            }
        }
    }

    private void prepareAdapter(ArrayList<GroupMenu> items) {


        if (items != null) {
            // A new adapter is built on every call; the activity serves both as its context and as
            // its visibility callback.
            AdapterGroupLatRecycler adapter = new AdapterGroupLatRecycler(this, this, items);
            mRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            mRecycler.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

    }


    /**
     * Connection to UserGroup
     */
    private AbstractConnection.ConnectionListener mUserGroupConnectionListener = new AbstractConnection.ConnectionListener() {

        @Override
        public void onConnectionComplete(AbstractConnection conn) {
            ResponseMenu resp = (ResponseMenu) conn.getResponse();
            if (resp != null) {
                // A null response leaves the drawer as it is, while an empty group list clears it.
                if (resp.getGrupos() != null && resp.getGrupos().size() > 0) {
                    ArrayList<GroupMenu> storedGroups = Common.getStorage().getArrayList("groups", null);
                    ArrayList<Integer> usedColors = new ArrayList<>();
                    for (GroupMenu group : resp.getGrupos()) {
                        boolean foundGroup = false;
                        if (storedGroups != null) {
                            // Each group in the response takes the notification count and sound
                            // flag from the stored copy with the same hash.
                            for (int i = 0; !foundGroup && i < storedGroups.size(); i++) {
                                if (group.getHash().equals(storedGroups.get(i).getHash())) {
                                    foundGroup = true;
                                    group.setColor(Math.abs(group.id().hashCode()) % 24 + 1);
                                    group.setNumNotif(storedGroups.get(i).getNumNotif());
                                    group.setSound(storedGroups.get(i).isSound());
                                    usedColors.add(group.getColor());
                                }
                                // Reiniciamos los colores
                                if (usedColors.size() == 24) {
                                    usedColors = new ArrayList<>();
                                }
                            }
                        }
                        // Color is abs(id hashCode) % 24 + 1, in the range 1 to 24. For example, a
                        // hashCode of -50 gives 50 % 24 = 2, so color 3.
                        group.setColor(Math.abs(group.id().hashCode()) % 24 + 1);
                    }

                    // Saved before the adapter is rebuilt, so onNavItemSelected indexes the same
                    // list the drawer shows.
                    Common.getStorage().putSerializable("groups", resp.getGrupos());

                    // With a stored hashChat, the group whose hash matches it is opened by its
                    // index. For example, hashChat equal to the third group's hash calls
                    // selectFragment(2, null).
                    if((getIntent().getExtras() != null && getIntent().getExtras().getBoolean("newChat")) || Common.getStorage().getString("hashChat", null) != null){
                        int index = 0;
                        for(GroupMenu group : resp.getGrupos()){
                            if (group.getHash().equals(Common.getStorage().getString("hashChat", null))){
                                selectFragment(index, null);
                            }
                            index++;
                        }
                    }

                    prepareAdapter(resp.getGrupos());

                } else {
                    prepareAdapter(new ArrayList<>());
                }
            }
        }

        @Override
        public void onConnectionFail(AbstractConnection conn) {
            // Nothing to do
        }
    };

    @Override
    public void onBackPressed() {

        // Back first closes an open drawer, then returns from a group to the map, and only on the
        // map leaves the screen.
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT))
            mDrawerLayout.closeDrawer(mDrawerPanel);
        else {
            if (mCurrentSelectedPosition != -1) {
                selectFragment(-1, null);
                ((TextView) mToolbar.findViewById(R.id.title_text)).setText("");
                ImageView imageView = mToolbar.findViewById(R.id.group_img_tool);

                mToolbar.setTitle("WelmeRia");
                imageView.setVisibility(View.GONE);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * If no view has focus, getCurrentFocus returns null, and the resulting exception is caught
     * and logged rather than thrown.
     */
    private void hideSoftKeyBoard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isAcceptingText()) { // verify if the soft keyboard is open
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }

        } catch (Exception e) {
            Common. logError("Error WelmeRia", "hideSoftKeyBoard");
        }
    }

    @Override
    public void onNavItemSelected(int position) {

        // The position indexes the stored "groups" list, which is the same list and order that
        // prepareAdapter last gave the drawer.
        selectFragment(position, Common.getStorage().getArrayList("groups", null).get(position));
    }

    public void refreshMenu() {
        // Asynchronous: the result arrives in mUserGroupConnectionListener, which saves the groups
        // and rebuilds the drawer.
        mUserGroupConnection.request();
    }

    ViewStub mEmpty;

    @Override
    public void onVisibilityChanged(BodyVisibilityGroup body, ArrayList<Object> items, GroupMenu selectedGroup) {
        // Sends the visibility body and items to the server; only on success is the adapter's
        // current item list saved as "groups".
        ConnectionVisibilityAndMap request = new ConnectionVisibilityAndMap(mContext, null, new AbstractConnection.ConnectionListener() {

            @Override
            public void onConnectionComplete(AbstractConnection connection) {
                Common.getStorage().putSerializable("groups", (ArrayList) ((AdapterGroupLatRecycler) mRecycler.getAdapter()).mItems);

                // only put the user visibility to the group that the user clicked
                if (selectedGroup != null) {
                    // the visibility is chosen to the selected group
                    if (selectedGroup.isIamVisible()) setGroupMenuVisibilityTime(selectedGroup);
                }
            }

            @Override
            public void onConnectionFail(AbstractConnection connection) {
                Common.logDebug("ERROR", "Error");
            }
        }, items);

        request.setBody(body);
        request.request();
    }
}
