/*
 * Shows one group's detail screen in three tabs: members, points of interest (POIs), and per-user
 * settings. The intent extras carry the group object, name, image URL and the hash that every
 * server request is keyed by. onResume fetches members and POIs each time the screen returns. The
 * members response finds the current user's entry, fills the visibility and map boxes, and
 * attaches their listeners. The cached "groups" list in storage is held in mGroupsMenu, changed by
 * the sound, visibility and group-delete callbacks, and written back in onStop. Dialog buttons
 * reach this class through the getClickListener callbacks, which choose a listener by request
 * code.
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
 * Its onClick handles the name, remove and leave buttons by view id. As the callback source for
 * both dialog types, it hands each dialog the listener that runs when a button is pressed.
 */
public class GroupDetailActivity extends AbstractActivity implements View.OnClickListener,
  GroupNameDialog.OnClickListenerDialogFactory,
  AlertDialog.OnClickListenerDialogFactory {
  /**
   * Tags stored on the three tabs; the tab listener reads them back to decide which layout to
   * show.
   */
  private static final int USERS = 99;
  /**
   * Request code for the contacts permission, matched in onRequestPermissionsResult.
   */
  private static final int CONTACTS_PERMISSION = 99;
  private static final int POIS = 97;
  private static final int SETTINGS = 98;
  /**
   * Request codes given to AlertDialog; getClickListener(AlertDialog) turns each one into the
   * listener for that dialog's buttons.
   */
  private static final int RQ_DELETE = 1;
  private static final int RQ_LEAVE = 2;
  private static final int RQ_CONFIRM = 6;

  /**
   * Group passed in the intent. Its visibility mode and delta time decide whether the current user
   * may switch visibility.
   */
  private GroupMenu group;
  TextView mName;
  private CheckBox mVisibility;
  private CheckBox mMap;
  CheckBox mSound;
  private Button mDelete;
  private Button mLeave;
  private ImageView mEdit;
  Toolbar mToolbar;
  ImageView mImage;
  private LinearGrowingView mLinUsers;
  private LinearGrowingView mListPois;
  private TextView mTxtNoPois;
  /**
   * Holds the latest visibility or map request; each toggle of either box replaces it with a new
   * connection.
   */
  ConnectionVisibilityAndMap mConnV;
  /**
   * Built once in initViews. It is shown when a user without a stored user or a confirmed email
   * tries to change visibility. It is not cancelable, so one of its two buttons must close it.
   */
  private AlertDialog mDialogConfirmed;
  /**
   * Stored user entity, or null when storage has none. Both the email-confirmation check and the
   * resend request read it.
   */
  private User mUser;
  /**
   * Cached group list from storage key "groups", null when nothing is cached. Sound toggles,
   * accepted visibility changes and the group-delete callback change it; onStop saves it.
   */
  private ArrayList<GroupMenu> mGroupsMenu;
  /**
   * -1 means no timed visibility. It takes the group's delta time only in the
   * "systemTemporarilyVisible" mode for a system member. The visibility response reads it to
   * decide whether to set a visibility time.
   */
  private int tempVisibility;

  private TutoViewQueue tutoQueue;
  private FancyShowCaseView currentTuto;

  /**
   * Current user's membership entry, null until the members response contains a matching user. The
   * rename, add-member and leave actions depend on it.
   */
  private GroupAttender mMyAttender;
  /**
   * Taken from the group object rather than the "extraHash" extra; it is only passed on when
   * opening a member's detail.
   */
  private String groupHash;

  /**
   * Needs intent extras holding a serializable "group"; without extras, getExtras() returns null
   * and the first call on it throws.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_detail_group);
    group = (GroupMenu) getIntent().getExtras().getSerializable("group");
    groupHash = group.getHash();

    // Connections are only built here. onResume sends them, so both lists reload every time the
    // screen comes back to the front.
    initViews();
    // Both connections use the "extraHash" extra, or an empty string when it is missing.
    mConnPois =
      new ConnectionGroupPois(GroupDetailActivity.this, null, mConnPoiListener,
        getIntent().getExtras().getString("extraHash", ""));

    mConnUsers =
      new ConnectionUsersGroup(GroupDetailActivity.this, null, mConnUsersListener,
        getIntent().getExtras().getString("extraHash", ""));
  }

  /**
   * Sets up the toolbar, tabs, sound box, image, POI list and confirmation dialog. Server-driven
   * state such as visibility, map and admin controls waits for the members response.
   */
  private void initViews() {
    mToolbar = findViewById(R.id.appbar);
    mToolbar.setTitle(getString(R.string.title_settings));
    setSupportActionBar(mToolbar);
    // getSupportActionBar is non-null here because setSupportActionBar was just given the toolbar.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finish();
      }
    });
    // setElevation exists only from API 21, hence the version check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      mToolbar.setElevation(0);
    }
    // The action bar title is replaced by the group name from the extras, empty when absent.
    getSupportActionBar().setTitle(getIntent().getExtras().getString("extraGroupName", ""));
    TabLayout tab = findViewById(R.id.tabs);
    tab.addTab(tab.newTab().setText(getString(R.string.users)).setTag(USERS));
    tab.addTab(tab.newTab().setText(getString(R.string.pois)).setTag(POIS));
    tab.addTab(tab.newTab().setText(getString(R.string.title_settings)).setTag(SETTINGS));

    final LinearLayout userLayout = findViewById(R.id.users_layout);
    final LinearLayout settingLayout = findViewById(R.id.settings_layout);
    final LinearLayout poiLayouts = findViewById(R.id.pois_layout);
    final ScrollView scrollView = findViewById(R.id.poi_form);

    // Each branch scrolls the shared scroll view to the top, then shows one of the three layouts
    // and hides the other two.
    tab.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override public void onTabSelected(TabLayout.Tab tab) {

        if ((int) tab.getTag() == USERS) {
          scrollView.scrollTo(0, 0);
          userLayout.setVisibility(View.VISIBLE);
          settingLayout.setVisibility(View.GONE);
          poiLayouts.setVisibility(View.GONE);
        } else if ((int) tab.getTag() == POIS) {
          scrollView.scrollTo(0, 0);
          userLayout.setVisibility(View.GONE);
          settingLayout.setVisibility(View.GONE);
          poiLayouts.setVisibility(View.VISIBLE);
        } else if ((int) tab.getTag() == SETTINGS) {
          scrollView.scrollTo(0, 0);
          userLayout.setVisibility(View.GONE);
          settingLayout.setVisibility(View.VISIBLE);
          poiLayouts.setVisibility(View.GONE);
          // The settings tutorial runs only while the stored flag is false; the showcase is built
          // with that same key as its tag.
          if (!Common.getStorage().getBoolean("TUTO_3_SHOWN", false)) {
            List<View> view = new ArrayList<>();
            // getChildAt returns null when the toolbar has fewer than five children, so the first
            // focus target depends on how the toolbar is laid out at run time.
            view.add(mToolbar.getChildAt(4));
            view.add(findViewById(R.id.visibility_check));
            List<String> text = new ArrayList<>();
            text.add(getString(R.string.tuto_3_a));
            text.add(getString(R.string.tuto_3_b));
            // The titles, views, shapes and custom layouts are paired by index. Step one focuses
            // the toolbar child with a circle. Step two focuses the visibility_check view with a
            // rounded rectangle and the tutorial_visibility layout.
            List<FocusShape> shapes = new ArrayList<>();
            shapes.add(FocusShape.CIRCLE);
            shapes.add(FocusShape.ROUNDED_RECTANGLE);
            List<Integer> background = new ArrayList<>();
            background.add(0);
            background.add(R.layout.tutorial_visibility);
            new CustomFancyShowcase.Builder(GroupDetailActivity.this)
              .titles(text).focusOnMultiple(view).focusShapes(shapes)
              .customViews(background, new OnViewInflateListener() {
                @Override public void onViewInflated(View view) {
                }
              })
              .enterAnimation(null)
              .exitAnimation(null)
              .tag("TUTO_3_SHOWN").build().show();
          }
        }
      }

      @Override public void onTabUnselected(TabLayout.Tab tab) {
      }

      @Override public void onTabReselected(TabLayout.Tab tab) {
      }
    });

    // Asks for the users tab once the listener is in place.
    tab.getTabAt(0).select();

    mName = findViewById(R.id.group_name_bt);
    mEdit = findViewById(R.id.edit);
    mName.setText(getIntent().getExtras().getString("extraGroupName", ""));
    mVisibility = findViewById(R.id.check_visibility);
    mMap = findViewById(R.id.check_map);
    mSound = findViewById(R.id.sound_push);
    // Returns null when nothing is cached, and then the sound box keeps its layout default.
    mGroupsMenu = Common.getStorage().getArrayList("groups", null);
    // The box is set before its listener is attached at the next step, so this initial state is
    // not written back to storage. If no entry matches the hash, the box keeps its default; with
    // several matches, the last one wins.
    if (mGroupsMenu != null) {
      for (GroupMenu g : mGroupsMenu) {
        if (g.getHash().equals(getIntent().getExtras().getString("extraHash", ""))) {
          if (g.isSound()) {
            mSound.setChecked(true);
          } else {
            mSound.setChecked(false);
          }
        }
      }
    }
    mSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton w, boolean isChecked) {
        // Finds this group's entry in the cached list by hash and saves the whole list on each
        // toggle. With no cached list there is nothing to update.
        if (mGroupsMenu == null) return;
        for (GroupMenu g : mGroupsMenu) {
          if (g.getHash().equals(getIntent().getExtras().getString("extraHash", ""))) {
            if (isChecked) {
              g.setSound(true);
            } else {
              g.setSound(false);
            }
          }
        }
        Common.getStorage().putSerializable("groups", mGroupsMenu);
      }
    });

    mImage = findViewById(R.id.group_img);
    // With an image URL, Glide loads it and a tap opens the full image activity with that URL.
    // Without one, a camera placeholder is shown and there is no tap handler.
    if (getIntent().getExtras().getString("extraGroupImg", null) != null) {
      Glide.with(GroupDetailActivity.this)
        .load(getIntent().getExtras().getString("extraGroupImg", null))
        .into(mImage);
      mImage.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          Bundle bundle = new Bundle();
          bundle.putString("urlImage", getIntent().getExtras().getString("extraGroupImg", null));
          FlowController.startActivity(GroupDetailActivity.this, FlowController.Activities.image,
            false, bundle, false);
        }
      });
    } else {
      Glide.with(GroupDetailActivity.this)
        .load(android.R.drawable.ic_menu_camera)
        .into(mImage);
    }
    mLinUsers = findViewById(R.id.users);
    mTxtNoPois = findViewById(R.id.txt_no_pois);
    mListPois = findViewById(R.id.pois);
    // Tapping a POI stores its coordinates under "poiPosition", built as LatLng(xCoord, yCoord),
    // then closes this screen, so the screen underneath can read that key.
    mListPois.setOnItemStateChangedListener(new LinearGrowingView.OnItemStateChangeListener() {
      @Override public void onItemTap(LinearGrowingView linearGrowingView, View itemView,
        int position) {
        Poi p = (Poi) linearGrowingView.getAdapter().getItemAtPosition(position);
        Common.getStorage().putLatLng("poiPosition", new LatLng(p.xCoord(), p.yCoord()));
        finish();

        Log.d("Prueba", "ir al poi");
      }

      @Override public void onItemSelected(LinearGrowingView linearGrowingView, View itemView,
        int position, boolean checked) {
      }
    });
    mDelete = findViewById(R.id.remove_button);
    mLeave = findViewById(R.id.leave_button);

    // May be null; visibility toggles then open the confirmation dialog instead of sending a
    // request.
    mUser = Common.getStorage().getUser("storageUserEntity", null);

    // The positive button only dismisses it. The negative button, labelled with the confirm text,
    // resends the confirmation; both are routed through RQ_CONFIRM to mConfirmListener.
    mDialogConfirmed = AlertDialog.get(getString(R.string.not_confirmed), RQ_CONFIRM,
      AlertDialog.TYPE_DUAL_BUTTON).setPossitiveText(getString(R.string.possitive))
      .setNegativeText(getString(R.string.confirm));
    mDialogConfirmed.setCancelable(false);
  }

  /**
   * Member chosen for removal, kept so the delete callback can name them in its toast.
   */
  private GroupAttender mAttender;
  private AbstractConnection.ConnectionListener mConnUsersListener =
    new AbstractConnection.ConnectionListener() {
      // A null response or an empty member list hides the member list. Otherwise the current
      // user's entry is found by comparing each member's user hash with the stored
      // "storageUserHash", and that entry drives the settings tab.
      @Override public void onConnectionComplete(AbstractConnection connection) {
        mRespU = (ResponseUsersGroup) connection.getResponse();
        if (mRespU != null) {
          if (mRespU.getUsers() != null && mRespU.getUsers().size() > 0) {
            String hash = Common.getStorage().getString("storageUserHash", "");
            for (GroupAttender a : mRespU.getUsers()) {
              // Entries with no user object cannot match and are only shown in the list.
              if (a.getUser() != null && a.getUser().getHash().equals(hash)) {
                mMyAttender = a;
                if (a.isVisible()) {
                  mVisibility.setChecked(true);
                  mVisibility.setText(getString(R.string.visible_on));
                } else {
                  mVisibility.setChecked(false);
                  mVisibility.setText(getString(R.string.visible_off));
                }
                if (a.isShowMap()) {
                  mMap.setChecked(true);
                  mMap.setText(getString(R.string.map_on));
                } else {
                  mMap.setChecked(false);
                  mMap.setText(getString(R.string.map_off));
                }
                if (mMyAttender.isAdmin()) {
                  mEdit.setVisibility(View.VISIBLE);
                } else {
                  mEdit.setVisibility(View.GONE);
                }
                // The listeners are attached after the boxes take the server state.
                mVisibility.setOnCheckedChangeListener(
                  new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                      // Without a stored user or a confirmed email, no request is sent and the
                      // confirmation dialog opens instead.
                      if (mUser == null
                        || TextUtils.isEmpty(mUser.getEmailConfirmed())) {
                        mDialogConfirmed.show(getSupportFragmentManager(), "");
                      } else {
                        // The map flag is read from the map box so the request carries both flags
                        // together.
                        String mapVisibility = "false";
                        if (mMap.isChecked()) {
                          mapVisibility = "true";
                        }
                        BodyVisibilityGroup body;
                        boolean works = true;
                        tempVisibility = -1;
                        // A null or unlisted mode lets anyone switch. "systemTemporarilyVisible"
                        // and "system" allow only system members, and the first also records the
                        // delta time. Example: in "system" mode a non-system member flips the box,
                        // works turns false, the box goes back and a toast explains.
                        if (group.getVisibility() != null) {
                          switch (group.getVisibility()) {
                            default:
                              break;
                            case "systemTemporarilyVisible":
                              if (mMyAttender.isSystem()) {
                                tempVisibility = group.getVisibilityDeltaTime();
                              } else {
                                works = false;
                              }
                              break;
                            case "system":
                              if (!mMyAttender.isSystem()) {
                                works = false;
                              }
                              break;
                          }
                        }
                        if (works) {
                          if (isChecked) {
                            body = new BodyVisibilityGroup(mapVisibility, "true");
                            mVisibility.setText(getString(R.string.visible_on));
                          } else {
                            body = new BodyVisibilityGroup(mapVisibility, "false");
                            mVisibility.setText(getString(R.string.visible_off));
                          }
                          // The request path takes the group hash first, then the member's own
                          // hash.
                          ArrayList<Object> params = new ArrayList<>();
                          params.add(getIntent().getExtras().getString("extraHash", ""));
                          params.add(mMyAttender.getHash());
                          mConnV =
                            new ConnectionVisibilityAndMap(GroupDetailActivity.this, null,
                              mConnVisibilityListener, params);
                          mConnV.setBody(body);
                          mConnV.request();
                        } else {
                          // Setting the box back from inside this listener does not call the
                          // listener again, because CompoundButton does not notify while it is
                          // already notifying.
                          buttonView.setChecked(!isChecked);
                          Toast.makeText(getApplicationContext(), R.string.visibility_requirede,
                            Toast.LENGTH_LONG).show();
                        }
                      }
                    }
                  });
                // Map changes skip the email and system checks. The visibility flag comes from the
                // current visibility box; the body takes the map flag first and visibility second,
                // as above.
                mMap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                  @Override
                  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String visibility = "false";
                    if (mVisibility.isChecked()) {
                      visibility = "true";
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
                    mConnV =
                      new ConnectionVisibilityAndMap(GroupDetailActivity.this, null,
                        mConnVisibilityListener,
                        params);
                    mConnV.setBody(body);
                    mConnV.request();
                  }
                });

                // Admins see delete and non-admins see leave; both buttons open the same question
                // with different request codes.
                if (a.isAdmin()) {
                  mDelete.setVisibility(View.VISIBLE);
                  mLeave.setVisibility(View.GONE);
                } else {
                  mDelete.setVisibility(View.GONE);
                  mLeave.setVisibility(View.VISIBLE);
                }
              }
            }

            // The adapter gets the admin flag and the user hash along with the members.
            boolean haveAdmin = false;
            if (mMyAttender != null && mMyAttender.isAdmin()) {
              haveAdmin = true;
            }
            mLinUsers.setAdapter(
              new AdapterUsersGroup(GroupDetailActivity.this, mRespU.getUsers(), haveAdmin, hash,
                new AdapterUsersGroup.BtnClickListener() {
                  // Remembers the tapped member for the toast, then asks the server to remove them
                  // using the group hash and the member hash.
                  @Override public void onBtnClick(int position) {
                    mAttender = mRespU.getUsers().get(position);
                    ArrayList<Object> params = new ArrayList<>();
                    params.add(getIntent().getExtras().getString("extraHash", ""));
                    params.add(mAttender.getHash());
                    new ConnectionDeleteUsersGroup(GroupDetailActivity.this, null,
                      mConnDeleteUserListener, params).request();
                  }

                  // Opens the member's detail screen with their user object, the group hash from
                  // the group object, and their system flag.
                  @Override public void onUserClickListener(int position) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("extraUser", mRespU.getUsers().get(position).getUser());
                    bundle.putString("extraHash", groupHash);
                    bundle.putBoolean("fromGroup", true);
                    bundle.putBoolean("isSystem", mRespU.getUsers().get(position).isSystem());
                    FlowController.startActivity(GroupDetailActivity.this,
                      FlowController.Activities.user_detail, false, bundle, false);
                  }
                }));
            mLinUsers.setVisibility(View.VISIBLE);
          } else {
            mLinUsers.setVisibility(View.GONE);
          }
        } else {
          mLinUsers.setVisibility(View.GONE);
        }
      }

      // On failure only a toast appears; the list keeps what it showed before.
      @Override public void onConnectionFail(AbstractConnection connection) {
        Toast.makeText(GroupDetailActivity.this, getString(R.string.network_error_abstract),
          Toast.LENGTH_SHORT).show();
      }
    };

  private AbstractConnection.ConnectionListener mConnDeleteUserListener =
    new AbstractConnection.ConnectionListener() {
      // The toast names the member by their user's email, or by the entry's own email when it has
      // no user. The member list is then reloaded.
      @Override public void onConnectionComplete(AbstractConnection connection) {
        if (mAttender.getUser() != null) {
          Toast.makeText(GroupDetailActivity.this,
            getString(R.string.user_deleted, mAttender.getUser().getEmail()), Toast.LENGTH_SHORT)
            .show();
        } else {
          Toast.makeText(GroupDetailActivity.this,
            getString(R.string.user_deleted, mAttender.getEmail()), Toast.LENGTH_SHORT).show();
        }
        mConnUsers.request();
      }

      @Override public void onConnectionFail(AbstractConnection connection) {
      }
    };

  /**
   * Only the positive button deletes the group; success goes to mConnDeleteGListener.
   */
  private View.OnClickListener mDeleteClick = new View.OnClickListener() {
    @Override public void onClick(View v) {
      switch (v.getId()) {
        case R.id.possitive:
          new ConnectionDeleteGroup(GroupDetailActivity.this, null, mConnDeleteGListener,
            getIntent().getExtras().getString("extraHash", "")).request();
          break;
      }
    }
  };
  /**
   * Leaving removes this group's local "chat_" entry before the request. It then removes the
   * user's own membership with the same connection used for members, so success takes the same
   * path as a group deletion. It relies on mMyAttender having been set by the members response.
   */
  private View.OnClickListener mLeaveClick = new View.OnClickListener() {
    @Override public void onClick(View v) {
      switch (v.getId()) {
        case R.id.possitive:
          ArrayList<Object> params = new ArrayList<>();
          params.add(getIntent().getExtras().getString("extraHash", ""));
          params.add(mMyAttender.getHash());
          Common.getStorage()
            .remove("chat_" + getIntent().getExtras().getString("extraHash", ""));
          new ConnectionDeleteUsersGroup(GroupDetailActivity.this, null, mConnDeleteGListener,
            params).request();
          break;
      }
    }
  };

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.group_name_bt:
        // Only admins may rename the group; the attender is unknown until the members have loaded.
        if (mMyAttender != null && mMyAttender.isAdmin()) {
          GroupNameDialog.get(mName.getText().toString(), 1).show(getSupportFragmentManager(), "");
        }
        break;
      case R.id.remove_button:
        // Remove and leave show the same question; only the request code decides which action the
        // positive button takes.
        AlertDialog.get(getString(R.string.leave_group_sure), RQ_DELETE, AlertDialog.TYPE_DUAL_BUTTON).show(getSupportFragmentManager(), "");
        break;
      case R.id.leave_button:
        AlertDialog.get(getString(R.string.leave_group_sure), RQ_LEAVE, AlertDialog.TYPE_DUAL_BUTTON).show(getSupportFragmentManager(), "");
        break;
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_group_detail, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // Without a known membership, a network-error toast is shown because members have not loaded.
    // Admins get the contacts permission check and then the invite screen. Others get a toast.
    // Only the admin path returns true; the others fall through to super.
    if (id == R.id.action_add) {
      if (mMyAttender == null) {
        Toast.makeText(GroupDetailActivity.this, R.string.network_error_abstract, Toast.LENGTH_SHORT)
          .show();
      } else if (mMyAttender.isAdmin()) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
          Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
          ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.READ_CONTACTS }, CONTACTS_PERMISSION);
        } else {
          initInviteActivity();
        }
        return true;
      } else {
        Toast.makeText(GroupDetailActivity.this, R.string.only_admin, Toast.LENGTH_SHORT).show();
      }
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * The invite screen receives only the group hash.
   */
  private void initInviteActivity() {
    Bundle bundle = new Bundle();
    bundle.putString("extraHash", getIntent().getExtras().getString("extraHash", ""));
    FlowController.startActivity(GroupDetailActivity.this, FlowController.Activities.invite, false,
      bundle, false);
  }

  private ConnectionGroupPois mConnPois;
  private ConnectionUsersGroup mConnUsers;

  /**
   * If the POI response arrives before the members response, the POI adapter is built with the
   * admin flag false, since mMyAttender is still null.
   */
  @Override protected void onResume() {
    super.onResume();

    mConnUsers.request();
    mConnPois.request();
  }

  private AbstractConnection.ConnectionListener mConnPoiListener =
    new AbstractConnection.ConnectionListener() {
      // A null response or an empty list shows the "no POIs" text and hides the list.
      @Override public void onConnectionComplete(AbstractConnection connection) {
        mResp = (ResponsePoi) connection.getResponse();
        if (mResp != null) {
          if (mResp.getPois() != null && mResp.getPois().size() > 0) {
            mTxtNoPois.setVisibility(View.GONE);
            boolean haveAdmin = false;
            if (mMyAttender != null && mMyAttender.isAdmin()) {
              haveAdmin = true;
            }
            String hash = Common.getStorage().getString("storageUserHash", "");
            mListPois.setAdapter(new AdapterMyPOIs(GroupDetailActivity.this, mResp.getPois(),
              haveAdmin, hash, new AdapterMyPOIs.BtnClickListener() {
              // Remembers the POI for the toast, then sends the delete request keyed by its hash;
              // success reloads the POI list.
              @Override public void onBtnClick(int position) {
                mPoi = mResp.getPois().get(position);
                ConnectionMyPois conn =
                  new ConnectionMyPois(GroupDetailActivity.this, null, mConnDeleteListener,
                    mPoi.getHash());
                conn.request();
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

      @Override public void onConnectionFail(AbstractConnection connection) {
        Toast.makeText(GroupDetailActivity.this, getString(R.string.network_error_abstract),
          Toast.LENGTH_SHORT).show();
      }
    };
  private Poi mPoi;
  /**
   * Latest POI response; the row buttons index into it by position.
   */
  private ResponsePoi mResp;
  private AbstractConnection.ConnectionListener mConnDeleteListener =
    new AbstractConnection.ConnectionListener() {
      @Override public void onConnectionComplete(AbstractConnection connection) {
        Toast.makeText(GroupDetailActivity.this, getString(R.string.poi_deleted, mPoi.getName()),
          Toast.LENGTH_SHORT).show();
        mConnPois.request();
      }

      @Override public void onConnectionFail(AbstractConnection connection) {
      }
    };
  /**
   * Latest members response; the adapter callbacks index into it by position.
   */
  private ResponseUsersGroup mRespU;
  /**
   * After a rename, the name label shows the name the server returns; a failure leaves the old
   * name.
   */
  private AbstractConnection.ConnectionListener mConnUpdateListener =
    new AbstractConnection.ConnectionListener() {
      @Override public void onConnectionComplete(AbstractConnection connection) {
        ResponseCrearGrupo resp = (ResponseCrearGrupo) connection.getResponse();
        if (resp != null) {
          mName.setText(resp.getName());
        }
      }

      @Override public void onConnectionFail(AbstractConnection connection) {
      }
    };

  private AbstractConnection.ConnectionListener mConnVisibilityListener =
    new AbstractConnection.ConnectionListener() {
      @Override public void onConnectionComplete(AbstractConnection connection) {
        // Reload the cached group list and update only the entry for this group's hash. It is
        // written back so other screens read the new map and visibility flags, and kept as
        // mGroupsMenu so that onStop saves it too.
        ArrayList<GroupMenu> groups = Common.getStorage().getArrayList("groups", null);
        if (groups != null) {
          for (GroupMenu group : groups) {
            if (group.getHash()
              .equals(getIntent().getExtras().getString("extraHash", ""))) {
              group.setShowedMap(mMap.isChecked());
              group.setIamVisible(mVisibility.isChecked());
              if (group.isIamVisible() && tempVisibility != -1) {
                setGroupMenuVisibilityTime(group);
              }
            }
          }
          Common.getStorage().putSerializable("groups", groups);
          mGroupsMenu = groups;
        }
      }

      @Override public void onConnectionFail(AbstractConnection connection) {
        // The server did not apply the change: say so and reload the members, which puts the
        // boxes and their labels back as the server holds them.
        Toast.makeText(GroupDetailActivity.this, getString(R.string.network_error_abstract),
          Toast.LENGTH_SHORT).show();
        mConnUsers.request();
      }
    };
  /**
   * On success, the local chat entry is removed and mGroupsMenu is set to the cached list without
   * this group. The list is not written here, only in onStop. If nothing is cached, mGroupsMenu
   * stays as it was. The main screen is then opened.
   */
  private AbstractConnection.ConnectionListener mConnDeleteGListener =
    new AbstractConnection.ConnectionListener() {
      @Override public void onConnectionComplete(AbstractConnection connection) {
        Common.getStorage()
          .remove("chat_" + getIntent().getExtras().getString("extraHash", ""));
        ArrayList<GroupMenu> groups = Common.getStorage().getArrayList("groups", null);
        ArrayList<GroupMenu> groupsTemp = new ArrayList<>();
        if (groups != null) {
          for (GroupMenu group : groups) {
            if (!group.getHash()
              .equals(getIntent().getExtras().getString("extraHash", ""))) {
              groupsTemp.add(group);
            }
          }
          mGroupsMenu = groupsTemp;
        }
        FlowController.startActivity(GroupDetailActivity.this, FlowController.Activities.main, true,
          null, false);
      }

      @Override public void onConnectionFail(AbstractConnection connection) {
      }
    };

  @Override protected void onStop() {
    super.onStop();
    // Saves mGroupsMenu, which carries the sound changes, the visibility and map flags the server
    // accepted and any removal of this group, back to the shared "groups" entry.
    Common.getStorage().putSerializable("groups", mGroupsMenu);
  }

  /**
   * Negative resends the confirmation for the stored user's hash and then dismisses; positive only
   * dismisses. If mUser is null, the call throws inside the try and only the log line is written.
   */
  private View.OnClickListener mConfirmListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      switch (v.getId()) {
        case R.id.negative:
          try {
            new ConnectionReenviarConf(GroupDetailActivity.this, null,
              new AbstractConnection.ConnectionListener() {
              @Override public void onConnectionComplete(AbstractConnection connection) {
                Toast.makeText(GroupDetailActivity.this, getString(R.string.reenvio),
                  Toast.LENGTH_SHORT).show();
              }

              @Override public void onConnectionFail(AbstractConnection connection) {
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
      }
    }
  };

  /**
   * The rename request is sent, with the dialog's text as the new name, as soon as the dialog asks
   * for its listener. Null is returned as the listener.
   */
  @Override public View.OnClickListener getClickListener(GroupNameDialog dialog) {
    ConnectionCrearGrupo conn = new ConnectionCrearGrupo(GroupDetailActivity.this, null,
      mConnUpdateListener, getIntent().getExtras().getString("extraHash", ""));
    conn.setBody(new BodyCreateGroup(dialog.mEditName.getText().toString()));
    conn.request();
    return null;
  }

  /**
   * Any other request code gets no listener.
   */
  @Override public View.OnClickListener getClickListener(AlertDialog dialog) {
    switch (dialog.getRequestCode()) {
      case RQ_LEAVE:
        return mLeaveClick;
      case RQ_DELETE:
        return mDeleteClick;
      case RQ_CONFIRM:
        return mConfirmListener;
    }

    return null;
  }

  /**
   * If the grant covers the first permission, the invite screen opens.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
    int[] grantResults) {
    switch (requestCode) {
      case CONTACTS_PERMISSION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          initInviteActivity();
        } else if (permissions.length == 1) {
          // On the first denial, ask once more, this time for contacts and external storage
          // together. A denial of that second request asks no more.
          ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.READ_CONTACTS,
              Manifest.permission.READ_EXTERNAL_STORAGE }, CONTACTS_PERMISSION);
        }
      }
    }
  }
}
