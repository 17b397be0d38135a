/*
 * Shows a Google map with the signed-in user's own marker, markers for other users returned by
 * ConnectionMapa, and markers for points of interest returned by ConnectionPoi, and keeps them in
 * step with the device position and the server. Positions come from the fused provider through
 * GoogleApiClient and from a local broadcast, and both reach onLocationChanged, whose first fix
 * also requests the map data. onResume starts a self-rescheduling 10 s polling task, and onStop
 * cancels it. Map responses flow through prepareMap and addUsers, POI responses through addPois,
 * and both meet in checkMarkerMap, which keeps the hash-keyed maps and the drawn markers matched.
 * Dialogs are told apart by request code, and getClickListener hands each one its click listener.
 */
package com.welmeria.app.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welmeria.app.R;
import com.welmeria.app.activity.AddPoiActivity;
import com.welmeria.app.activity.MainActivity;
import com.welmeria.app.activity.QRCaptureActivity;
import com.welmeria.app.activity.SearchActivity;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionMapa;
import com.welmeria.app.connection.ConnectionPoi;
import com.welmeria.app.connection.ConnectionReenviarConf;
import com.welmeria.app.connection.ConnectionUsersToGroupQR;
import com.welmeria.app.controller.FlowController;
import com.welmeria.app.fragment.dialog.AlertDialog;
import com.welmeria.app.geo.GeoUtils;
import com.welmeria.app.model.BodyInvite;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.ObjetoPoi;
import com.welmeria.app.model.Poi;
import com.welmeria.app.model.ResponseMapa;
import com.welmeria.app.model.ResponsePoi;
import com.welmeria.app.model.ResponseQR;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;
import com.welmeria.app.util.CustomFancyShowcase;
import com.welmeria.app.util.IntentIntegrator;
import com.welmeria.app.util.IntentResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.toptas.fancyshowcase.FocusShape;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

/**
 * The implemented interfaces make this fragment the single receiver for map readiness, marker and
 * map clicks, fused location updates, API client connection events, reverse-geocoding results and
 * the click listeners of its own AlertDialogs. Most of them are registered with this as the target
 * in onCreateView, buildGoogleApiClient and onMapReady.
 */
