/*
 * Shows the main map screen. The nested SupportMapFragment loads asynchronously. Once the map
 * exists and fine location is granted, mapIsReady starts fused location updates and a
 * self-rescheduling runnable that requests the user list about every ten seconds. Each map
 * response goes to prepareMap, which redraws users through addUsers, and some responses also
 * request POIs, which addPois draws. Markers are kept in maps keyed by user or POI hash:
 * siteMarkerMap holds the data that info windows read, and usersMarkers and markerMap hold the
 * drawn markers, so later responses move or remove them instead of adding copies. The draggingMap
 * and centerInUser flags, set by touches and buttons, decide whether location updates move the
 * camera, and alert dialogs route their buttons back through getClickListener by request code.
 */
package com.welmeria.app.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;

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
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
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

/**
 * A class fragment, controller class for site and map.
 */
public class MapFragment extends Fragment implements
        OnMapReadyCallback, AlertDialog.OnClickListenerDialogFactory,
        LocationListener, GeoUtils.OnLocationReverseListener,
        GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapLongClickListener {

    //REQUEST CODES
    private static final int RQ_ALERT_LOCATION = 4;
    /**
     * Request codes tell the alert dialogs apart in getClickListener and the launched activities
     * apart in onActivityResult. RQ_ALERT_LOCATION and RQ_TIMEOUT both map to mLocationListener,
     * so the GPS-off and no-fix dialogs share the same buttons.
     */
    private static final int RQ_TIMEOUT = 5;
    private static final int RQ_CONFIRM = 6;
    private static final int RQ_QRSCANNER = 7;
    private static final int RQ_SEARCH = 8;
    private static final int RQ_LOCATION_RESULT = 3;
    private static final int RQ_TUTORIAL = 303;
    private static final int RQ_ALERT_OK = 10;

    //Location Interval
    private static int INTERVAL = 10000;

    // To get data
    ConnectionMapa mConn;
    /**
     * Both connections are built in checkLocationProviders during onCreateView, before any map
     * callback can use them. mConn is rebuilt again on the first location fix in
     * onLocationChanged.
     */
    ConnectionPoi mConnPoi;
    // Data
    ResponseMapa mResp;
    /**
     * Last POI response, kept after addPois has drawn it.
     */
    ResponsePoi mRespPois;

    /**
     * Set in onAttach and used for the location services, which is why mapIsReady and onStop
     * depend on the fragment being attached.
     */
    private Context context;
    //  Map
    private SupportMapFragment supportMapFragment;

    /**
     * When true, location updates recentre the camera on the user. A poiPosition argument or any
     * touch on the map clears it, and the my-position button sets it again.
     */
    private boolean centerInUser = true;
    /*
    * Our POIs on map
    */
    private boolean mFirst = true;
    /**
     * Hash → user or POI data, read by the info window adapter, onMarkerClick and
     * onInfoWindowClick through each marker's tag. An entry here also decides whether
     * checkMarkerMap creates a new marker or moves an existing one.
     */
    private HashMap<String, ObjetoPoi> siteMarkerMap = new HashMap<String, ObjetoPoi>();
    /**
     * Hash → marker for POIs only. User markers live in usersMarkers, so the two reconciliation
     * passes only ever remove their own kind.
     */
    private HashMap<String, Marker> markerMap = new HashMap<String, Marker>();
    /**
     * Last marker tapped. onResume applies the deletePoi and UPDATE_POI storage flags to this
     * marker, so those flags are only consumed when some marker was tapped before.
     */
    private Marker selectedMarker;
    /**
     * Zoom used by the my-position button. Automatic centring in mapIsReady and onLocationChanged
     * uses 15 instead.
     */
    float mZoom = 18;
    private GoogleMap mMapa;
    private View mRootView;
    // Location var for current location GPS
    private LatLng myLocation;
    // Dialog if GPS coordinated wrong
    private AlertDialog mDialog, mLocationDialog, mDialogConfirmed;
    private AlertDialog tutorialDialog;
    private ProgressDialog mLoadingDialog;
    // Marker options
    MarkerOptions mMarkerOptions;
    /**
     * Data of the currently selected marker. The directions button reads its coordinates, and
     * prepareMap and clearSelection reset it to null.
     */
    ObjetoPoi mMarkerActual;
    // Map buttons
    ImageButton mMyLoc;
    ImageButton mSatelliteButton;
    ImageButton mRoutes;
    /**
     * Current map type for the satellite toggle in onClickB. false means the normal map.
     */
    private boolean mSatellite = false;
    private FloatingActionButton mFabButton;
    // User data
    private User mUser;
    private Bitmap mBitmap;
    Marker mMarker;
    /**
     * Marker for the current user. onLocationChanged moves it when it exists and is visible, and
     * otherwise creates a new one through addUserPoi.
     */
    Marker mMyMarker;
    protected Location mCurrentLocation;
    int unpluggedTicks = 1;
    /**
     * Point to focus on instead of the user. It is filled from the poiPosition argument or from
     * the last info window clicked, and mapIsReady and the first location fix centre on it when
     * set.
     */
    private LatLng mPoiPos;
    TextView txtName, txtTime;
    /**
     * Set in the info window adapter to whether the marker's name equals the current user's name.
     */
    private boolean myPoi;

    static final String ACTION_BROADCAST = "com.google.android.gms.location.sample.locationupdatesforegroundservice.broadcast";

    static final String EXTRA_LOCATION = "com.google.android.gms.location.sample.locationupdatesforegroundservice.location";

    private static final String PACKAGE_NAME = "com.google.android.gms.location.sample.locationupdatesforegroundservice";

    /**
     * True while the user is interacting with the map. TouchableWrapper sets it on touch down and
     * clears it 20 s after touch up, and the my-position button clears it at once. While it is
     * true, location updates do not recentre.
     */
    private boolean draggingMap;

    private static MapFragment instance;

    /**
     * Lazily creates and then returns one shared instance held in the static field. Instances made
     * through the constructor are not stored there.
     */
    public static MapFragment getInstance() {
        if (instance == null) {
            instance = new MapFragment();
        }
        return instance;

    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public MapFragment() {
        // Empty constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the location services calls and for the cast to MainActivity in onResume.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching, because the view is returned inside TouchableWrapper below
        // rather than added to the container directly.
        mRootView = inflater.inflate(R.layout.fragment_map, container, false);

        Bundle bundle = getArguments();

        // A poiPosition argument opens the map on that point. Setting draggingMap and clearing
        // centerInUser stops the first location updates from pulling the camera back to the user.
        if(bundle != null) {
            if(bundle.getParcelable("poiPosition") != null) {
                mPoiPos = bundle.getParcelable("poiPosition");
                // The same key is also removed from app storage, so a stored value does not carry
                // over to a later map opening.
                Common.getStorage().remove("poiPosition");
                draggingMap = true;
                centerInUser = false;
            }
        }

        // Loading dialog with no title that the user cannot cancel. The location paths, the
        // connection responses and onStop all dismiss it.
        mLoadingDialog = new ProgressDialog(getActivity());
        mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mLoadingDialog.setMessage(getActivity().getString(R.string.getting_pos));
        mLoadingDialog.setCancelable(false);
        // Shown by checkLocationProviders when both the GPS and network providers are off. Its
        // positive button opens the system location settings through mLocationListener.
        mLocationDialog = AlertDialog.get(getString(R.string.a_gps_off), RQ_ALERT_LOCATION,
                1).setPossitiveText(getString(R.string.s_title));

        mLocationDialog.setCancelable(false);

        mLocationDialog.setTargetFragment(this, RQ_ALERT_LOCATION);

        // No-fix dialog. mRunnableLoc shows it when no location has arrived after the delay, and a
        // geocoding result or a map response dismisses it.
        mDialog = AlertDialog.get(getString(R.string.a_location_ko),
                RQ_TIMEOUT, 1).setPossitiveText(getString(R.string.s_title));
        mDialog.setCancelable(false);
        mDialog.setTargetFragment(this, RQ_TIMEOUT);

        // Email-not-confirmed dialog. The positive button only dismisses it, and the negative
        // button, labelled confirm, resends the confirmation mail (see mConfirmListener).
        mDialogConfirmed = AlertDialog.get(getString(R.string.not_confirmed),
                RQ_CONFIRM, 1).setPossitiveText(getString(R.string.possitive)).setNegativeText(getString(R.string.confirm));
        mDialogConfirmed.setCancelable(false);
        mDialogConfirmed.setTargetFragment(this, RQ_CONFIRM);

        // Must run before the map callback, because it creates mConn and mConnPoi, which
        // mapIsReady's refresh loop and the map listener use.
        checkLocationProviders();

        // The map fragment sits in this fragment's own layout, so it is looked up in the child
        // fragment manager. onMapReady arrives later on the main thread.
        this.supportMapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        this.supportMapFragment.getMapAsync(this);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be invoked
        // for this fragment.
        setHasOptionsMenu(true);

        // The wrapper sees every touch before the map does, which is how draggingMap and
        // centerInUser follow user gestures.
        TouchableWrapper frameLayout = new TouchableWrapper(getActivity());
        frameLayout.addView(mRootView);

        return frameLayout;
    }

    /**
     * Reloads the stored user and starts an asynchronous load of their picture into mBitmap. The
     * own marker is rebuilt right away with whatever mBitmap holds at that moment, so a freshly
     * loaded picture shows up on the next rebuild of the marker.
     */
    public void updateUserImage() {
        mUser = (User) Common.getStorage().getSerializable("storageUserEntity", null);
        if (mUser != null) {
            if (mUser.getImg() != null) {

                // Only a completed load stores the bitmap. Failure and cancel leave the previous
                // mBitmap, and prepareUserPoi falls back to the default user icon when it is null.
                ImageLoader.getInstance().loadImage(mUser.getImg().getOriginal(),
                        new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                mBitmap = loadedImage;

                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });


            }

        }

        // The old own marker is removed before addUserPoi adds a new one, since addUserPoi always
        // adds and never updates.
        if(mMyMarker != null){
            mMyMarker.remove();
            addUserPoi();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) context ).refreshMenu();

        // Runs on every resume so changes made on other screens (picture, name) reach the own
        // marker.
        updateUserImage();

        // The deletePoi storage flag removes the tapped marker from the map and is then cleared.
        // The POI entries in markerMap and siteMarkerMap stay until the next POI response drops
        // them.
        if(Common.getStorage().getBoolean("deletePoi", false) && selectedMarker != null) {
            selectedMarker.remove();
            Common.getStorage().putBoolean("deletePoi", false);
        }

        // An edited POI placed in storage under UPDATE_POI is applied to the tapped marker: the
        // icon is recoloured from its group, the info window is closed so it rebuilds with new
        // data, and the key is cleared so this runs once.
        if(Common.getStorage().getSerializable("UPDATE_POI", null) != null && selectedMarker != null) {
            Poi mPoi = (Poi) Common.getStorage().getSerializable("UPDATE_POI", null);
            Common.getStorage().putSerializable("UPDATE_POI", null);
            int resource = Common.getPoiColor(Common.findGroup(mPoi));
            selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(resource));
            selectedMarker.hideInfoWindow();
            // HashMap.put returns the previous value for the tag, so mMarkerActual ends up holding
            // the data before the edit, not mPoi.
            mMarkerActual = siteMarkerMap.put(selectedMarker.getTag().toString(), mPoi);
        }

        // As in onMapReady, location is started only with the fine location permission.
        if (mMapa != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Re-registers location updates and restarts the refresh loop that onStop removed.
            // mMapa is null until onMapReady, which makes the same call itself.
            mapIsReady();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onStop() {
        // Dismissed here so the dialog does not outlive the visible fragment.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        // Stops location updates and the refresh loop. onResume restarts both through
        // mapIsReady once the map exists.
        LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(locationCallback);
        mHandlerConn.removeCallbacks(mHandlerTask);
        super.onStop();
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Views are initialised only after the map exists, because the button handlers and
        // setUpMapIfNeeded use mMapa.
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
        // getInfoWindow returning null keeps the default window frame, and getInfoContents
        // supplies only the inner view, which is rebuilt each time the window is shown.
        mMapa.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                View v = getActivity().getLayoutInflater().inflate(R.layout
                        .info_window_layout, null);
                // Getting reference to the TextView to set latitude
                txtName = v.findViewById(R.id.txt_name);
                txtTime = v.findViewById(R.id.txt_time);
                // The data is found through the marker tag. When the tag has no entry, a map
                // refresh is requested and the layout is returned without text.
                mMarkerActual = siteMarkerMap.get(marker.getTag().toString());
                if (mMarkerActual == null) {
                    mConn.request();
                } else if (mMarkerActual.type() == 0) {
                    myPoi = mMarkerActual.name().equals(mUser.getUserName());
                    if (!myPoi) {
                        txtName.setText(mMarkerActual.name());
                        if (mMarkerActual instanceof User) {
                            txtTime.setText(Common.formatServerTime(mMarkerActual.extra1(), false));
                        } else {

                            // Texts longer than 25 characters are cut to 23 plus "...". For
                            // example, a 30-character text shows as 26 characters, while 24 or 25
                            // characters stay whole.
                            if(mMarkerActual.extra1() != null && mMarkerActual.extra1().length() > 25) {
                                txtTime.setText(mMarkerActual.extra1().substring(0,23) + "...");
                            } else {
                                txtTime.setText(mMarkerActual.extra1());
                            }

                        }
                    } else {
                        txtName.setText(mMarkerActual.name());
                        if (mMarkerActual instanceof User) {
                            // Builds the current local time as year-month-day, then "T ", then
                            // hour:minute:second, without zero padding, and formats it like a
                            // server time. MONTH is zero-based, hence the +1.
                            Calendar c = Calendar.getInstance();
                            int month = c.get(Calendar.MONTH) + 1;
                            String date = c.get(Calendar.YEAR) + "-" + month + "-" + c.get(Calendar.DAY_OF_MONTH) + "T "
                                    + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND);
                            String time = Common.formatServerTime(date, false);
                            txtTime.setText(time);
                        } else {
                            if(mMarkerActual.extra1() != null && mMarkerActual.extra1().length() > 25) {
                                txtTime.setText(mMarkerActual.extra1().substring(0,23) + "...");
                            } else {
                                txtTime.setText(mMarkerActual.extra1());
                            }
                        }
                    }
                } else {
                    txtName.setText(mMarkerActual.name());
                    if (mMarkerActual instanceof User) {
                        txtTime.setText(Common.formatServerTime(mMarkerActual.extra1(), false));
                    } else {
                        if(mMarkerActual.extra1() != null && mMarkerActual.extra1().length() > 25) {
                            txtTime.setText(mMarkerActual.extra1().substring(0,23) + "...");
                        } else {
                            txtTime.setText(mMarkerActual.extra1());
                        }
                    }
                }
                // Returning the view containing InfoWindow contents
                return v;
            }
        });
        // Tapping the info window opens the POI or user detail in onInfoWindowClick.
        mMapa.setOnInfoWindowClickListener(this);


        // Location is started only with fine permission. Without it the map shows but no updates
        // or refresh loop run from here.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            mapIsReady();

        }
    }

    /**
     * Starts location tracking and the refresh loop. It may run more than once (from onMapReady
     * and onResume), so each call registers updates again and runs mHandlerTask again.
     */
    public void mapIsReady() {
        // Location
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The last GPS fix, if any, places the marker at once instead of waiting for the first
        // fused update. It can be null, for example when GPS has never produced a fix.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if (location != null) {
            // Traigo la última ubicación posible

            onLocationChanged(location);

        }

        // High accuracy, with a 10 s normal interval and updates accepted every 5 s at the
        // fastest.
        LocationRequest locationRequest = new LocationRequest();

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        locationRequest.setInterval(10000);

        locationRequest.setFastestInterval(5000);

        LocationSettingsRequest.Builder locationSettingsRequestBuilder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        SettingsClient settingsClient = LocationServices.getSettingsClient(context);

        settingsClient.checkLocationSettings(locationSettingsRequestBuilder.build());

        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);

        // Looper.myLooper delivers results on the calling thread's looper, here the main thread,
        // so locationCallback can touch the map directly.
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());

        // Centres only when a position is already known, preferring mPoiPos. The instant move is
        // followed by an animated zoom to level 15 on the same point.
        if(myLocation != null) {
            if(mPoiPos != null) {
                mMapa.moveCamera(CameraUpdateFactory.newLatLng(mPoiPos));
                mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(mPoiPos, 15));
            } else {
                mMapa.moveCamera(CameraUpdateFactory.newLatLng(myLocation));
                mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15));
            }

        }

        // Runs the first tick synchronously, and the task then reschedules itself through
        // mHandlerConn every INTERVAL.
        mHandlerTask.run();

    }

    /**
     * Forwards the latest fused fix to onLocationChanged, the same path the LocationListener
     * interface uses.
     */
    private LocationCallback locationCallback = new LocationCallback()
    {
        @Override
        public void onLocationResult(LocationResult locationResult)
        {
            onLocationChanged(locationResult.getLastLocation());

        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_map, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Sends the current location (possibly null before the first fix) to the search screen,
        // and the result comes back as RQ_SEARCH.
        if (id == R.id.search) {
            Bundle extras = new Bundle();
            extras.putParcelable("extraLatLng", myLocation);
            Intent i = new Intent(getActivity(), SearchActivity.class);
            i.putExtras(extras);
            startActivityForResult(i, RQ_SEARCH);
            return true;
        }

        // This branch does not return true, so it falls through to the later id checks and the
        // super call.
        if (id == R.id.qr) {
            Intent intent = new Intent(getContext(), QRCaptureActivity.class);
            startActivityForResult(intent, RQ_QRSCANNER);
        }

        // Taps within 2 s of a refresh are ignored through the refreshing flag, and a delayed
        // handler post clears the flag.
        if (id == R.id.refresh) {
            if(!refreshing) {
                refreshing = true;
                refreshData();
                new Handler().postDelayed(() -> refreshing = false, 2000);
            }
        }

        if (id == R.id.call) {
            // The number comes from the "data" preferences. An empty value falls back to a fixed
            // number before the dialer opens.
            SharedPreferences prefs = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
            String phoneNumber = prefs.getString("phoneNumber", "");
            if (phoneNumber.equals("")){
                phoneNumber = "112";
                dialPhoneNumber(phoneNumber);
            } else {
                dialPhoneNumber(phoneNumber);
            }
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 123 is matched, and both of its branches are empty, so the grant
        // result changes nothing in this class.
        switch (requestCode) {
            case 123: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {

                }
                return;
            }
        }
    }

    /**
     * Init views and listeners;
     */
    private void initViews(View v) {

        // All three map buttons and the FAB share mOnClickListener, which forwards to onClickB.
        mMyLoc = v.findViewById(R.id.my_pos_bt);
        mMyLoc.setOnClickListener(mOnClickListener);

        mSatelliteButton = v.findViewById(R.id.satellite);
        mSatelliteButton.setOnClickListener(mOnClickListener);

        mRoutes = v.findViewById(R.id.directions);
        mRoutes.setOnClickListener(mOnClickListener);

        // Looked up in mRootView rather than v. The two are the same view when called from
        // onMapReady.
        mFabButton = mRootView.findViewById(R.id.btnFab);
        // Any exception while styling the FAB is only logged, and the click listener is then not
        // set.
        try {
            mFabButton.setBackgroundTintList(getResources().getColorStateList(R.color.primaryColor));
            mFabButton.setOnClickListener(mOnClickListener);
        } catch (Exception e) {
            Common.logError("Error Map", "mMapFragment.getMap() is null");
        }

        // The tutorial question shows once per instance, and only while the stored TUTO_2_SHOWN
        // flag is false. Answering No in mTutorialListener stores the flags.
        if (!Common.getStorage().getBoolean("TUTO_2_SHOWN", false) && (tutorialDialog == null)) {
            tutorialDialog = AlertDialog.get("¿Quieres ver el tutorial", RQ_TUTORIAL, 1)
                    .setPossitiveText("Sí").setNegativeText("No");
            tutorialDialog.setCancelable(false);
            tutorialDialog.setTargetFragment(this, RQ_TUTORIAL);
            tutorialDialog.show(getActivity().getSupportFragmentManager(), null);
        }

        setUpMapIfNeeded();
    }

    int currentTutoCount;
    CustomFancyShowcase tuto1, tuto2, tuto3, tuto4;

    /**
     * Pairs four focus targets with four titles in the same order. The first target is null, and
     * the last two are toolbar children 3 and 4 of MainActivity. The builder is tagged
     * TUTO_2_SHOWN.
     */
    private void showTutorial() {
        List<View> viewList = new ArrayList<>();
        viewList.add(null);
        viewList.add(mFabButton);
        viewList.add(((MainActivity)getActivity()).mToolbar.getChildAt(3));
        viewList.add(((MainActivity)getActivity()).mToolbar.getChildAt(4));

        List<String> titleList = new ArrayList<>();

        titleList.add(getString(R.string.tuto_1_a));
        titleList.add(getString(R.string.tuto_1_b));
        titleList.add(getString(R.string.tuto_1_c));
        titleList.add(getString(R.string.tuto_1_d));

        new CustomFancyShowcase.Builder(getActivity())
                .titles(titleList)
                .focusOnMultiple(viewList)
                .focusShape(FocusShape.CIRCLE)
                .enterAnimation(null)
                .exitAnimation(null)
                .tag("TUTO_2_SHOWN")
                .build()
                .show();

    }

    /**
     * Check if GPS and Network provider are enabled and in case not, show dialog to user
     */
    private void checkLocationProviders() {
        // GPS and Network enable
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Either provider being on counts as available.
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Prepare connections. They are made even with both providers off, so the map still loads
        // when a provider is turned on later without going through the settings result.
        mConn = new ConnectionMapa(getActivity(), null, mConnListener);
        mConnPoi = new ConnectionPoi(getActivity(), null, mConnPoiListener);
        // With both providers off, the settings dialog is offered. If showing it throws, the
        // no-fix check is scheduled after 30 s instead.
        if (!(gpsEnabled || networkEnabled)) {
            // New Dialog to give user possiblity to set GPS option
            try {
                if (!mLocationDialog.isAdded()) {
                    mLocationDialog.show(getActivity().getSupportFragmentManager(), "");
                }

            } catch (Exception e) {
                mHandlerLoc.postDelayed(mRunnableLoc, 30000);
            }
        } else {
            // With a provider on, mRunnableLoc checks after 12 s whether a fix has arrived and
            // shows mDialog if not.
            mHandlerLoc.postDelayed(mRunnableLoc, 12000);
        }
    }

    /**
     * Check if map is set
     */
    private void setUpMapIfNeeded() {
        // Map
        if (this.mMapa == null && PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // This runs only when there is no map and fine permission is missing. It asks the
            // activity's fragment manager for the map, and since getMapAsync answers later, mMapa
            // is normally still null on the next check.
            this.supportMapFragment = (SupportMapFragment) getActivity()
                    .getSupportFragmentManager().findFragmentById(R.id.map);
            this.supportMapFragment.getMapAsync(this);
            if (mMapa != null) {
                mMapa.setMyLocationEnabled(true);
            }

        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Remembered so later centring in mapIsReady and the first fix focuses on this marker.
        mPoiPos = marker.getPosition();
        // Intent to show Site POI
        if (siteMarkerMap.get(marker.getTag().toString()) instanceof Poi) {
            Poi site = (Poi) siteMarkerMap.get(marker.getTag().toString());
            if (site != null) {
                Bundle extras = new Bundle();
                extras.putSerializable("poi", site);
                FlowController.startActivity(getActivity(),
                        FlowController.Activities.detail_poi, false, extras, false);
            }
        } else if (siteMarkerMap.get(marker.getTag().toString()) instanceof User) {
            User user = (User) siteMarkerMap.get(marker.getTag().toString());
            if (user != null) {
                if (user.getHash().equals(Common.getStorage().getString("storageUserHash", ""))) {
                    FlowController.startActivity(getActivity(), FlowController.Activities.profile, false
                            , null, false);
                } else {
                    Bundle extras = new Bundle();
                    extras.putSerializable("extraUser", user);
                    extras.putBoolean("fromMap", true);
                    FlowController.startActivity(getActivity(),
                            FlowController.Activities.user_detail, false, extras, false);
                }
            }
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Search and QR capture share handling: on RESULT_OK only the activity menu is refreshed.
        switch (requestCode) {
            case RQ_SEARCH:
            case RQ_QRSCANNER:
                if(resultCode == Activity.RESULT_OK) {
                    data.getStringExtra("QR_DATA");
                    ((MainActivity)getActivity()).refreshMenu();
                }
                break;
            // Returning from the location settings repeats the provider check, which rebuilds both
            // connections and schedules the no-fix check again.
            case RQ_LOCATION_RESULT: // Reload
                checkLocationProviders();
                break;
            // The POI list is reloaded after the add-POI screen closes, whatever its result code.
            case ADD_POI_REQUEST_CODE:
                mConnPoi.request();
                break;
            // Scanner results are parsed by IntentIntegrator and handled as a group invite.
            case IntentIntegrator.REQUEST_CODE:
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                handleResult(scanResult);
                break;

        }
    }

    /**
     * The scanned text is read as a URI whose last path segment is the group hash. For example, a
     * text ending in /g/abc yields abc.
     */
    private void handleResult(IntentResult scanResult) {
        if (scanResult != null) {
            Uri scannedUri = Uri.parse(scanResult.getContents());

            addUserToGroup(scannedUri.getLastPathSegment());

        } else{
            Toast.makeText(getContext(), "No se ha leído nada", Toast.LENGTH_SHORT).show();
        }
    }

    private void addUserToGroup(String mGroupHash) {
        // Looks for the hash among the stored groups. If several match, the last one's name wins.
        // A known group only selects the chat and switches MainActivity to fragment 0, and an
        // unknown one asks the server to add the user through the QR invite.
        boolean groupFound = false;
        String mGroupName = "";
        ArrayList<GroupMenu> groups = (ArrayList<GroupMenu>) Common.getStorage().getSerializable("groups", null);
        if(groups != null) {
            for (GroupMenu gr : groups) {
                if(gr.getHash().equals(mGroupHash)) {
                    groupFound = true;
                    mGroupName = gr.getName();
                }
            }
        }

        if(groupFound) {
            Common.getStorage().putString("hashChat", mGroupHash);
            Common.getStorage().putString("nameChat", mGroupName);
            ((MainActivity) getActivity()).selectFragment(0, null);
        } else {

            // On success the returned group becomes the current chat and the menu is refreshed. A
            // failed request does nothing.
            ConnectionUsersToGroupQR conn = new ConnectionUsersToGroupQR(getContext(), null, new AbstractConnection.ConnectionListener() {
                @Override
                public void onConnectionFail(AbstractConnection connection) {

                }

                @Override
                public void onConnectionComplete(AbstractConnection connection) {
                    ResponseQR resp = (ResponseQR) connection.getResponse();
                    if(resp != null && resp.getGroup() != null) {
                        Common.getStorage().putString("hashChat", resp.getGroup().getHash());
                        Common.getStorage().putString("nameChat", resp.getGroup().getName());
                        ((MainActivity) getActivity()).selectFragment(0, null);
                        ((MainActivity)getActivity()).refreshMenu();
                    }

                }
            }, mGroupHash);

            // The invite carries the stored user's email, and the request is sent only when a
            // stored user exists.
            User us = (User) Common.getStorage().getSerializable("storageUserEntity", null);
            if(us != null) {
                BodyInvite b = new BodyInvite();
                b.setInvite("true");
                b.setMail(us.getEmail());
                conn.setBodyInvite(b);
                conn.request();
            }
        }
    }

    /**
     * Guards the refresh menu item. It is cleared 2 s after each accepted tap.
     */
    private boolean refreshing = false;

    /*
    * Click listener for Map buttons
     */
    public void onClickB(View v) {
        switch (v.getId()) {
            case R.id.btnFab:

                // Creating a group needs a loaded user with a confirmed email. Otherwise the
                // confirm dialog is shown once, and an error while showing it is only logged.
                if (mUser == null || TextUtils.isEmpty(mUser.getEmailConfirmed())) {
                    try {
                        if (!mDialogConfirmed.isVisible()){
                            mDialogConfirmed.show(getActivity().getSupportFragmentManager(), "");
                        }
                    } catch (Exception e) {
                        Common.logDebug("WelmeRia", "Dialog already added");
                    }
                    return;
                } else {
                    FlowController.startActivity(getActivity(), FlowController.Activities.create_group, false, null, false);
                }

                break;

            case R.id.directions:
                // Directions go to the selected marker's coordinates. When that fails, for example
                // with no selection, the catch opens directions to the user's own position
                // instead.
                try {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?daddr=" + mMarkerActual.xCoord() + "," + mMarkerActual.yCoord()));
                    startActivity(intent);
                } catch (Exception e) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?daddr=" + myLocation.latitude + "," + myLocation.longitude));
                    startActivity(intent);
                }
                break;

            case R.id.my_pos_bt:
                // Animates to the user at mZoom and turns automatic centring back on, undoing any
                // touch-drag state.
                if (myLocation != null) {
                    mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.latitude,
                            myLocation.longitude), mZoom));
                    draggingMap = false;
                    centerInUser = true;

                } else {

                    // Request code 0 has no case in getClickListener, so this alert gets no custom
                    // button listener.
                    AlertDialog alert = AlertDialog.get(getString(R.string.a_location_ko), 0, 0);
                    alert.show(getActivity().getSupportFragmentManager(), null);

                }
                break;

            case R.id.satellite:
                // Switches between satellite and normal map and swaps the button icon to match.
                if (!mSatellite) {
                    mMapa.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    mSatelliteButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.ic_satelite));
                    mSatellite = true;
                } else {
                    mMapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mSatelliteButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.ic_relieve));
                    mSatellite = false;
                }
                break;

        }
    }

    /**
     * Click listener alerts
     */
    private View.OnClickListener mLocationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Positive closes the dialogs and opens the system location settings. The return
                // is handled as RQ_LOCATION_RESULT, which reruns checkLocationProviders.
                case R.id.possitive:
                    try {
                        mLoadingDialog.dismiss();
                        mDialog.dismiss();
                    } catch (Exception e) {
                        Common.logError("Error Dialog", "Problems with dismissing");
                    }
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, RQ_LOCATION_RESULT);
                    break;
                // Negative only closes the dialogs. mDialog is dismissed only if it is visible or
                // set to show as a dialog.
                case R.id.negative:
                    try {
                        mLoadingDialog.dismiss();
                        if (mDialog != null && (mDialog.isVisible() || mDialog.getShowsDialog())) {
                            mDialog.dismiss();
                        }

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
     * Yes starts the showcase tutorial. No stores all three tutorial flags so neither this
     * question nor the other tutorials appear again.
     */
    private View.OnClickListener mTutorialListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.possitive:
                    showTutorial();
                    break;
                case R.id.negative:
                    Common.getStorage().putBoolean("TUTO_1_SHOWN", true);
                    Common.getStorage().putBoolean("TUTO_2_SHOWN", true);
                    Common.getStorage().putBoolean("TUTO_3_SHOWN", true);
                    tutorialDialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * The OK alert closes the host activity.
     */
    private View.OnClickListener mAlertOkListener = v -> getActivity().finish();

    private View.OnClickListener mConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.possitive:
                    try {
                        mDialogConfirmed.dismiss();
                    } catch (Exception e) {
                        Common.logError("Error Dialog", "Problems with dismissing");
                    }
                    break;
                case R.id.negative:
                    try {
                        // Resends the confirmation for the current user's hash and shows a toast
                        // when the server answers. If mUser is null, the exception lands in the
                        // catch, which only logs it.
                        ConnectionReenviarConf conn = new ConnectionReenviarConf(getActivity(), null, new AbstractConnection.ConnectionListener() {
                            @Override
                            public void onConnectionFail(AbstractConnection connection) {

                            }

                            @Override
                            public void onConnectionComplete(AbstractConnection connection) {
                                Toast.makeText(getActivity(),getString(R.string.reenvio),Toast.LENGTH_SHORT).show();
                            }
                        }, mUser.getHash());
                        conn.request();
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
     * Define buttons listeners
     */
    @Override
    public View.OnClickListener getClickListener(AlertDialog dialog) {
        // The dialog's request code selects the listener. Unknown codes return null.
        View.OnClickListener retVal = null;
        switch (dialog.getRequestCode()) {
            case RQ_ALERT_LOCATION:
                retVal = mLocationListener;
                break;
            case RQ_TIMEOUT:
                retVal = mLocationListener;
                break;
            case RQ_CONFIRM:
                retVal = mConfirmListener;
                break;
            case RQ_TUTORIAL:
                retVal = mTutorialListener;
                break;
            case RQ_ALERT_OK:
                retVal = mAlertOkListener;
                break;
            default:
                break;
        }
        return retVal;
    }

    /*
     * Controller to set new position on map when new location available
     */
    @Override
    public void onLocationChanged(Location location) {
        // Every fix, whether from the last known location or from updates, replaces myLocation,
        // which search, directions and the my-position button read.
        myLocation = new LatLng(location.getLatitude(), location.getLongitude());

        Log.d("LOCATION_UPDATE", "NEW LOCATION UPDATE");

        // A visible own marker is only moved. The camera follows only when the user is not
        // dragging and centring has not been turned off.
        if(mMyMarker != null && mMyMarker.isVisible()) {
            mMyMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
            if (!draggingMap && centerInUser) {
                mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15));
            }
        } else {
            // Without a visible own marker one is created. This branch also handles the initial
            // centring and the first map request.
            addUserPoi();

            // Centres on the user when nothing is selected, no POI focus point is set and the user
            // is not dragging.
            if(mMarkerActual == null && mPoiPos == null && !draggingMap) {
                mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15));

            }

            // On the first fix only, the camera goes to the POI focus point if one was passed,
            // otherwise to the user.
            if (mFirst) {
                if(mPoiPos != null) {
                    mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(mPoiPos, 15));
                } else {
                    mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15));
                }
                mFirst = false;
                try {
                    mConn = new ConnectionMapa(getActivity(), null, mConnListener);
                    // The first map request is made here, and lastTime is stored so the refresh
                    // loop does not repeat it within 10 s.
                    Common.getStorage().putLong("lastTime", Calendar.getInstance().getTimeInMillis());
                    mConn.request();
                } catch (Exception e) {
                    Log.e("Error anonymous", "Error conexion");
                }
            }

            // The loading dialog is only closed on this branch, that is, when a new own marker was
            // created.
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        }
    }

    @Override
    public void onResult(List<Address> addresses, Object object) {
        // A non-empty reverse-geocoding result means a position was found, so the no-fix dialog is
        // closed.
        if ((addresses != null) && (addresses.size() > 0)) {
            if (mDialog != null && mDialog.isVisible()) {
                mDialog.dismiss();
            }
        }
    }

    @Override
    public void onError(Exception e, Object object) {

    }

    // Time to refresh data
    Runnable mHandlerTask = new Runnable() {
        // The stored lastTime throttles requests: with lastTime 7 s ago the tick does nothing, and
        // with 12 s ago it may request. A missing value reads as 0, so the first tick passes the
        // check.
        @Override
        public void run() {
            // Check time and last time
            // If different from last time from storage, more than 10 s
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(Common.getStorage().getLong("lastTime", 0));
            Calendar now = Calendar.getInstance();
            if (now.getTimeInMillis() - c.getTimeInMillis() > 10000) {
                // Application not in background
                if (Common.isAppRunning(getActivity())) {
                    try {
                        // While not plugged in, unpluggedTicks counts the skipped ticks: 1 becomes 2, 3, 4, 5, 6.
                        // The tick that finds 6 requests anyway and resets to 1. At 10 s per tick
                        // that is one forced attempt about every 50 s on battery. An
                        // exception is only logged.
                        if (Common.isPowerConnected(getActivity())) {
                            Common.getStorage().putLong("lastTime", now.getTimeInMillis());
                            mConn.request();
                        } else {
                            // Reach 50 secs, try again
                            if (unpluggedTicks == 6) {
                                Common.getStorage().putLong("lastTime", now.getTimeInMillis());
                                mConn.request();
                                unpluggedTicks = 1;
                            } else {
                                unpluggedTicks++;
                            }
                        }
                    } catch (Exception e) {
                        Common.logError("Error", e + "");
                    }
                }
            }
            // Execute this every 10 seconds
            mHandlerConn.postDelayed(mHandlerTask, INTERVAL);

        }
    };

    /**
     * One-shot check scheduled by checkLocationProviders. With no fix yet it shows mDialog if the
     * fragment is attached and the dialog is not already added. With a fix it closes the loading
     * dialog.
     */
    private Runnable mRunnableLoc = new Runnable() {
        @Override
        public void run() {
            if (myLocation == null) {
                try {
                    if (isAdded() && !mDialog.isAdded()) {
                        mDialog.show(getActivity().getSupportFragmentManager(), null);
                    }
                } catch (Exception e) {

                }

            } else {
                // Dismiss
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    try {
                        mLoadingDialog.dismiss();
                    } catch (Exception e) {
                        Common.logError("Location dialog", "Error dismissing dialog after 12 s");
                    }
                }
            }

        }
    };

    /**
     * Both handlers are bound to the looper of the thread that creates the fragment. mHandlerLoc
     * runs the one-shot location check and mHandlerConn runs the refresh loop.
     */
    private Handler mHandlerLoc = new Handler();
    private Handler mHandlerConn = new Handler();

    /**
     * Draw current Location and POI if available
     */
    public void prepareMap() {
        // Users are redrawn only when the response has a user list. The selection is cleared
        // first, so a map refresh closes the routes button and forgets mMarkerActual.
        if (mResp != null && mResp.getUsuarios() != null) {
            clearSelection();

            mMarkerActual = null;

            addUsers(mResp);

        }

        if (siteMarkerMap == null) {
            siteMarkerMap = new HashMap<String, ObjetoPoi>();
        }

        // The own marker is removed and re-added on every map response so its picture and pin
        // reflect the latest mUser and mBitmap.
        if (myLocation != null) {
            if(mMyMarker != null && mMyMarker.isVisible()) {
                mMyMarker.remove();
            }
            addUserPoi();
        }

        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }

        if (mDialog != null && mDialog.isVisible()) {
            mDialog.dismiss();
        }

    }


    /**
     * Hash → marker for users, kept apart from POI markers so addUsers reconciles only user
     * markers.
     */
    private HashMap<String, Marker> usersMarkers = new HashMap<>();

    /**
     * Reconciles user markers with the response. Markers whose user is gone or whose data no
     * longer equals the new entry are deleted, then every user with a position is added or moved
     * through checkMarkerMap. An empty or missing list removes all user markers.
     */
    private void addUsers(ResponseMapa resp) {

        try {
            mLoadingDialog.dismiss();
        } catch (Exception e) {
            Common.logError("Error Dialog", "Problems with dismissing " + e);
        }
        if ((resp.getUsuarios() != null) && (!resp.getUsuarios().isEmpty())) {

            // Keys are collected during iteration and removed afterwards, because removing from
            // the map while iterating its entry set would throw.
            Iterator<Map.Entry<String, Marker>> it = usersMarkers.entrySet().iterator();
            boolean found;
            List<String> keysToDelete = new ArrayList<>();

            while (it.hasNext()) {
                Map.Entry pair = it.next();
                found = false;
                boolean changed = false;
                for (User poi : resp.getUsuarios()) {
                    if (pair.getKey().equals(poi.getHash())) {
                        found = true;
                    }

                    // When the stored data differs from the new user object, the marker is removed
                    // below. Since the key then leaves siteMarkerMap, checkMarkerMap draws a fresh
                    // marker with a new icon instead of only moving the old one.
                    if(found && !siteMarkerMap.get(pair.getKey().toString()).equals(poi)) {
                        changed = true;
                    }
                    // Only the matching user is compared, not the ones listed after it.
                    if(found) {
                        break;
                    }
                }

                if (!found || changed) {
                    keysToDelete.add((String) pair.getKey());
                }
            }

            // Each removed key leaves the map view, usersMarkers and siteMarkerMap together,
            // keeping the three in step.
            for(String keys : keysToDelete) {
                usersMarkers.get(keys).remove();
                usersMarkers.remove(keys);
                siteMarkerMap.remove(keys);
            }

            boolean anon;

            // Users without a last position are skipped. Anonymous users get the anonymous pin
            // drawn synchronously, and the rest get their picture or the default icon.
            for (final User user : resp.getUsuarios()) {

                anon = false;
                if ((user.getLastPosition()) != null) {
                    // Anonymity is a string field, and only the exact value "true" counts.
                    if(user.getIsAnonymous() != null && user.getIsAnonymous().equals("true")) {
                        // Anonymous user
                        View markerView = prepareUserAnonymousPoi(user);

                        // Coordinates index 0 is used as latitude and index 1 as longitude. A
                        // non-numeric value makes parseDouble throw out of addUsers.
                        mMarkerOptions = new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(), markerView)))
                                .alpha(1.0f)
                                .position(new LatLng(Double.parseDouble(user.getLastPosition().getCoordinates().get(0)),
                                        Double.parseDouble(user.getLastPosition().getCoordinates().get(1))));

                                checkMarkerMap(mMarkerOptions, user);

                                anon = true;
                    }

                    if(!anon) {
                        // Remote user

                        if (user.getImg() == null) {
                            Bitmap img = BitmapFactory.decodeResource(getActivity().getResources(), R.mipmap.ic_user);
                            addUser(user, img);

                        } else {
                            // Pictures load asynchronously at 50×50, so these markers appear after
                            // the rest of addUsers has finished. A failed load falls back to the
                            // default icon, and a cancelled one adds no marker.
                            ImageLoader.getInstance().loadImage(user.getImg().getOriginal(), new ImageSize(50, 50),
                                    new ImageLoadingListener() {

                                        @Override
                                        public void onLoadingStarted(String imageUri, View view) {
                                        }

                                        @Override
                                        public void onLoadingFailed(String imageUri,
                                                                    View view, FailReason failReason) {

                                            Bitmap img = BitmapFactory.decodeResource(getActivity().getResources(), R.mipmap.ic_user);
                                            addUser(user, img);
                                        }

                                        @Override
                                        public void onLoadingComplete(
                                                String imageUri, View view,
                                                Bitmap loadedImage) {

                                            addUser(user, loadedImage);

                                        }

                                        @Override
                                        public void onLoadingCancelled(String imageUri, View view) {
                                        }
                                    });
                        }
                    }

                }
            }
        } else if(!usersMarkers.isEmpty()) {
            // An empty response removes every user marker that is still on the map.
            Iterator<Map.Entry<String, Marker>> it = usersMarkers.entrySet().iterator();
            List<String> keysToDelete = new ArrayList<>();

            while (it.hasNext()) {
                Map.Entry<String, Marker> pair = it.next();

                keysToDelete.add(pair.getKey());

            }

            for(String keys : keysToDelete) {
                usersMarkers.get(keys).remove();
                usersMarkers.remove(keys);
                siteMarkerMap.remove(keys);
            }
        }
    }

    /**
     * Builds the pin view for the user, renders it to a bitmap and adds or moves the marker. Any
     * exception, including a bad coordinate, is only logged and the user gets no marker.
     */
    private void addUser(User user, Bitmap loadedImage) {
        View markerView;
        try {
            markerView = prepareUserPoi(user, loadedImage);
            mMarkerOptions = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(), markerView)))
                    .alpha(1.0f)
                    .position(new LatLng(Double.parseDouble(user.getLastPosition().getCoordinates().get(0)),
                            Double.parseDouble(user.getLastPosition().getCoordinates().get(1))));
            checkMarkerMap(mMarkerOptions, user);
        } catch (Exception e) {
            Common.logError("Error", e + "");
        }
    }

    /**
     * Adds a new marker for the current user at myLocation on each call and overwrites mMyMarker.
     * updateUserImage and prepareMap remove the previous one first, and onLocationChanged calls it
     * only when there is none visible.
     */
    public void addUserPoi() {
        View marker;
        try {

            marker = prepareUserPoi(mUser, mBitmap);
            // Added marker to map

            mMyMarker = mMapa.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(), marker)))
                    .alpha(1.0f)
                    .position(myLocation));
            // The own marker is tagged but never put in siteMarkerMap, so info windows and clicks
            // on it find no data for its tag.
            if (siteMarkerMap == null) {
                siteMarkerMap = new HashMap<String, ObjetoPoi>();
            }
            mMyMarker.setTag(mUser.getHash());

        } catch (Exception e) {
            Common.logError("Error", e + "");
        }

    }

    /**
     * Inflates the marker layout and sets the picture, falling back to the default user icon. The
     * background comes from the user's first group color, faded when Common.oldPosition holds
     * (drawable alpha 90 of 255, image 0.9) and nearly opaque otherwise (250 and 1.0). The own
     * user or a user without groups gets the default pin.
     */
    private View prepareUserPoi(User user, Bitmap loadedImage) {
        LinearLayout lin;
        ImageView img;

        View marker = null;
        try {

            if (loadedImage == null) {
                loadedImage = BitmapFactory.decodeResource(getActivity().getResources(), R.mipmap.ic_user);
            }

            Bitmap.Config conf = Bitmap.Config.ARGB_8888;

            // Canvas needs a mutable bitmap, so the picture is copied as mutable ARGB_8888 before
            // a Canvas is built on it.
            Bitmap bmp = loadedImage.copy(conf, true);

            Canvas canvas = new Canvas(bmp);

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            marker = inflater.inflate(R.layout.custom_marker, null);

            lin = marker.findViewById(R.id.lin_marker);
            img = marker.findViewById(R.id.img_marker);

            if(getActivity() != null) {
                if (user.getGroups() != null && !user.getHash().equals(mUser.getHash())) {
                    Drawable d = Common.getColor(getActivity(), user.getGroups().get(0));
                    if (Common.oldPosition(user)) {
                        d.setAlpha(90);
                        img.setAlpha(0.9f);
                    } else {
                        d.setAlpha(250);
                        img.setAlpha(1.0f);
                    }
                    lin.setBackground(d);
                } else {
                    lin.setBackground(ContextCompat.getDrawable(getActivity(), R.mipmap.poi_user_0));
                }
            }
            img.setImageBitmap(loadedImage);

            Paint color = new Paint();
            color.setTextSize(12);
            color.setColor(Color.BLACK);

            canvas.drawBitmap(bmp, 0, 0, color);
        } catch (Exception e) {
            Common.logError("Error", "" + e);
            // A failure only skips the rest of this view: the layout's default pin and picture
            // stay, or, when the view was not inflated yet, null is returned and the caller's
            // catch logs it.
        }

        return marker;
    }

    /**
     * Anonymous pins show only a colored drawable from the first valid group. When the position is
     * old, both the drawable and the image get alpha 90 out of 255. The own user or a user without
     * groups keeps the layout's image.
     */
    private View prepareUserAnonymousPoi(User user) {
        ImageView img;

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View marker = inflater.inflate(R.layout.custom_anon_marker, null);

        img = marker.findViewById(R.id.img_marker);

        if(getActivity() != null) {
            if (user.getGroups() != null && !user.getHash().equals(mUser.getHash())) {

                String groupHash = Common.getFirstValidGroup(user.getGroups());

                Drawable d = Common.getColorAnon(getActivity(), groupHash);
                if(Common.oldPosition(user)) {
                    d.setAlpha(90);
                    img.setAlpha(90);
                }
                img.setImageDrawable(d);
            }

        }

        return marker;
    }

    /**
     * Reconciles POI markers with the response by presence only. Markers whose hash is missing are
     * removed, and every listed POI is added or moved through checkMarkerMap with a group-colored
     * icon. An empty or missing list removes all POI markers.
     */
    private void addPois(ResponsePoi resp) {

        try {
            mLoadingDialog.dismiss();
        } catch (Exception e) {
            Common.logError("Error Dialog", "Problems with dismissing "+e);
        }
        if ((resp.getPois() != null) && (!resp.getPois().isEmpty())) {
            Iterator<Map.Entry<String, Marker>> it = markerMap.entrySet().iterator();
            boolean found;
            List<String> keysToDelete = new ArrayList<>();

            while (it.hasNext()) {
                Map.Entry pair = it.next();
                found = false;
                for (Poi poi : resp.getPois()) {
                    if(pair.getKey().equals(poi.getHash())) {
                        found = true;
                    }
                }

                if(!found) {
                    keysToDelete.add((String) pair.getKey());
                }
            }

            for(String keys : keysToDelete) {
                markerMap.get(keys).remove();
                markerMap.remove(keys);
                siteMarkerMap.remove(keys);
            }

            for (final Poi poi : resp.getPois()) {

                // Icon resource chosen from the POI's group color, the same lookup onResume uses
                // after an edit.
                int resource = Common.getPoiColor(Common.findGroup(poi));

                // POI locations use index 0 as latitude and index 1 as longitude, both parsed from
                // strings.
                mMarkerOptions = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(resource))
                        .alpha(1.0f)
                        .position(new LatLng(Double.parseDouble(poi.getLoc().get(0)),
                                Double.parseDouble(poi.getLoc().get(1))));
                checkMarkerMap(mMarkerOptions, poi);

            }

        } else if(!markerMap.isEmpty()) {
            Iterator<Map.Entry<String, Marker>> it = markerMap.entrySet().iterator();
            List<String> keysToDelete = new ArrayList<>();

            while (it.hasNext()) {
                Map.Entry<String, Marker> pair = it.next();

                keysToDelete.add(pair.getKey());

            }

            for(String keys : keysToDelete) {
                markerMap.get(keys).remove();
                markerMap.remove(keys);
                siteMarkerMap.remove(keys);
            }
        }
    }

    /**
     * The hash from the user or POI is the key and the marker tag. An unknown key adds a marker
     * and registers it in siteMarkerMap and in usersMarkers or markerMap by type. A known key
     * moves the existing marker and, if its info window is open, hides and shows it so
     * getInfoContents runs again, and then stores the new data.
     */
    private void checkMarkerMap(MarkerOptions mMarkerOptions, ObjetoPoi value) {
        String markerTag;
        if(value instanceof User) {
            markerTag = ((User)value).getHash();
        } else {
            markerTag = ((Poi) value).getHash();
        }
        if (!siteMarkerMap.containsKey(markerTag)) {
            mMarker = mMapa.addMarker(mMarkerOptions);
            mMarker.setTag(markerTag);
            siteMarkerMap.put(markerTag, value);
            if(value instanceof User) {
                usersMarkers.put(markerTag, mMarker);
            } else {
                markerMap.put(markerTag, mMarker);
            }
        } else {
            if(value instanceof User) {
                usersMarkers.get(markerTag).setPosition(mMarkerOptions.getPosition());
                if(usersMarkers.get(markerTag).isInfoWindowShown()) {
                    usersMarkers.get(markerTag).hideInfoWindow();
                    usersMarkers.get(markerTag).showInfoWindow();
                    usersMarkers.get(markerTag).showInfoWindow();
                }
            } else {
                markerMap.get(markerTag).setPosition(mMarkerOptions.getPosition());
                if(markerMap.get(markerTag).isInfoWindowShown()) {
                    markerMap.get(markerTag).hideInfoWindow();
                    markerMap.get(markerTag).showInfoWindow();
                }
            }

            siteMarkerMap.put(markerTag, value);
        }
    }

    /**
     * Variant for a marker that already exists. It registers it under its own tag in siteMarkerMap
     * and in markerMap, or moves the marker already stored for that hash.
     */
    private void checkMarkerMap(Marker mMarker1, ObjetoPoi value) {
        String markerTag;
        if(value instanceof User) {
            markerTag = ((User)value).getHash();
        } else {
            markerTag = ((Poi) value).getHash();
        }
        if (!siteMarkerMap.containsKey(markerTag)) {
            siteMarkerMap.put(mMarker1.getTag().toString(), value);
            markerMap.put(markerTag, mMarker1);
        } else {
            markerMap.get(markerTag).setPosition(mMarker1.getPosition());
        }
    }

    /**
     * A long press opens the add-POI screen at the pressed point for users with a confirmed email,
     * and the reload follows in onActivityResult. Other users get the confirm dialog.
     */
    @Override
    public void onMapLongClick(LatLng latLng) {

        if (mUser != null && !TextUtils.isEmpty(mUser.getEmailConfirmed())) {
            Bundle extras = new Bundle();
            extras.putParcelable("extraLatLng", latLng);
            Intent i = new Intent(getContext(), AddPoiActivity.class);
            i.putExtras(extras);
            startActivityForResult(i, ADD_POI_REQUEST_CODE);
        } else {
            mDialogConfirmed.show(getActivity().getSupportFragmentManager(), "");
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i("welmeria", "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }


    /**
     * Hide the routes button and clear the selected POI
     */
    @Override
    public void onMapClick(LatLng latLng) {
        // clearSelection reads mMyLoc, which is set in initViews, so a click before the views
        // exist is caught and logged.
        try {
            clearSelection();
        } catch (Exception e) {
            Log.e("WelmeRia", "map not ready " + e);
        }
    }

    /**
     * Hides the routes button, shows the my-position button and forgets the selected marker's
     * data.
     */
    private void clearSelection() {
        // Routes invisible, back button on map
        if (mRoutes != null) {
            mRoutes.setVisibility(View.GONE);
        }
        mMyLoc.setVisibility(View.VISIBLE);

        mMarkerActual = null;

    }

    /**
     * Moves the camera to the point 100 px above the marker on screen, so the marker sits 100 px
     * below the centre with room for its info window. Users show the window only when extra3 is
     * "false", other markers whenever their data is found. Returning true stops the map's own
     * behavior of centring and opening the window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {

        // Retrieve the data from the marker.
        selectedMarker = marker;
        Projection projection = mMapa.getProjection();
        LatLng markerLatLng = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
        Point markerScreenPosition = projection.toScreenLocation(markerLatLng);
        Point pointHalfScreenAbove = new Point(markerScreenPosition.x, markerScreenPosition.y - 100);
        LatLng aboveMarkerLatLng = projection.fromScreenLocation(pointHalfScreenAbove);

        mMarkerActual = siteMarkerMap.get(marker.getTag().toString());

        if (mMarkerActual instanceof User) {
            if (mMarkerActual.extra3() != null && mMarkerActual.extra3().equals("false")) {
                marker.showInfoWindow();
            }
        } else {
            if (mMarkerActual != null) {
                marker.showInfoWindow();
            }
        }

        CameraUpdate center =
                CameraUpdateFactory.newLatLng(aboveMarkerLatLng);

        mMapa.moveCamera(center);

        mRoutes.setVisibility(View.VISIBLE);

        // Event consumed, the camera was already moved above the marker
        return true;

    }

    /**
     * Renders a view to a bitmap. The pixel sizes passed to measure carry no mode bits, which
     * MeasureSpec reads as UNSPECIFIED, so the view takes its wanted size and the bitmap is sized
     * to that. The context must be an Activity for the cast.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }


    /**
     * Requests users and POIs at once, bypassing the lastTime throttle, which it does not update.
     */
    public void refreshData() {
        mConn.request();
        mConnPoi.request();

        ((MainActivity) getActivity()).refreshMenu();
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, and nothing happens when no app
     * can handle it.
     */
    public void dialPhoneNumber(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Stores the map response, decides through mapResponseCount whether to request POIs as well,
     * and redraws through prepareMap. A failed request does nothing.
     */
    private AbstractConnection.ConnectionListener mConnListener = new AbstractConnection.ConnectionListener() {

        @Override
        public void onConnectionFail(AbstractConnection connection) {

        }

        @Override
        public void onConnectionComplete(AbstractConnection connection) {
            try {
                mResp = (ResponseMapa) connection.getResponse();
                // mapResponseCount starts at -1, so the first map response always requests POIs. After
                // that, responses move it 2→3→4→5→6, and the response that finds 6 requests again.
                // POIs therefore reload on map responses 1, 6, 11 and so on. With the 10 s loop
                // that is roughly every 50 s. Any exception here, including a bad coordinate
                // thrown from addUsers, is swallowed.
                if(mapResponseCount == -1 || mapResponseCount == 6) {
                    mapResponseCount = 1;
                    Log.d("CONNECTION", "POI REQUEST");
                    mConnPoi.request();
                }
                mapResponseCount++;

                prepareMap();
            } catch (Exception e) {

            }

        }

    };
    /**
     * Draws POIs from a non-null response, and a failed request does nothing. Unlike the map
     * listener, this one does not catch exceptions from addPois.
     */
    private AbstractConnection.ConnectionListener mConnPoiListener = new AbstractConnection.ConnectionListener() {

        @Override
        public void onConnectionFail(AbstractConnection connection) {

        }

        @Override
        public void onConnectionComplete(AbstractConnection connection) {

            mRespPois = (ResponsePoi) connection.getResponse();
            if (mRespPois != null) {
                addPois(mRespPois);
            }

        }

    };

    /**
     * Click listener for Map buttons.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClickB(v);
        }
    };

    int mapResponseCount = -1;


    /**
     * Request code for AddPoiActivity, handled in onActivityResult by reloading POIs.
     */
    private final static int ADD_POI_REQUEST_CODE = 2606;

    /**
     * Wraps the root view so every touch passes through dispatchTouchEvent before the map handles
     * it.
     */
    private class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {

            // Touch down marks the map as dragged, stops centring and cancels any pending reset.
            // Touch up schedules the reset of draggingMap after 20 s, while centerInUser stays off
            // until the my-position button.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    draggingMap = true;
                    centerInUser = false;
                    // Remove the queue.
                    myDraggingHandler.removeCallbacks(draggingRunnable);
                    break;

                case MotionEvent.ACTION_UP:
                    // Stop treating the map as dragged after 20 secs
                    myDraggingHandler.postDelayed(draggingRunnable, 20000);
                    break;
            }
            // The event is still passed on, so the map gestures work as usual.
            return super.dispatchTouchEvent(event);
        }

    }

    /**
     * Handler for the delayed draggingMap reset. removeCallbacks on touch down makes only the last
     * touch up count.
     */
    private Handler myDraggingHandler = new Handler();

    Runnable draggingRunnable = new Runnable() {
        @Override
        public void run() {
            draggingMap = false;
        }
    };

    /**
     * Each click advances currentTutoCount. At 2, 3 and 4 it closes the current step and shows the
     * next 500 ms later with this listener attached, and at 5 it closes the last step and stores
     * TUTO_2_SHOWN. From the default of 0, the first click gives 1, which has no case and does
     * nothing.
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
                    }, 500);

                    break;
                case 3:
                    tuto2.removeView();
                    ((MainActivity)getActivity()).mToolbar.getChildAt(3).postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            tuto3.show();
                            tuto3.getContainerView().setOnClickListener(tutoClickListener);
                        }
                    }, 500);

                    break;
                case 4:
                    tuto3.removeView();
                    ((MainActivity)getActivity()).mToolbar.getChildAt(4).postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            tuto4.show();
                            tuto4.getContainerView().setOnClickListener(tutoClickListener);
                        }
                    }, 500);

                    break;
                case 5:
                    tuto4.removeView();
                    Common.getStorage().putBoolean("TUTO_2_SHOWN", true);
                    break;
            }

        }
    };

}