@SuppressWarnings("deprecation")
public class MapFragmentOld extends Fragment implements OnMapReadyCallback, AlertDialog.OnClickListenerDialogFactory,
        LocationListener, GoogleApiClient.ConnectionCallbacks, GeoUtils.OnLocationReverseListener,
        GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener,GoogleMap.OnMapLongClickListener {

    /**
     * Shared prefix for the broadcast action and extra names below, so sender and receiver agree
     * on both keys.
     */
    private static final String PACKAGE_NAME = "com.google.android.gms.location.sample.locationupdatesforegroundservice";

    /**
     * Action that locationReceiver is registered for with LocalBroadcastManager in onResume and
     * unregistered from in onPause.
     */
    static final String ACTION_BROADCAST = PACKAGE_NAME + ".broadcast";

    /**
     * Key under which the broadcast carries a Location parcelable, which locationReceiver passes
     * straight to onLocationChanged.
     */
    static final String EXTRA_LOCATION = PACKAGE_NAME + ".location";

    /**
     * Map
     */

    ConnectionMapa mConn;
    /**
     * Shown by mRunnableLoc when no position has arrived by the time it runs. It is dismissed by
     * onResult, by prepareMap, or by either button of mLocationListener.
     */
    private AlertDialog mDialog;
    /**
     * Shown by checkLocationProviders when both the GPS and the network providers are off. Its
     * positive button leads to the system location settings.
     */
    private AlertDialog mLocationDialog;
    /**
     * Shown when the user has no confirmed email and tries to create a group or a point. Its
     * negative button asks the server to send the confirmation again.
     */
    private AlertDialog mDialogConfirmed;
    private AlertDialog tutorialDialog;
    /**
     * Built in onCreateView and dismissed, when showing, once a position or a server response
     * arrives, and in onStop.
     */
    private ProgressDialog mLoadingDialog;
    /**
     * Null until onMapReady. The camera and marker code dereferences it without checks, so those
     * paths depend on the map being ready first.
     */
    private GoogleMap mMapa;
    private View mRootView;
    /**
     * True while the info window being built belongs to a marker whose name equals the signed-in
     * user's name.
     */
    private boolean myPoi;

    /**
     * Google APIs
     */
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Forwards locations from the local broadcast to onLocationChanged, so those fixes take the
     * same path as fused updates.
     */
    private BroadcastReceiver locationReceiver;
    protected Location mCurrentLocation;
    /**
     * Latest device position, null until the first fix. mRunnableLoc, the my-position button and
     * addUserPoi all depend on it.
     */
    private LatLng myLocation;


    /**
     * Location Updates
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000 * 60;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS
            = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    /**
     * First built with the 60 s intervals in createLocationRequest. initViews later replaces it
     * with a 1 s request, so any startLocationUpdates call after the map is ready uses the 1 s
     * values.
     */
    protected LocationRequest mLocationRequest;
    ImageButton mRoutes, mSatelliteButton, mMyLoc;
    private FloatingActionButton mFabButton;

    /**
     * Dialog return codes
     */
    private final static int RQ_LOCATION_RESULT = 3;
    private final static int RQ_ALERT_LOCATION = 4;
    private final static int RQ_TIMEOUT = 5;
    private final static int RQ_CONFIRM = 6;
    private static final int RQ_QRSCANNER = 7;
    private static final int RQ_SEARCH = 8;
    private static final int RQ_ALERT_OK = 10;

    private static final int RQ_TUTORIAL = 303;


    /*
    * Endregion
    * */
    private Bitmap mBitmap;
    /**
     * Signed-in user read from storage key "storageUserEntity" in updateUserImage. It is null
     * before the first onResume.
     */
    private User mUser;
    /**
     * When false, location updates no longer move the camera to the user. A touch clears it, and
     * the my-position button sets it again.
     */
    private boolean centerInUser = true;
    private Context context;
    /**
     * Makes the first fix that creates the own marker center the camera and request the map data.
     * It is cleared right after.
     */
    private boolean mFirst = true;
    /**
     * Position to focus instead of the user, taken from the "poiPosition" argument or from a
     * tapped info window. onResume and the first fix center on it.
     */
    private LatLng mPoiPos;


    /**
     * Data object for every user and point marker, keyed by the same hash that is stored as the
     * marker's tag. The info window and click handlers look objects up here through
     * marker.getTag().
     */
    private HashMap<String, ObjetoPoi> siteMarkerMap = new HashMap<>();
    /**
     * Drawn point markers by hash. usersMarkers below holds the user markers the same way, and
     * both share their keys with siteMarkerMap.
     */
    private HashMap<String, Marker> markerMap = new HashMap<>();
    /**
     * Last tapped marker. onResume uses it to apply a deletion or an update made on the detail
     * screen.
     */
    private Marker selectedMarker;
    /**
     * Last tapped marker or long-pressed position. onConnected centers on it in preference to the
     * last known location.
     */
    private LatLng currentPosition;
    /**
     * Zoom used by the my-position button. Automatic recentering uses 15 instead.
     */
    float mZoom = 18;
    private HashMap<String, Marker> usersMarkers = new HashMap<>();
    MarkerOptions mMarkerOptions;
    private boolean mSatellite = false;

    int currentTutoCount;
    CustomFancyShowcase tuto1,tuto2,tuto3,tuto4;

    /**
     * Created in checkLocationProviders. mConnListener requests it on the first map response and
     * again on every fifth one after that.
     */
    ConnectionPoi mConnPoi;
    /**
     * Latest map response. prepareMap reads it to rebuild the user markers.
     */
    ResponseMapa mResp;
    ResponsePoi mRespPois;
    /**
     * Object of the currently selected or displayed marker, or null when nothing is selected. The
     * directions button uses its coordinates.
     */
    ObjetoPoi mMarkerActual;

    /***
     * Info window
     */
    TextView txtName;
    TextView txtTime;
    /***
     * Endregion Marker
     */
    private SupportMapFragment supportMapFragment;
    SupportMapFragment mMapFragment;
    /**
     * The signed-in user's own marker. It is replaced rather than moved when the picture changes
     * or the map data is rebuilt.
     */
    Marker mMyMarker;
    LatLngBounds mLatLngBounds;
    /**
     * Most recently added marker from checkMarkerMap.
     */
    Marker mMarker;
    /**
     * Counts polling ticks while not plugged in. When it reaches 6 a request is forced anyway, so with 10
     * s ticks a device on battery still tries about once a minute.
     */
    int unpluggedTicks = 1;
    /**
     * Posts draggingRunnable 20 s after a finger is lifted, so drag suppression ends some time
     * after the last touch.
     */
    private Handler myDraggingHandler = new Handler();
    /**
     * Registered in onResume for the "welmeria-location-update" action. It reads the coordinates
     * with 0 as the default and logs the "interval" extra.
     */
    private BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Double lat = intent.getDoubleExtra("latitude", 0);
            Double lng = intent.getDoubleExtra("longitude", 0);
            Log.d("LOCATION SERVICE UPDATE", "NEW LOCATION FROM BROADCAST " + intent.getStringExtra("interval"));

        }
    };

    /**
     * Period of the polling task in ms (10 s). It is also the minimum gap since "lastTime" before
     * the task sends a request.
     */
    private static int INTERVAL = 10 * 1000;

    /**
     * -1 means no map response yet. Trace: the first response resets it to 1, requests POIs and
     * increments it to 2; responses two to five bring it to 6; the sixth response sees 6 and
     * requests POIs again. POIs are therefore fetched on map responses 1, 6, 11 and so on.
     */
    int mapResponseCount = -1;

    /**
     * mHandlerLoc runs the one-shot location timeout check. mHandlerConn carries the polling loop
     * that onStop cancels.
     */
    private Handler mHandlerLoc = new Handler(),mHandlerConn = new Handler();
    /**
     * Timeout check scheduled by checkLocationProviders. With no position yet it shows the timeout
     * dialog; with a position it only dismisses the progress dialog.
     */
    private Runnable mRunnableLoc = new Runnable() {
        @Override
        public void run() {

            if (myLocation==null){
                try {
                    // isAdded guards against running after the fragment was detached, when
                    // getActivity would be null. The isAdded check on mDialog avoids adding the
                    // same dialog twice.
                    if (MapFragmentOld.this.isAdded() && !mDialog.isAdded() ) {
                        mDialog.show(getActivity().getSupportFragmentManager(),null);
                    }
                } catch (Exception ignored) {
                }
            } else {
                if (mLoadingDialog!=null && mLoadingDialog.isShowing()){
                    try {
                        mLoadingDialog.dismiss();
                    } catch (Exception e){
                        Common.logError("Location dialog","Error dismissing dialog after 12 s");
                    }
                }
            }
        }
    };
    /**
     * Listener of the tutorial prompt. "No" sets all three tutorial flags, so initViews, which
     * checks "TUTO_2_SHOWN", no longer asks.
     */
    private View.OnClickListener mTutorialListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.possitive:
                    showTutorial();
                    break;
                case R.id.negative:
                    Common.getStorage().putBoolean("TUTO_1_SHOWN",true);
                    Common.getStorage().putBoolean("TUTO_2_SHOWN",true);
                    Common.getStorage().putBoolean("TUTO_3_SHOWN",true);
                    tutorialDialog.dismiss();
                    break;
            }
        }
    };
    private boolean draggingMap;
    /**
     * Returned for RQ_ALERT_OK, and closes the whole host activity.
     */
    private View.OnClickListener mAlertOkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().finish();
        }
    };
    /**
     * Shared by the providers-off dialog and the timeout dialog. The positive button opens the
     * system location settings with RQ_LOCATION_RESULT, so onActivityResult re-runs
     * checkLocationProviders when the user comes back.
     */
    private View.OnClickListener mLocationListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.possitive:
                    try {
                        mLoadingDialog.dismiss();
                        mDialog.dismiss();
                    } catch (Exception ignored) {
                        Common.logError("Error Dialog", "Problems with dismissing");
                    }
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, RQ_LOCATION_RESULT);
                    break;
                case R.id.negative:
                    try {
                        mLoadingDialog.dismiss();
                        // Dismisses only a dialog that is visible or set to show, since dismissing
                        // one that was never added may throw.
                        if (mDialog!=null && (mDialog.isVisible() || mDialog.getShowsDialog()))
                            mDialog.dismiss();
                    } catch (Exception ignored) {
                        Common.logError("Error Dialog", "Problems with dismissing");
                    }
                    break;
            }
        }
    };
    /**
     * The positive button just closes the dialog. The negative button asks the server to resend
     * the confirmation mail for the user's hash and shows a toast on success. If mUser is null,
     * the call throws into the catch and the dialog stays open.
     */
    private View.OnClickListener mConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.possitive:
                    try {
                        mDialogConfirmed.dismiss();
                    } catch (Exception ignored) {
                        Common.logError("Error Dialog", "Problems with dismissing");
                    }
                    break;
                case R.id.negative:
                    try {
                        new ConnectionReenviarConf(getActivity(),null, new AbstractConnection.ConnectionListener() {
                            @Override
                            public void onConnectionComplete(AbstractConnection conn) {
                                Toast.makeText(getActivity(), getString(R.string.reenvio), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onConnectionFail(AbstractConnection conn) {

                            }
                        },mUser.getHash()).request();
                        mDialogConfirmed.dismiss();
                    } catch (Exception ignored) {
                        Common.logError("Error Dialog", "Problems with dismissing");
                    }
                    break;
            }
        }
    };
    /**
     * Handles every map response. It stores the response, may also request POIs according to
     * mapResponseCount, then rebuilds the markers in prepareMap. Any exception, including a wrong
     * response type, is swallowed, and failures do nothing.
     */
    private AbstractConnection.ConnectionListener mConnListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection conn) {
            try {
                mResp = (ResponseMapa) conn.getResponse();

                if (mapResponseCount == -1 || mapResponseCount == 6) {
                    mapResponseCount = 1;
                    mConnPoi.request();
                }

                mapResponseCount++;
                prepareMap();
            } catch (Exception ignored) {

            }
        }

        @Override
        public void onConnectionFail(AbstractConnection conn) {

        }
    };
    /**
     * A null POI response leaves the current point markers unchanged. Only a non-null one reaches
     * addPois.
     */
    private AbstractConnection.ConnectionListener mConnPoiListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection conn) {
            mRespPois = (ResponsePoi) conn.getResponse();
            if (mRespPois != null) {
                addPois(mRespPois);
            }
        }

        @Override
        public void onConnectionFail(AbstractConnection conn) {

        }
    };
    /**
     * Sends clicks of the map buttons and the FAB to onClickB, which dispatches on the view id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClickB(v);
        }
    };

    /**
     * Polling step. "lastTime" defaults to 0, so the first tick always finds more than 10 s
     * elapsed. With power connected every qualifying tick sends a request, roughly every 10 s.
     * Requests only go out while Common.isAppRunning reports true.
     */
    Runnable mHandlerTask = new Runnable() {
        @Override
        public void run() {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(Common.getStorage().getLong("lastTime",0));
            Calendar c1 = Calendar.getInstance();
            long timeDiff = c1.getTimeInMillis()-c.getTimeInMillis();
            // Not plugged in, "lastTime" is not updated, so every tick passes this check and only the
            // unpluggedTicks counter spaces out the attempts.
            if (timeDiff>10000 && Common.isAppRunning(getActivity())){
                try {
                    if (Common.isPowerConnected(getActivity())) {
                        Common.getStorage().putLong("lastTime",c1.getTimeInMillis());
                        mConn.request();
                    } else {
                        if (unpluggedTicks == 6) {
                            Common.getStorage().putLong("lastTime",c1.getTimeInMillis());
                            mConn.request();
                            unpluggedTicks = 1;
                        } else {
                            unpluggedTicks++;
                        }
                    }
                } catch (Exception e){
                    Common.logError("Error",""+e);
                }
            }
            // Reposts itself whether or not a request was sent. onResume calls run directly to
            // start the chain, and onStop removes the pending post to end it.
            mHandlerConn.postDelayed(mHandlerTask, INTERVAL);
        }
    };
    /**
     * Ends the drag suppression after the delay. centerInUser stays false, so automatic
     * recentering on the own marker still waits for the my-position button.
     */
    Runnable draggingRunnable = new Runnable() {
        @Override
        public void run() {
            draggingMap = false;
        }
    };
    /**
     * Steps through the four showcase overlays. Each click increments the counter; counts 2 to 4
     * remove the current overlay and show the next one 500 ms later on the FAB or on toolbar
     * children 3 and 4, and count 5 removes the last overlay and stores the done flag. Any other
     * count does nothing.
     */
    private View.OnClickListener tutoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            currentTutoCount++;
            switch (currentTutoCount) {
                case 2:
                    tuto1.removeView();
                    mFabButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tuto2.show();
                            tuto2.getContainerView().setOnClickListener(tutoClickListener);
                        }
                    },500);
                    break;
                case 3:
                    tuto2.removeView();
                    ((MainActivity)getActivity()).mToolbar.getChildAt(3).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tuto3.show();
                            tuto3.getContainerView().setOnClickListener(tutoClickListener);
                        }
                    },500);
                    break;
                case 4:
                    tuto3.removeView();
                    ((MainActivity)getActivity()).mToolbar.getChildAt(4).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tuto4.show();
                            tuto4.getContainerView().setOnClickListener(tutoClickListener);
                        }
                    },500);
                    break;
                case 5:
                    tuto4.removeView();
                    Common.getStorage().putBoolean("TUTO_2_SHOWN",true);
                     break;
            }
        }
    };

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public MapFragmentOld() {
    }

    @Override
    public void onAttach(Context mContext) {
        super.onAttach(mContext);
        context = mContext;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_map, container, false);

        Bundle bundle = getArguments();
        // Opening on a given point turns off user centering and marks the map as dragged, so the
        // first fixes do not pull the camera away from that point.
        if (bundle != null && bundle.getParcelable("poiPosition")!=null){
            mPoiPos = bundle.getParcelable("poiPosition");
            Common.getStorage().remove("poiPosition");
            draggingMap = true;
            centerInUser = false;
        }

        mLoadingDialog = new ProgressDialog(getActivity());
        mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mLoadingDialog.setMessage(getActivity().getString(R.string.getting_pos));
        mLoadingDialog.setCancelable(false);

        // Each dialog targets this fragment with its own request code, which AlertDialog passes
        // back through getClickListener to pick the listener.
        mLocationDialog = AlertDialog.get(getString(R.string.a_gps_off), RQ_ALERT_LOCATION, 1)
                .setPossitiveText(getString(R.string.s_title));
        mLocationDialog.setCancelable(false);
        mLocationDialog.setTargetFragment(MapFragmentOld.this, RQ_ALERT_LOCATION);

        mDialog = AlertDialog.get(getString(R.string.a_location_ko), RQ_TIMEOUT, 1)
                .setPossitiveText(getString(R.string.s_title));
        mDialog.setCancelable(false);
        mDialog.setTargetFragment(MapFragmentOld.this, RQ_TIMEOUT);

        mDialogConfirmed = AlertDialog.get(getString(R.string.not_confirmed), RQ_CONFIRM, 1)
                .setPossitiveText(getString(R.string.possitive)).setNegativeText(getString(R.string.confirm));
        mDialogConfirmed.setCancelable(false);
        mDialogConfirmed.setTargetFragment(MapFragmentOld.this, RQ_CONFIRM);
        // Must run after the dialogs above exist, because it may show mLocationDialog. It also
        // creates mConn and mConnPoi.
        checkLocationProviders();

        // The map fragment is looked up in the child manager because it is declared inside this
        // fragment's layout. getMapAsync leads to onMapReady, which binds the buttons.
        supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        supportMapFragment.getMapAsync(this);
        setHasOptionsMenu(true);

        buildGoogleApiClient();

        // Wrapping the layout makes every touch pass through TouchableWrapper.dispatchTouchEvent
        // before the map sees it, which is how dragging is detected.
        TouchableWrapper touchableWrapper = new TouchableWrapper(getActivity());
        touchableWrapper.addView(mRootView);

        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Location location = intent.getParcelableExtra(EXTRA_LOCATION);
                onLocationChanged(location);
            }
        };

        return touchableWrapper;
    }

    /*
    * Region LifeCycle
    */

    public void updateUserImage(){
        mUser = (User) Common.getStorage().getSerializable("storageUserEntity", null);
        if (mUser != null && mUser.getImg()!=null) {
            ImageLoader.getInstance().loadImage(mUser.getImg().getOriginal(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) { }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    mBitmap = loadedImage;
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }

        // Only an existing own marker is replaced. The first one is created by onLocationChanged
        // or prepareMap.
        if (mMyMarker!=null) {
            mMyMarker.remove();
            addUserPoi();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(context).registerReceiver(locationReceiver,
                new IntentFilter(ACTION_BROADCAST));
        updateUserImage();
        context.registerReceiver(mLocationReceiver,new IntentFilter("welmeria-location-update"));

        if (mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        } else if (Common.getStorage().getString("hashChat", null) == null && Common.getStorage().getString("nameChat",null) == null) {
            mGoogleApiClient.connect();
        }

        // A pending point position takes precedence over the user's position when the camera is
        // recentered.
        if (myLocation != null) {
            if (mPoiPos!=null){
                mMapa.moveCamera(CameraUpdateFactory.newLatLng(mPoiPos));
                mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(mPoiPos, 15));
            } else {
                mMapa.moveCamera(CameraUpdateFactory.newLatLng(myLocation));
                mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15));
            }
        }

        if (Common.getStorage().getBoolean("deletePoi", false) && selectedMarker!=null) {
            selectedMarker.remove();
            Common.getStorage().putBoolean("deletePoi",false);
        }

        // An edited point comes back through storage. Its group decides the new icon. The stored
        // value is cleared first so the update is applied only once.
        if (Common.getStorage().getSerializable("UPDATE_POI", null) != null && selectedMarker != null) {
            Poi poi = (Poi) Common.getStorage().getSerializable("UPDATE_POI", null);
            Common.getStorage().putSerializable("UPDATE_POI", null);

            int icono = Common.getPoiColor(Common.findGroup(poi));
            selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(icono));
            selectedMarker.hideInfoWindow();

            // HashMap.put returns the value it replaced, so mMarkerActual gets the old object
            // while the map now holds the edited point.
            mMarkerActual = siteMarkerMap.put(selectedMarker.getTag().toString(), poi);
        }

        mHandlerTask.run();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }
        // Pair with the two registrations in onResume. Skipping them would register the same
        // receivers again on every resume.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(locationReceiver);
        context.unregisterReceiver(mLocationReceiver);
    }

    @Override
    public void onStop() {

        if (mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
            mGoogleApiClient.disconnect();
        }

        if (mLoadingDialog!=null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        mHandlerConn.removeCallbacks(mHandlerTask);
        super.onStop();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMapa = googleMap;

        initViews(mRootView);
        mMapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMapa.getUiSettings().setZoomControlsEnabled(false);
        mMapa.getUiSettings().setCompassEnabled(true);
        mMapa.getUiSettings().setMyLocationButtonEnabled(false);
        mMapa.getUiSettings().setMapToolbarEnabled(false);

        mMapa.setOnMapClickListener(this);
        mMapa.setOnMapLongClickListener(this);
        mMapa.setOnMarkerClickListener(this);


        // Returning null from getInfoWindow keeps the default frame and asks getInfoContents for
        // the inner view.
        mMapa.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                View v = getActivity().getLayoutInflater().inflate(R.layout.info_window_layout, null);

                txtName = v.findViewById(R.id.txt_name);
                txtTime = v.findViewById(R.id.txt_time);

                // Marker tags hold the object's hash. If no object matches, a map refresh is
                // requested and the window shows empty fields.
                mMarkerActual = siteMarkerMap.get(marker.getTag().toString());

                if (mMarkerActual == null) {
                    mConn.request();
                } else {
                    // Objects of type 0 are compared by name with the signed-in user. A match
                    // shows the current time instead of the stored one, because the own position
                    // is live.
                    if (mMarkerActual.type() == 0) {
                        myPoi = mMarkerActual.name().equals(mUser.getUserName());
                        if (!myPoi) {
                            txtName.setText(mMarkerActual.name());
                            if (mMarkerActual instanceof User) {
                                txtTime.setText(Common.formatServerTime(mMarkerActual.extra1(), false));
                            } else {
                                // Texts longer than 25 characters are cut to their first 23 plus
                                // "...". For example, 30 characters show as 26, while texts of 24
                                // or 25 characters show whole.
                                if (mMarkerActual.extra1()!=null && mMarkerActual.extra1().length()>25 )
                                    txtTime.setText(mMarkerActual.extra1().substring(0,23)+"...");
                                else txtTime.setText(mMarkerActual.extra1());
                            }
                        } else {
                            txtName.setText(mMarkerActual.name());
                            if (mMarkerActual instanceof User) {
                                Calendar c = Calendar.getInstance();
                                // Builds the current time in the server's format. The Calendar
                                // month is 0-based, hence the +1, and no field is zero-padded.
                                String date = Common.formatServerTime(c.get(Calendar.YEAR)+"-"+(c.get(Calendar.MONTH)+1)+"-"+
                                        c.get(Calendar.DAY_OF_MONTH)+"T "+c.get(Calendar.HOUR_OF_DAY)+":"+c.get(Calendar.MINUTE)+
                                        ":"+c.get(Calendar.SECOND),false);
                                txtTime.setText(date);
                            } else {
                                if (mMarkerActual.extra1()!=null && mMarkerActual.extra1().length()>25 )
                                    txtTime.setText(mMarkerActual.extra1().substring(0,23)+"...");
                                else txtTime.setText(mMarkerActual.extra1());
                            }
                        }
                    } else {
                        txtName.setText(mMarkerActual.name());
                        if (mMarkerActual instanceof User) {
                            txtTime.setText(Common.formatServerTime(mMarkerActual.extra1(), false));
                        } else {
                            if (mMarkerActual.extra1()!=null && mMarkerActual.extra1().length()>25 )
                                txtTime.setText(mMarkerActual.extra1().substring(0,23)+"...");
                            else txtTime.setText(mMarkerActual.extra1());
                        }
                    }
                }
                // Returning the view containing InfoWindow contents
                return v;
            }

        });
        mMapa.setOnInfoWindowClickListener(this);
    }

    /**
     * Registers this fragment for connection callbacks and failures on the location API. The
     * location request is built right after, because createLocationRequest checks the client.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        createLocationRequest();
    }

    /**
     * Sets up a high accuracy location request with the update intervals above.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Just after the client is built it is not connected yet, so updates normally start later
        // from onResume or onConnected.
        if (mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_map, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.search){
            Bundle b = new Bundle();
            b.putParcelable("extraLatLng",myLocation);
            Intent intent = new Intent(getActivity(), SearchActivity.class);
            intent.putExtras(b);
            startActivityForResult(intent,RQ_SEARCH);
            return true;
        } else if (itemId == R.id.qr) {
            startActivityForResult(new Intent(getContext(), QRCaptureActivity.class), RQ_QRSCANNER);
        }
        if (itemId == R.id.refresh) {
            refreshData();
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Requests location updates from the FusedLocationApi.
     */
    protected void startLocationUpdates() {

        if (getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{ACCESS_FINE_LOCATION},
                    123);
        } else {
            // The final argument to {@code requestLocationUpdates()} is a LocationListener
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        /*
         * Handle result of runtime permission request
         */
        switch (requestCode) {
            case 123: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startLocationUpdates();

                }

                return;
            }
        }
    }


    /**
     * Binds the map buttons, asks once per fragment instance whether to show the tutorial, and
     * replaces the location request with one that has a 1 s interval.
     */
    private void initViews(View v) {

        mMyLoc = v.findViewById(R.id.my_pos_bt);
        mMyLoc.setOnClickListener(mOnClickListener);
        mSatelliteButton = v.findViewById(R.id.satellite);
        mSatelliteButton.setOnClickListener(mOnClickListener);
        mRoutes = v.findViewById(R.id.directions);
        mRoutes.setOnClickListener(mOnClickListener);
        mFabButton = mRootView.findViewById(R.id.btnFab);

        try {
            mFabButton.setBackgroundTintList(getResources().getColorStateList(R.color.primaryColor));
            mFabButton.setOnClickListener(mOnClickListener);
        } catch (Exception e) {
            Common.logError("Error Map", "mMapFragment.getMap() is null");
        }

        // The tutorialDialog null check keeps the prompt from being created twice if the map
        // becomes ready again for the same fragment.
        if (!Common.getStorage().getBoolean("TUTO_2_SHOWN",false) && tutorialDialog==null) {
            tutorialDialog = AlertDialog.get("¿Quieres ver el tutorial",RQ_TUTORIAL,1)
                    .setPossitiveText("Sí").setNegativeText("No");
            tutorialDialog.setCancelable(false);
            tutorialDialog.setTargetFragment(MapFragmentOld.this,RQ_TUTORIAL);
            tutorialDialog.show(getActivity().getSupportFragmentManager(),null);
        }

        setUpMapIfNeeded();

        // Both intervals become 1000 ms, overriding the 60 s and 30 s values from
        // createLocationRequest for later startLocationUpdates calls.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setFastestInterval(1000);


    }

    /**
     * Builds a multi-step showcase from two index-aligned lists: the first title has no view, the
     * second goes with the FAB, and the last two go with toolbar children 3 and 4. Its tag is the
     * same "TUTO_2_SHOWN" key that initViews checks.
     */
    private void showTutorial() {
        List<View> focusOn = new ArrayList<>();
        focusOn.add(null);
        focusOn.add(mFabButton);
        focusOn.add(((MainActivity)getActivity()).mToolbar.getChildAt(3));
        focusOn.add(((MainActivity)getActivity()).mToolbar.getChildAt(4));

        List<String> titles = new ArrayList<>();
        titles.add(getString(R.string.tuto_1_a));
        titles.add(getString(R.string.tuto_1_b));
        titles.add(getString(R.string.tuto_1_c));
        titles.add(getString(R.string.tuto_1_d));

        new CustomFancyShowcase.Builder(getActivity())
                .titles(titles)
                .focusOnMultiple(focusOn)
                .focusShape(FocusShape.CIRCLE)
                .enterAnimation(null)
                .exitAnimation(null)
                .tag("TUTO_2_SHOWN")
                .build()
                .show();

    }

    /**
     * Runs from onCreateView and again after the user returns from the location settings. Each
     * call replaces mConn and mConnPoi with new connections before deciding between the dialog and
     * the 12,000 ms (60,000 / 5) timeout check.
     */
    private void checkLocationProviders() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // The connections are created either way, so the map still loads when a provider is
        // turned on later without going through the settings result. The dialog appears only when
        // both the GPS and the network providers are off. Otherwise the 12 s timeout check is
        // scheduled.
        mConn = new ConnectionMapa(getActivity(), null, mConnListener);
        mConnPoi = new ConnectionPoi(getActivity(), null, mConnPoiListener);
        if (!(gpsEnabled || networkEnabled)) {

            try {
                if (!mLocationDialog.isAdded()){
                    mLocationDialog.show(getActivity().getSupportFragmentManager(), "");
                }

            } catch (Exception e) {
                // If the dialog cannot be shown, the timeout check runs after 30,000 ms instead.
                mHandlerLoc.postDelayed(mRunnableLoc,UPDATE_INTERVAL_IN_MILLISECONDS/2);
            }

        } else {
            mHandlerLoc.postDelayed(mRunnableLoc,UPDATE_INTERVAL_IN_MILLISECONDS/5);
        }

    }

    /**
     * Permissions
     */
    private void setUpMapIfNeeded() {

        if (mMapa == null && (PermissionChecker.checkSelfPermission(getActivity(), ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
            // Unlike onCreateView, this looks the map fragment up in the activity's fragment
            // manager.
            supportMapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map);
            supportMapFragment.getMapAsync(this);

            if (mMapa != null) {
                mMapa.setMyLocationEnabled(true);
            }
        }
    }

    /*
     * Region Listeners
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        mPoiPos = marker.getPosition();
        if (siteMarkerMap.get(marker.getTag().toString()) instanceof Poi) {
            Poi poi = (Poi) siteMarkerMap.get(marker.getTag().toString());
            if (poi != null) {
                Bundle b = new Bundle();
                b.putSerializable("poi", poi);
                FlowController.startActivity(getActivity(), FlowController.Activities.detail_poi, false, b, false);
            }
        } else if (siteMarkerMap.get(marker.getTag().toString()) instanceof User) {
            User u = (User) siteMarkerMap.get(marker.getTag().toString());
            if (u != null) {
                if (u.getHash().equals(Common.getStorage().getString("storageUserHash", ""))) {
                    FlowController.startActivity(getActivity(), FlowController.Activities.profile, false, null, false);
                } else {
                    Bundle b = new Bundle();
                    b.putSerializable("extraUser", u);
                    b.putBoolean("fromMap", true);
                    FlowController.startActivity(getActivity(), FlowController.Activities.user_detail, false, b, false);
                }
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case RQ_LOCATION_RESULT:
                checkLocationProviders();
                break;
            case IntentIntegrator.REQUEST_CODE:
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                handleResult(result);
                break;
            case RQ_QRSCANNER:
            case RQ_SEARCH:
                if (resultCode == Activity.RESULT_OK) {
                    data.getStringExtra("QR_DATA");
                    ((MainActivity) getActivity()).refreshMenu();
                }
                break;
            case RQ_ALERT_OK:
                break;
            case 2606:
                mConnPoi.request();
                break;
            default:
                break;
        }
    }

    /**
     * The last path segment of the scanned content is taken as a group hash; for example, content
     * whose path ends in /abc gives "abc". A null result only shows a toast.
     */
    private void handleResult(IntentResult result) {
        if (result != null) {

            Uri url = Uri.parse(result.getContents());

            String hash = url.getLastPathSegment();
            addUserToGroup(hash);

        } else {
            Toast.makeText(getContext(), "No se ha leído nada", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A group already in the stored list is opened as the current chat. Otherwise the server is
     * asked to add the user, and the returned group is opened. The loop does not break, so if a
     * hash occurs twice the last name wins.
     */
    private void addUserToGroup(final String hash) {
        boolean groupEncon = false;
        String name = "";

        ArrayList<GroupMenu> groups = (ArrayList<GroupMenu>) Common.getStorage().getSerializable("groups", null);
        if (groups != null) {
            for (GroupMenu u : groups) {
                if (u.getHash().equals(hash)) {
                    groupEncon = true;
                    name = u.getName();
                }
            }
        }

        if (groupEncon) {
            Common.getStorage().putString("hashChat", hash);
            Common.getStorage().putString("nameChat", name);
            ((MainActivity) getActivity()).selectFragment(0, null);
        } else {
            ConnectionUsersToGroupQR conn = new ConnectionUsersToGroupQR(getContext(), null, new AbstractConnection.ConnectionListener() {
                @Override
                public void onConnectionComplete(AbstractConnection conn) {
                    ResponseQR resp = (ResponseQR) conn.getResponse();
                    if (resp != null && resp.getGroup()!=null) {
                        Common.getStorage().putString("hashChat", resp.getGroup().getHash());
                        Common.getStorage().putString("nameChat", resp.getGroup().getName());
                        ((MainActivity) getActivity()).selectFragment(0, null);
                        ((MainActivity) getActivity()).refreshMenu();
                    }
                }

                @Override
                public void onConnectionFail(AbstractConnection conn) {
                }
            }, hash);

            // The join request is sent only when a stored user exists, because the invite body
            // needs the user's email.
            User user = (User) Common.getStorage().getSerializable("storageUserEntity", null);
            if (user != null) {
                BodyInvite body = new BodyInvite();
                body.setInvite("true");
                body.setMail(user.getEmail());
                conn.setBodyInvite(body);
                conn.request();
            }
        }

    }

    /**
     * Dispatches the map buttons by view id: directions, my position, the FAB that creates a
     * group, and the satellite toggle.
     */
    public void onClickB(View v) {
        switch (v.getId()) {
            case R.id.directions:
                try {
                    // Opens directions to the selected object. With nothing selected,
                    // mMarkerActual is null, the call throws, and the catch opens directions to
                    // the user's own position instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + mMarkerActual.xCoord()
                            + ","
                            + mMarkerActual.yCoord())));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + myLocation.latitude + "," + myLocation.longitude)));
                }
                break;
            case R.id.my_pos_bt:
                // Recenters at zoom 18 and ends drag suppression at once, so later fixes keep the
                // camera on the user again.
                if (myLocation != null) {
                    mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.latitude, myLocation.longitude), mZoom));
                draggingMap = false;
                centerInUser = true;
                } else {
                    AlertDialog.get(getString(R.string.a_location_ko), 0,0)
                            .show(getActivity().getSupportFragmentManager(), null);
                }
                break;
            case R.id.btnFab:

                // Creating a group requires a confirmed email. Otherwise the confirmation dialog
                // is shown, unless it is already visible.
                if (mUser != null && !TextUtils.isEmpty(mUser.getEmailConfirmed())) {
                    FlowController.startActivity(getActivity(), FlowController.Activities.create_group, false, null, false);
                } else {
                    try {
                        if (!mDialogConfirmed.isVisible())
                            mDialogConfirmed.show(getActivity().getSupportFragmentManager(), "");
                    } catch (Exception e) {
                        Common.logDebug("WelmeRia","Dialog already added");
                    }
                }
                break;
            case R.id.satellite:
                // mSatellite keeps the button icon in step with the current map type.
                if (!mSatellite) {
                    mMapa.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    mSatelliteButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.ic_satelite));
                    mSatellite=true;
                } else {
                    mMapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mSatelliteButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.ic_relieve));
                    mSatellite=false;
                }
                break;
        }
    }

    @Override
    public View.OnClickListener getClickListener(AlertDialog mAlert) {
        switch (mAlert.getRequestCode()) {
            case RQ_ALERT_LOCATION:
            case RQ_TIMEOUT:
                return mLocationListener;
            case RQ_ALERT_OK:
                return mAlertOkListener;
            case RQ_CONFIRM:
                return mConfirmListener;
            case RQ_TUTORIAL:
                return mTutorialListener;
            default:
                return null;
        }
    }

    @Override
    public void onError(Exception e, Object extra) {

    }

    @Override
    public void onLocationChanged(Location location) {
        myLocation = new LatLng(location.getLatitude(), location.getLongitude());

        if (mMyMarker!=null && mMyMarker.isVisible()) {
                mMyMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                if (!draggingMap && centerInUser) {
                    mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15));
                }
        } else {
            addUserPoi();
            // Auto-centering on creation is skipped when a marker is selected, a point is pending
            // or the user is dragging.
            if (mMarkerActual==null && mPoiPos==null && !draggingMap){
                mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15));
            }

            if (mFirst) {
                if (mPoiPos!=null){
                    mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(mPoiPos, 15));
                } else {
                    mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15));
                }
                mFirst = false;

                try {
                    mConn = new ConnectionMapa(getActivity(), null, mConnListener);
                    // Stamping "lastTime" makes the polling task wait at least 10 s before its
                    // next request.
                    Common.getStorage().putLong("lastTime",Calendar.getInstance().getTimeInMillis());
                    mConn.request();
                } catch (Exception e) {
                    Log.e("Error anonymous", "Error conexion");
                }
            }

            if (mLoadingDialog!=null && mLoadingDialog.isShowing()){
                mLoadingDialog.dismiss();
            }

        }
    }

    @Override
    public void onResult(List<Address> list, Object extra) {
        if (list != null && list.size() > 0) {
            if  (mDialog!=null && mDialog.isVisible()){
                mDialog.dismiss();
            }
        }
    }

    /*
     * Region Markers
     */

    public void prepareMap() {

        // Markers are rebuilt only when the response carries a user list. clearSelection() clears the
        // current selection first.
        if (mResp!=null && mResp.getUsuarios()!=null) {
            // The own marker is redrawn whenever a position is known, and the old one is removed
            // first if it is visible, so the own marker is not drawn twice.
            clearSelection();
            mMarkerActual = null;
            addUsers(mResp);
        }

        if (siteMarkerMap==null)
            siteMarkerMap = new HashMap<>();

        if (myLocation!=null) {

            if (mMyMarker!=null && mMyMarker.isVisible()) mMyMarker.remove();
            addUserPoi();

        }

        if (mLoadingDialog!=null && mLoadingDialog.isShowing()){
            mLoadingDialog.dismiss();
        }

        if  (mDialog!=null && mDialog.isVisible()){
            mDialog.dismiss();
        }

    }

    /**
     * Brings the user markers in line with the response. Markers whose user is missing or changed
     * are removed, then every user with a position is added or moved through checkMarkerMap. Users
     * with a picture are added later from the image callback, so their markers may appear after
     * this method returns.
     */
    private void addUsers(ResponseMapa resp) {
        try {
            mLoadingDialog.dismiss();
        } catch (Exception e) {
            Common.logError("Error Dialog", "Problems with dismissing " + e);
        }

        if (resp.getUsuarios()!=null && !resp.getUsuarios().isEmpty()) {

        // A user counts as changed when its new object is not equal to the one stored in
        // siteMarkerMap. Removing that marker makes checkMarkerMap add a fresh one with a new
        // icon.
        Iterator it = usersMarkers.entrySet().iterator();
        List<String> templist = new ArrayList<>();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();

            boolean existe = false;
            boolean cambiado = false;
            for (User u : resp.getUsuarios()) {
                if (pair.getKey().equals(u.getHash())) {
                    existe = true;
                }
                if (existe) {
                    if (!siteMarkerMap.get(pair.getKey().toString()).equals(u))
                        cambiado = true;
                    // Only the matching user is compared, not the ones listed after it.
                    break;
                }
            }
            if (!existe || cambiado) {
                templist.add((String) pair.getKey());
            }

        }

        // Removal happens after the iteration because removing entries from usersMarkers inside
        // its own iterator loop would throw ConcurrentModificationException.
        for (String key : templist) {
            usersMarkers.get(key).remove();
            usersMarkers.remove(key);
            siteMarkerMap.remove(key);
        }

        for (final User user : resp.getUsuarios()) {

        // Users without a last position get no marker.
        if (user.getLastPosition() == null) {
                continue;
            }

            boolean isMarkerAdded = false;

            if (user.getIsAnonymous()!=null && user.getIsAnonymous().equals("true")) {

                View marker = prepareUserAnonymousPoi(user);

                // Coordinate 0 is used as latitude and coordinate 1 as longitude, which is the
                // same order used for points in addPois.
                mMarkerOptions = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(), marker)))
                        .alpha(1f)
                        .position(new LatLng(Double.parseDouble(user.getLastPosition().getCoordinates().get(0)), Double.parseDouble(user.getLastPosition().getCoordinates().get(1))));

                checkMarkerMap(mMarkerOptions, user);
                isMarkerAdded = true;

            }

            if (!isMarkerAdded) {

                if (user.getImg() == null) {
                    addUser(user,BitmapFactory.decodeResource(getActivity().getResources(), R.mipmap.ic_user));
                } else {
                    // Pictures are requested at 50x50. A failed load falls back to the default
                    // user icon, so the user still gets a marker.
                    ImageLoader.getInstance().loadImage(user.getImg().getOriginal(),new ImageSize(50,50), new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.mipmap.ic_user);
                            addUser(user, bitmap);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            addUser(user, loadedImage);

                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });

                }
            }
        }
        } else {
            // An empty or missing user list removes every user marker and its data entry.
            if (!usersMarkers.isEmpty()) {
                Iterator it = usersMarkers.entrySet().iterator();
                List<String> templist = new ArrayList<>();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();

                    templist.add((String) pair.getKey());
                }

                for (String key : templist) {
                    usersMarkers.get(key).remove();
                    usersMarkers.remove(key);
                    siteMarkerMap.remove(key);
                }
            }
        }
    }

    /**
     * Renders the user view to a bitmap and hands it to checkMarkerMap. A coordinate parse error
     * or a failed render is logged and that user is skipped.
     */
    private void addUser(User user,Bitmap loadedImage) {
       try {
           View marker = prepareUserPoi(user,loadedImage);
           mMarkerOptions = new MarkerOptions()
                   .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(),marker)))
                   .alpha(1f)
                   .position(new LatLng(Double.parseDouble(user.getLastPosition().getCoordinates().get(0)), Double.parseDouble(user.getLastPosition().getCoordinates().get(1))));
           checkMarkerMap(mMarkerOptions, user);
       } catch (Exception e) {
           Common.logError("Error",""+e);
       }

    }

    /**
     * Adds a new own marker at myLocation with the user's picture and tags it with the user's
     * hash. Each call adds a marker, so updateUserImage and prepareMap remove the previous one
     * first.
     */
    public void addUserPoi() {

        try {
           View marker = prepareUserPoi(mUser,mBitmap);
           mMyMarker = mMapa.addMarker(new MarkerOptions()
                   .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(),marker)))
                   .alpha(1f)
                   .position(myLocation));
            if (siteMarkerMap == null) {
                siteMarkerMap = new HashMap<>();
            }
            mMyMarker.setTag(mUser.getHash());
        } catch (Exception e) {
            Common.logError("Error", "" + e);
        }
    }

    /**
     * Inflates the marker layout with the given picture. Other users who belong to groups get the
     * color of their first group, faded to alpha 90 of 255 when Common.oldPosition reports the
     * position as old and 250 otherwise. The own user and users without groups get the default
     * pin.
     */
    private View prepareUserPoi(User user, Bitmap bitmap) {
        View marker = null;
        try {
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.mipmap.ic_user);
            }

            Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas mCanvas = new Canvas(mutableBitmap);

            marker = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_marker, null);

            LinearLayout mCustomMarker = marker.findViewById(R.id.lin_marker);
            ImageView mImgMarker = marker.findViewById(R.id.img_marker);


            if (getActivity() != null) {
                if (user.getGroups() != null && !user.getHash().equals(mUser.getHash())) {

                    Drawable gradientDrawable = Common.getColor(getActivity(), user.getGroups().get(0));

                    if (Common.oldPosition(user)) {
                        gradientDrawable.setAlpha(90);
                        mImgMarker.setAlpha(0.9f);
                    } else {
                        gradientDrawable.setAlpha(250);
                        mImgMarker.setAlpha(1f);
                    }
                    mCustomMarker.setBackground(gradientDrawable);

                } else {
                    mCustomMarker.setBackground(ContextCompat.getDrawable(getActivity(), R.mipmap.poi_user_0));
                }
            }

            mImgMarker.setImageBitmap(bitmap);

            Paint paint = new Paint();
            paint.setTextSize(12);
            paint.setColor(Color.BLACK);
            mCanvas.drawBitmap(mutableBitmap, 0, 0, paint);
        } catch (Exception e) {
            Common.logError("Error",""+e);
            // A failure only skips the rest of this view: the layout's default pin and picture
            // stay, or the caller gets null when the view was not inflated yet.
        }
        return marker;
    }

    /**
     * Same idea for anonymous users: the picture is replaced by the first group's color drawable,
     * and old positions are faded to alpha 90. The own user and users without groups keep the
     * layout's default image.
     */
    private View prepareUserAnonymousPoi(User user) {

        View marker = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_anon_marker, null);

        ImageView mImgMarker = marker.findViewById(R.id.img_marker);

        if (getActivity() != null && user.getGroups()!=null && !user.getHash().equals(mUser.getHash())) {
            Drawable gradientDrawable = Common.getColorAnon(getActivity(),user.getGroups().get(0));

            if (Common.oldPosition(user)) {
                gradientDrawable.setAlpha(90);
                mImgMarker.setAlpha(90);
            }

            mImgMarker.setImageDrawable(gradientDrawable);

        }
        return marker;
    }

    /**
     * Brings the point markers in line with the response. Points no longer listed are removed, and
     * every listed point is then added or moved through checkMarkerMap. Unlike users, points are
     * matched by hash only, so a changed point keeps its marker and icon.
     */
    private void addPois(ResponsePoi resp) {
        try {
            mLoadingDialog.dismiss();
        } catch (Exception e) {
            Common.logError("Error Dialog","Problems with dismissing "+e);
        }

        if (resp.getPois()!=null && !resp.getPois().isEmpty()) {

            Iterator it = markerMap.entrySet().iterator();
            List<String> templist = new ArrayList<>();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                boolean existe = false;
                for (Poi p : resp.getPois()) {
                    if (pair.getKey().equals(p.getHash())) {
                        existe = true;
                    }

                }
                if (!existe) {
                    templist.add((String) pair.getKey());
                }
            }

            for (String key : templist) {
                markerMap.get(key).remove();
                markerMap.remove(key);
                siteMarkerMap.remove(key);
            }

            for (Poi poiAux : resp.getPois()) {
                // The icon is a drawable resource chosen from the point's group.
                int icono = Common.getPoiColor(Common.findGroup(poiAux));

                mMarkerOptions = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(icono))
                        .alpha(1f)
                        .position(new LatLng(Double.parseDouble(poiAux.getLoc().get(0)), Double.parseDouble(poiAux.getLoc().get(1))));
                checkMarkerMap(mMarkerOptions, poiAux);
            }

        } else {
            // An empty or missing point list removes every point marker and its data entry.
            if (!markerMap.isEmpty()) {
                Iterator it = markerMap.entrySet().iterator();
                List<String> templist = new ArrayList<>();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();

                    templist.add((String) pair.getKey());
                }
                for (String key : templist) {
                    markerMap.get(key).remove();
                    markerMap.remove(key);
                    siteMarkerMap.remove(key);
                }
            }
        }


    }

    /**
     * A new hash adds a marker tagged with that hash and records it in siteMarkerMap and in the
     * map for its kind. A known hash moves the marker, closes and reopens any open info window so
     * its contents are rebuilt, and replaces the stored object. Anything that is not a User is
     * treated as a Poi.
     */
    private void checkMarkerMap(MarkerOptions marker, final ObjetoPoi itemToCheck) {
        String hash = "";
        boolean usr = false;
        if (itemToCheck instanceof User) {
            usr = true;
            hash = ((User) itemToCheck).getHash();
        } else {
            hash = ((Poi) itemToCheck).getHash();
        }

        if (!siteMarkerMap.containsKey(hash)) {

            mMarker = mMapa.addMarker(marker);
            mMarker.setTag(hash);
            siteMarkerMap.put(hash, itemToCheck);
            if (usr) {
                usersMarkers.put(hash, mMarker);
            } else {
                markerMap.put(hash, mMarker);
            }
        } else {
            if (usr) {
                usersMarkers.get(hash).setPosition(marker.getPosition());
                if (usersMarkers.get(hash).isInfoWindowShown()){
                    usersMarkers.get(hash).hideInfoWindow();
                    usersMarkers.get(hash).showInfoWindow();
                    usersMarkers.get(hash).showInfoWindow();
                }
            } else {
                markerMap.get(hash).setPosition(marker.getPosition());
                if (markerMap.get(hash).isInfoWindowShown()){
                    markerMap.get(hash).hideInfoWindow();
                    markerMap.get(hash).showInfoWindow();
                }
            }
            siteMarkerMap.put(hash, itemToCheck);
        }

    }

    /**
     * Variant for a marker that already exists. A new hash is recorded under the marker's tag and
     * stored in markerMap whatever its kind; a known hash moves the marker already held in
     * markerMap.
     */
    private void checkMarkerMap(Marker marker, ObjetoPoi itemToCheck) {
        String hash = "";
        if (itemToCheck instanceof User) {
            hash = ((User) itemToCheck).getHash();
        } else {
            hash = ((Poi) itemToCheck).getHash();
        }

        if (!siteMarkerMap.containsKey(hash)) {
            siteMarkerMap.put(marker.getTag().toString(), itemToCheck);
            markerMap.put(hash, marker);
        } else {
            markerMap.get(hash).setPosition(marker.getPosition());
        }

    }

    /*
     * Region Creation
     */

    @Override
    public void onMapLongClick(LatLng latLng) {
            if (mUser != null && !TextUtils.isEmpty(mUser.getEmailConfirmed())) {
                Bundle extras = new Bundle();
                extras.putParcelable("extraLatLng", latLng);
                currentPosition = latLng;
                Intent intent = new Intent(getContext(), AddPoiActivity.class);
                intent.putExtras(extras);
                startActivityForResult(intent,2606);
            } else {
                mDialogConfirmed.show(getActivity().getSupportFragmentManager(), "");
            }
    }

    /*
    * Build the geolocation instance
    * */


    @Override
    public void onConnected(Bundle connectionHint) {
        if (getContext()!=null && (ContextCompat.checkSelfPermission(getContext(), ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mCurrentLocation != null) {
                myLocation = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
            }

            try {
                if (currentPosition != null) {
                    mMapa.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 15));
                } else {
                    mMapa.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()), 15));
                }
            } catch (Exception e) {
                Common.logError("error","error "+e);
            }
        }
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i("welmeria", "Connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i("welmeria", "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        try {
            clearSelection();
        } catch (Exception e) {
            Log.e("WelmeRia", "map not ready " + e);
        }
    }

    /**
     * Hides the directions button and drops the selected object, leaving the my-position button
     * visible.
     */
    private void clearSelection() {
        if (mRoutes!=null) mRoutes.setVisibility(View.GONE);
        mMyLoc.setVisibility(View.VISIBLE);
        mMarkerActual = null;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        selectedMarker = marker;
        currentPosition = marker.getPosition();

        final Projection projection = mMapa.getProjection();
        Point markerScreenPosition = projection.toScreenLocation(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude));
        Point pointHalfScreenAbove = new Point(markerScreenPosition.x, markerScreenPosition.y - 100);
        LatLng aboveMarkerLatLng = projection.fromScreenLocation(pointHalfScreenAbove);

        mMarkerActual = siteMarkerMap.get(marker.getTag().toString());
        if (mMarkerActual instanceof User) {
            // A user marker opens its info window only when extra3 is the string "false". Other
            // objects open it whenever they are known.
            if (mMarkerActual.extra3()!=null && mMarkerActual.extra3().equals("false")) {
                marker.showInfoWindow();
            }
        } else {
            if (mMarkerActual != null) {
            marker.showInfoWindow();
        }
        }
        CameraUpdate center = CameraUpdateFactory.newLatLng(aboveMarkerLatLng);
        mMapa.moveCamera(center);
        mRoutes.setVisibility(View.VISIBLE);

        return true;
    }

    /**
     * Renders a view that is not attached to any window into a bitmap for a marker icon. The raw
     * screen sizes passed as measure specs carry no mode bits, so they act as UNSPECIFIED and the
     * WRAP_CONTENT view measures to its natural size. The bitmap takes that measured size.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    /**
     * Frame placed around the whole fragment layout so it sees touches before the map. It always
     * passes events on, so map gestures still work.
     */
    private class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                // A touch-down stops automatic recentering and cancels any pending end of
                // dragging, so a new touch within the 20 s window starts the wait again.
                case MotionEvent.ACTION_DOWN:
                    draggingMap = true;
                    centerInUser = false;
                    myDraggingHandler.removeCallbacks(draggingRunnable);
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;

                case MotionEvent.ACTION_UP:
                    // Lifting the finger schedules the end of dragging after 20,000 ms.
                    myDraggingHandler.postDelayed(draggingRunnable,20000);
                    break;
            }
            return super.dispatchTouchEvent(event);
        }
    }


    /**
     * Needs mConn and mConnPoi, which checkLocationProviders creates. onLocationChanged also
     * creates mConn.
     */
    public void refreshData() {
        mConn.request();
        mConnPoi.request();
        ((MainActivity) getActivity()).refreshMenu();
    }

}
