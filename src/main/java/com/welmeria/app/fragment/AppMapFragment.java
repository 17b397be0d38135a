/*
 * Shows a Google map with a marker for the device user, markers for other users returned by the
 * map connection, and markers for points of interest returned by the POI connection. onCreateView
 * builds the dialogs, creates mConn and mConnPoi through checkLocationProviders and asks for the
 * map. onMapReady then configures it and calls mapIsReady, which starts fused location updates and
 * the mHandlerTask polling loop. Map responses go through mConnListener to prepareMap and
 * addUsers; POI responses go through mConnPoiListener to addPois. All of these share siteMarkerMap
 * (hash to entity) plus usersMarkers and markerMap (hash to Marker), and every marker is tagged
 * with its hash so that clicks can find their entity.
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

import com.welmeria.app.R;
import com.welmeria.app.activity.AddPoiActivity;
import com.welmeria.app.activity.MainActivity;
import com.welmeria.app.activity.QRCaptureActivity;
import com.welmeria.app.activity.SearchActivity;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.AbstractConnection.ConnectionListener;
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
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.toptas.fancyshowcase.FocusShape;

/**
 * Registers itself in onMapReady as the map click, long-click, marker-click and info-window
 * listener. It also serves as the click-listener factory for every AlertDialog it creates, through
 * setTargetFragment and getClickListener.
 */
public class AppMapFragment extends Fragment implements
		OnMapReadyCallback,
		AlertDialog.OnClickListenerDialogFactory,
		LocationListener, GeoUtils.OnLocationReverseListener,
		GoogleApiClient.OnConnectionFailedListener,
		GoogleMap.OnInfoWindowClickListener,
		GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapLongClickListener {

	/**
	 * Entity of the currently selected marker. onMarkerClick, getInfoContents and onResume set it;
	 * clearSelection and prepareMap clear it. The directions button reads its coordinates.
	 */
	ObjetoPoi mMarkerActual;
	/**
	 * mMarker is the marker most recently added by checkMarkerMap; mMyMarker is the device user's
	 * marker, rebuilt by addUserPoi.
	 */
	Marker mMarker, mMyMarker;

	/**
	 * Set in onAttach; mapIsReady and onStop use it for system services, and onResume casts it to
	 * MainActivity.
	 */
	private Context context;

	private static final String PACKAGE_NAME = "com.google.android.gms.location.sample.locationupdatesforegroundservice";
	static final String ACTION_BROADCAST = PACKAGE_NAME + ".broadcast";
	static final String EXTRA_LOCATION = PACKAGE_NAME + ".location";

	/**
	 * Request codes shared by startActivityForResult (location settings, search, QR) and by the
	 * AlertDialogs, whose code getClickListener switches on to return the matching listener.
	 */
	private static final int RQ_LOCATION_RESULT = 3;
	private static final int RQ_ALERT_LOCATION = 4;
	private static final int RQ_TIMEOUT = 5;
	private static final int RQ_CONFIRM = 6;
	private static final int RQ_QRSCANNER = 7;
	private static final int RQ_SEARCH = 8;
	private static final int RQ_ALERT_OK = 10;
	private static final int RQ_TUTORIAL = 303;


	/**
	 * Delay in milliseconds between runs of mHandlerTask. The task also compares the stored
	 * lastTime against 10000 ms, so with this value every tick is usually eligible.
	 */
	private static int INTERVAL = 10000;

	ConnectionMapa mConn;
	ConnectionPoi mConnPoi;

	//La información del usuario
	private User mUser;
	//MyPoi
	private Bitmap mBitmap;
	/**
	 * When true, location updates recenter the camera on the user. A touch or a "poiPosition"
	 * argument clears it; only the my-position button sets it back.
	 */
	private boolean centerInUser = true;
	private AlertDialog mDialog, mlocationDialog;
	/**
	 * True until the first location fix that finds no visible user marker. That fix positions the
	 * camera and sends the first map request.
	 */
	private boolean mFirst = true;
	//Guarda relación entre vista y entidad poi
	private HashMap<String, ObjetoPoi> siteMarkerMap = new HashMap<>();
	//Guarda relación entre vista y view de google maps
	private HashMap<String, Marker> markerMap = new HashMap<>();
	/**
	 * Bound in initViews once the map is ready; mRoutes is shown by onMarkerClick and hidden again
	 * by clearSelection.
	 */
	ImageButton mMyLoc, mSatelliteButton, mRoutes;
	private FloatingActionButton mFabButton;
	/**
	 * Zoom used only by the my-position button; every location-driven camera move uses zoom 15
	 * instead.
	 */
	float mZoom = 18.0f;
	//El mapa en cual se trabaja
	private GoogleMap mMapa;
	/**
	 * Child map fragment found in onCreateView; getMapAsync delivers the map to onMapReady.
	 */
	private SupportMapFragment supportMapFragment;
	//Guarda relación entre vista y view de google maps
	private HashMap<String, Marker> usersMarkers = new HashMap<>();
	/**
	 * Dismissed by whichever path first sees a fix or data: mRunnableLoc, onLocationChanged,
	 * prepareMap, addUsers, addPois, the location dialog buttons or onStop.
	 */
	private ProgressDialog mLoadingDialog;
	/**
	 * Latest responses; mResp is read by prepareMap right after mConnListener stores it.
	 */
	ResponseMapa mResp;
	ResponsePoi mRespPois;
	private boolean mSatellite = false;
	/**
	 * myLocation is null until the first fix. mPoiPos comes from the "poiPosition" argument or the
	 * last clicked info window, and when set it takes the camera instead of the user.
	 */
	private LatLng myLocation, mPoiPos;
	/**
	 * Set in getInfoContents when the entity's name equals the device user's name.
	 */
	private boolean myPoi;
	/**
	 * Last clicked marker; onResume removes it or restyles it after a POI detail screen reports a
	 * deletion or an update.
	 */
	private Marker selectedMarker;
	/**
	 * True from a touch until 20 s after the last lift, and also when the map opens on a POI
	 * position; while true, location updates do not move the camera.
	 */
	private boolean draggingMap;
	private AlertDialog mDialogConfirmed;
	private View mRootView;
	/**
	 * Shared object returned by getInstance, so its marker maps and flags persist between uses of
	 * the same instance.
	 */
	private static AppMapFragment instance;
	private AlertDialog tutorialDialog;
	/**
	 * Text views of the info window most recently built by getInfoContents.
	 */
	TextView txtName, txtTime;

	/**
	 * Step counter for tutoClickListener; only the values 2 to 5 do anything.
	 */
	int currentTutoCount;
	CustomFancyShowcase tuto1, tuto2, tuto3, tuto4;

	/**
	 * Posts draggingRunnable after each touch lift and drops it on the next touch down.
	 */
	private Handler myDraggingHandler = new Handler();


	/**
	 * Forwards the newest location of each fused batch to onLocationChanged. It is registered in
	 * mapIsReady and removed in onStop.
	 */
	private final LocationCallback locationCallback = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult locationResult) {
			Location location = locationResult.getLastLocation();
			onLocationChanged(location);
		}
	};

	/**
	 * Creates the instance on the first call; every later call returns that same object with
	 * whatever state it holds.
	 */
	public static AppMapFragment getInstance() {
		if (instance == null) {
			instance = new AppMapFragment();
		}
		return instance;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public void onError(Exception exc, Object extras) {

	}

	/**
	 * Wraps the inflated layout so every touch passes through dispatchTouchEvent before the map
	 * sees it; because it returns super's result, touches are observed and never consumed.
	 */
	private class TouchableWrapper extends FrameLayout {

		public TouchableWrapper(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			// ACTION_DOWN cancels any pending reset so that a new drag keeps the flag. ACTION_UP
			// schedules the reset 20000 ms later. For example, if the user lifts at 0 s and
			// touches again at 15 s, the timer restarts at the next lift.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					draggingMap = true;
					centerInUser = false;
					myDraggingHandler.removeCallbacks(draggingRunnable);
					break;

				case MotionEvent.ACTION_UP:
					myDraggingHandler.postDelayed(draggingRunnable, 20000);
					break;
			}
			return super.dispatchTouchEvent(event);
		}
	}


	/**
	 * Only clears draggingMap; centerInUser stays false, so after the 20 s the camera still does
	 * not follow the user until the my-position button is pressed.
	 */
	Runnable draggingRunnable = new Runnable() {
		@Override
		public void run() {
			draggingMap = false;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The inflated layout is returned wrapped in a TouchableWrapper, and initViews looks up
		// the buttons from it.
		mRootView = inflater.inflate(R.layout.fragment_map, container, false);// Inflate the layout for this fragment

		Bundle bundle = this.getArguments();
		// Opening on a POI position stores it, removes the stored copy and sets the dragging
		// flags, so the first fix centers on the POI instead of pulling the camera to the user.
		if (bundle != null) {
			if (bundle.getParcelable("poiPosition") != null) {
				mPoiPos = bundle.getParcelable("poiPosition");
				Common.getStorage().remove("poiPosition");
				draggingMap = true;
				centerInUser = false;
			}
		}

		// Loading dialog that cannot be cancelled and shows the text for obtaining the position.
		mLoadingDialog = new ProgressDialog(getActivity());
		mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mLoadingDialog.setMessage(getActivity().getString(R.string.getting_pos));
		mLoadingDialog.setCancelable(false);

		// Each AlertDialog carries a request code and targets this fragment; getClickListener maps
		// that code to the listener for its buttons.
		mlocationDialog = AlertDialog.get(getString(R.string.a_gps_off), RQ_ALERT_LOCATION, 1);
		mlocationDialog.setPossitiveText(getString(R.string.s_title));
		mlocationDialog.setCancelable(false);
		mlocationDialog.setTargetFragment(this, RQ_ALERT_LOCATION);

		// Timeout dialog: mRunnableLoc shows it when no fix has arrived. It shares
		// mLocationListener with the GPS-off dialog.
		mDialog = AlertDialog.get(getString(R.string.a_location_ko), RQ_TIMEOUT, 1);
		mDialog.setPossitiveText(getString(R.string.s_title));
		mDialog.setCancelable(false);
		mDialog.setTargetFragment(this, RQ_TIMEOUT);

		// Unconfirmed-email dialog: the positive button only closes it, and the negative button
		// resends the confirmation.
		mDialogConfirmed = AlertDialog.get(getString(R.string.not_confirmed), RQ_CONFIRM, 1);
		mDialogConfirmed.setPossitiveText(getString(R.string.possitive));
		mDialogConfirmed.setNegativeText(getString(R.string.confirm));
		mDialogConfirmed.setCancelable(false);
		mDialogConfirmed.setTargetFragment(this, RQ_CONFIRM);

		// Check that a location provider is enabled
		checkLocationProviders();

		// The map fragment is a child of this layout, so it is looked up in the child fragment
		// manager. onMapReady arrives later, after checkLocationProviders has already created
		// mConn and mConnPoi, which mHandlerTask and the listeners rely on.
		supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
		supportMapFragment.getMapAsync(this);

		// Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
		// this fragment.
		setHasOptionsMenu(true);

		TouchableWrapper view = new TouchableWrapper(getActivity());
		view.addView(mRootView);
		return view;
	}


	/**
	 * Reloads the stored user and starts fetching its picture into mBitmap. ImageLoader delivers
	 * the picture asynchronously, so the marker rebuilt below still uses the previous mBitmap (or
	 * the default icon when null) until addUserPoi runs again, for example from prepareMap.
	 */
	public void updateUserImage() {
		mUser = Common.getStorage().getUser("storageUserEntity", null);
		if (mUser != null && mUser.getImg() != null) {

			ImageLoader.getInstance().loadImage(mUser.getImg().getOriginal(),
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String paramString,
													View paramView, FailReason paramFailReason) {

						}

						@Override
						public void onLoadingComplete(String imageLoadingUri, View imageLoadingView,
													  Bitmap loadedImage) {
							mBitmap = loadedImage;
						}

						@Override
						public void onLoadingCancelled(String paramString,
													   View paramView) {

						}
					});
		}

		// The marker is rebuilt only if one exists; before the first fix, onLocationChanged
		// creates it instead.
		if (mMyMarker != null) {
			mMyMarker.remove();
			addUserPoi();
		}
	}


	@Override
	public void onResume() {
		// Applies changes made on screens opened from the map (the deletePoi flag, UPDATE_POI) and
		// restarts location updates and polling, which onStop cancelled.
		super.onResume();
		((MainActivity) context).refreshMenu();

		updateUserImage();

		// The flag is cleared only when a marker was selected. Only the map marker is removed
		// here; its map entries go away when a later POI response no longer contains its hash.
		if (Common.getStorage().getBoolean("deletePoi", false)) {
			if (selectedMarker != null) {
				selectedMarker.remove();
				Common.getStorage().putBoolean("deletePoi", false);
			}
		}


		// An edited POI stored by another screen changes the selected marker's colour to that of
		// its group. put returns the entity previously stored under the tag, so mMarkerActual ends
		// up holding the pre-update POI.
		Poi poi = Common.getStorage().getPoi("UPDATE_POI", null);
		if (poi != null) {
			if (selectedMarker != null) {
				Common.getStorage().putSerializable("UPDATE_POI", null);
				int resId = Common.getPoiColor(Common.findGroup(poi, Common.getStorage().getArrayList("groups", null)));
				selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(resId));
				selectedMarker.hideInfoWindow();
				mMarkerActual = siteMarkerMap.put(selectedMarker.getTag().toString(), poi);
			}
		}

		// On the first resume the map is usually not delivered yet; onMapReady then makes this
		// call itself.
		if (mMapa != null) {
			mapIsReady();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(this.getClass().toString(), "Entering pause");
	}

	@Override
	public void onStop() {
		Log.d(this.getClass().toString(), "onStop()");
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}


		LocationServices.getFusedLocationProviderClient(context)
				.removeLocationUpdates(locationCallback);
		mHandlerConn.removeCallbacksAndMessages(null);

		super.onStop();
	}


	/**
	 * mHandlerLoc runs the one-shot location timeout check; mHandlerConn runs the repeating poll
	 * and is cleared in onStop.
	 */
	private Handler mHandlerLoc = new Handler(), mHandlerConn = new Handler();
	/**
	 * Runs 12 s or 30 s after checkLocationProviders. With no fix yet, it shows the timeout dialog
	 * if the fragment is still attached and the dialog is not already added; with a fix, it only
	 * dismisses the loading dialog.
	 */
	private Runnable mRunnableLoc = new Runnable() {
		@Override
		public void run() {
			if (myLocation == null) {
				try {
					if (isAdded()) {
						if (!mDialog.isAdded()) {
							mDialog.show(getActivity().getSupportFragmentManager(), null);
						}
					}
				} catch (Exception e) {
					Log.d(this.getClass().toString(), e.toString());
				}
			} else {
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
	 * "Yes" starts the showcase. "No" marks the three tutorial flags, and since initViews checks
	 * TUTO_2_SHOWN, the offer does not return.
	 */
	private View.OnClickListener mTutorialListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.possitive:
					showTutorial();
					break;
				case R.id.negative:
					Common.getStorage().putBoolean("TUTO_1_SHOWN", true);
					Common.getStorage().putBoolean("TUTO_2_SHOWN", true);
					Common.getStorage().putBoolean("TUTO_3_SHOWN", true);
					tutorialDialog.dismiss();
					break;
			}
		}
	};


	/**
	 * Finishes the host activity when a dialog with code RQ_ALERT_OK is clicked.
	 */
	private View.OnClickListener mAlertOkListener = view -> {
		getActivity().finish();
	};

	/**
	 * Shared by the GPS-off and timeout dialogs. The positive button opens the system location
	 * settings with RQ_LOCATION_RESULT, so returning re-runs checkLocationProviders. The negative
	 * button only closes dialogs. Errors from dismissing dialogs that are not showing are logged
	 * and ignored.
	 */
	private View.OnClickListener mLocationListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.possitive:
					try {
						mLoadingDialog.dismiss();
						mDialog.dismiss();
					} catch (Exception e) {
						Common.logError("Error Dialog", "Problems with dismissing");
					}
					Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(callGPSSettingIntent, RQ_LOCATION_RESULT);
					break;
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
	 * The negative button resends the confirmation mail for the stored user's hash and shows a
	 * short toast when the request completes; a failed request is ignored. Any exception thrown
	 * while building the request is logged, and the dialog then stays open.
	 */
	private View.OnClickListener mConfirmListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.possitive:
					try {
						mDialogConfirmed.dismiss();
					} catch (Exception e) {
						Common.logError("Error Dialog", "Problems with dismissing");
					}
					break;
				case R.id.negative:
					try {
						new ConnectionReenviarConf(getActivity(), null,
								new ConnectionListener() {
									@Override
									public void onConnectionComplete(AbstractConnection c) {
										Toast.makeText(getActivity(), getString(R.string.reenvio), Toast.LENGTH_SHORT).show();
									}

									@Override
									public void onConnectionFail(AbstractConnection cf) {

									}
								}, mUser.getHash()).request();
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
	 * Map responses land here. Exceptions, including a failed cast or an error inside prepareMap,
	 * are swallowed, so the map keeps its previous markers.
	 */
	private ConnectionListener mConnListener = new ConnectionListener() {

		@Override
		public void onConnectionFail(AbstractConnection cf) {
		}

		@Override
		public void onConnectionComplete(AbstractConnection c) {
			try {
				mResp = (ResponseMapa) c.getResponse();

				// mapResponseCount starts at -1, so the first map response always triggers a POI request.
				// It is then reset to 1 and incremented once per response. Responses 2 to 5 raise
				// it to 6, and the sixth response requests POIs again. POIs are therefore
				// refreshed on every fifth map response after the first.
				if (mapResponseCount == -1 || mapResponseCount == 6) {
					mapResponseCount = 1;
					Log.d("CONNECTION", "POI REQUEST");
					mConnPoi.request();
				}
				mapResponseCount++;

				// prepareMap does not wait for POIs; those arrive separately through
				// mConnPoiListener.
				prepareMap();

			} catch (Exception e) {
			}

		}

	};

	/**
	 * A null POI response or a failed request leaves the existing POI markers untouched.
	 */
	private ConnectionListener mConnPoiListener = new ConnectionListener() {

		@Override
		public void onConnectionFail(AbstractConnection cf) {

		}

		@Override
		public void onConnectionComplete(AbstractConnection c) {

			mRespPois = (ResponsePoi) c.getResponse();
			if (mRespPois != null) {
				addPois(mRespPois);
			}
		}

	};

	/**
	 * Routes the my-position, satellite, directions and FAB buttons to onClickB.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			onClickB(view);
		}
	};

	// Steps through the tutorial showcases, one per click
	private View.OnClickListener tutoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The counter is incremented before the switch. Starting from 0, the first click gives
			// 1 and does nothing; clicks that give 2, 3 and 4 hide the previous showcase and show
			// the next one, and 5 hides the last one.
			currentTutoCount++;
			switch (currentTutoCount) {
				case 2:
					tuto1.removeView();
					// The next showcase appears 500 ms later, posted on the view it focuses. Its
					// container gets this listener after show so that the next click advances
					// again.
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
					((MainActivity) getActivity()).mToolbar.getChildAt(3).postDelayed(new Runnable() {
						@Override
						public void run() {
							tuto3.show();
							tuto3.getContainerView().setOnClickListener(tutoClickListener);
						}
					}, 500);
					break;
				case 4:
					tuto3.removeView();
					((MainActivity) getActivity()).mToolbar.getChildAt(4).postDelayed(new Runnable() {
						@Override
						public void run() {
							tuto4.show();
							tuto4.getContainerView().setOnClickListener(tutoClickListener);
						}
					}, 500);
					break;
				case 5:
					tuto4.removeView();
					// Marks the tutorial as done so that initViews no longer offers it.
					Common.getStorage().putBoolean("TUTO_2_SHOWN", true);
					break;
				default:
					break;
			}
		}
	};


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

		// Returning null from getInfoWindow keeps the default frame, and getInfoContents supplies
		// the inner layout for each marker.
		mMapa.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

			@Override
			public View getInfoWindow(Marker marker) {
				return null;
			}

			@Override
			public View getInfoContents(Marker marker) {
				View mContents = getActivity().getLayoutInflater().inflate(R.layout.info_window_layout, null);
				txtName = mContents.findViewById(R.id.txt_name);
				txtTime = mContents.findViewById(R.id.txt_time);
				// The tag is the hash set by checkMarkerMap or addUserPoi. With no entity under
				// it, for example the own marker when the response omits the user, a map refresh
				// is requested and the empty layout is returned.
				mMarkerActual = siteMarkerMap.get(marker.getTag().toString());

				if (mMarkerActual == null) {
					mConn.request();
				} else {

					// For type 0 entities named like the device user, a User entry shows the
					// current local time built as year-month-dayT hour:minute:second, with the
					// month made 1-based and no zero padding, instead of its stored extra1.
					if (mMarkerActual.type() == 0) {

						myPoi = mMarkerActual.name().equals(mUser.getUserName());

						if (!myPoi) {
							txtName.setText(mMarkerActual.name());
							if (mMarkerActual instanceof User) {
								txtTime.setText(Common.formatServerTime(mMarkerActual.extra1(), false));
							} else {
								// Text over 25 characters is cut to its first 23 plus "...". A
								// 30-character value therefore shows as 26 characters, while 24 or
								// 25 characters are shown whole.
								if (mMarkerActual.extra1() != null && mMarkerActual.extra1().length() > 25) {
									txtTime.setText(mMarkerActual.extra1().substring(0, 23) + "...");
								} else {
									txtTime.setText(mMarkerActual.extra1());
								}
							}
						} else {
							txtName.setText(mMarkerActual.name());
							if (mMarkerActual instanceof User) {
								Calendar c = Calendar.getInstance();
								String date = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH) + "T " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND);
								txtTime.setText(Common.formatServerTime(date, false));
							} else {
								if (mMarkerActual.extra1() != null && mMarkerActual.extra1().length() > 25) {
									txtTime.setText(mMarkerActual.extra1().substring(0, 23) + "...");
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
							if (mMarkerActual.extra1() != null && mMarkerActual.extra1().length() > 25) {
								txtTime.setText(mMarkerActual.extra1().substring(0, 23) + "...");
							} else {
								txtTime.setText(mMarkerActual.extra1());
							}
						}
					}
				}

				return mContents;
			}


		});
		mMapa.setOnInfoWindowClickListener(this);
		// Fine location decides whether tracking starts now; the map itself is already configured.
		int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.ACCESS_FINE_LOCATION);

		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			mapIsReady();
		}
	}

	public void mapIsReady() {

		Log.d(this.getClass().toString(), "Map is ready!");
		LocationManager locationManager = (LocationManager)
				context.getSystemService(Context.LOCATION_SERVICE);

		if (
				ActivityCompat.checkSelfPermission(
						context,
						Manifest.permission.ACCESS_FINE_LOCATION
				) != PackageManager.PERMISSION_GRANTED
						&& ActivityCompat.checkSelfPermission(
						context,
						Manifest.permission.ACCESS_COARSE_LOCATION
				) != PackageManager.PERMISSION_GRANTED
		) {
			return;
		}
		Location location = null;
		try {
			// A cached GPS fix is fed straight to onLocationChanged, so the user marker can appear
			// before the first fused update; a SecurityException just skips this step.
			location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (SecurityException ignored) {}
		if (location != null) {
			onLocationChanged(location);
		}


		// High accuracy, with updates about every 10 s and never faster than every 5 s.
		LocationRequest locationRequest = new LocationRequest();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setInterval(10 * 1000);
		locationRequest.setFastestInterval(5 * 1000);
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
		SettingsClient client = LocationServices.getSettingsClient(context);
		// The settings check's result is not read here, so it does not gate the update request
		// below.
		client.checkLocationSettings(builder.build());

		FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(context);
		locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());

		// A POI position takes priority over the user. Both cases jump to the point, then animate
		// to zoom 15.
		if (myLocation != null) {
			if (mPoiPos != null) {
				mMapa.moveCamera(CameraUpdateFactory.newLatLng(mPoiPos));
				mMapa.animateCamera(CameraUpdateFactory
						.newLatLngZoom(
								mPoiPos, 15));
			} else {
				mMapa.moveCamera(CameraUpdateFactory
						.newLatLng(myLocation));
				mMapa.animateCamera(CameraUpdateFactory
						.newLatLngZoom(
								myLocation, 15));
			}
		}

		// The first tick runs synchronously; each run reposts itself on mHandlerConn every
		// INTERVAL.
		mHandlerTask.run();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_map, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.search) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("extraLatLng", myLocation);
			Intent intent = new Intent(getActivity(), SearchActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, RQ_SEARCH);
			return true;
		}

		if (id == R.id.qr) {
			Intent intent = new Intent(getContext(), QRCaptureActivity.class);
			startActivityForResult(intent, RQ_QRSCANNER);
		}

		if (id == R.id.refresh) {
			if (!refreshing) {
				refreshing = true;
				refreshData();
				new Handler().postDelayed(() -> refreshing = false, 2000);
			}
		}
		if (id == R.id.call) {
			// Dials the phoneNumber stored in the "data" preferences, or 112 when it is empty or
			// absent.
			String sharedPrefFile = "data";
			SharedPreferences mSharedPref = getActivity().getSharedPreferences(sharedPrefFile, Context.MODE_PRIVATE);
			String phone = mSharedPref.getString("phoneNumber", "");

			if (phone.equals("")) {
				dialPhoneNumber("112");
			} else {
				dialPhoneNumber(phone);
			}
		}

		return super.onOptionsItemSelected(item);

	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		switch (requestCode) {
			case 123: {
				if (results.length > 0) {
					int result = results[0];
				}
			}
		}
	}

	/**
	 * Binds the buttons to mOnClickListener. The tutorial offer is created and shown at most once
	 * per instance, and only while TUTO_2_SHOWN is unset.
	 */
	private void initViews(View rootView) {
		mMyLoc = rootView.findViewById(R.id.my_pos_bt);
		mMyLoc.setOnClickListener(mOnClickListener);
		mSatelliteButton = rootView.findViewById(R.id.satellite);
		mSatelliteButton.setOnClickListener(mOnClickListener);
		mRoutes = rootView.findViewById(R.id.directions);
		mRoutes.setOnClickListener(mOnClickListener);

		mFabButton = mRootView.findViewById(R.id.btnFab);
		try {
			mFabButton.setBackgroundTintList(getResources().getColorStateList(R.color.primaryColor));
			mFabButton.setOnClickListener(mOnClickListener);
		} catch (Exception e) {
			Common.logError("Error Map", "mMapFragment.getMap() is null");
		}


		if (!Common.getStorage().getBoolean("TUTO_2_SHOWN", false)) {
			if (tutorialDialog == null) {
				tutorialDialog = AlertDialog
						.get(getString(R.string.s_tutorial_conf), RQ_TUTORIAL, 1)
						.setPossitiveText(getString(R.string.yes))
						.setNegativeText(getString(R.string.no));
				tutorialDialog.setCancelable(false);
				tutorialDialog.setTargetFragment(this, RQ_TUTORIAL);
				tutorialDialog.show(getActivity().getSupportFragmentManager(), null);
			}
		}


		setUpMapIfNeeded();
	}

	/**
	 * Titles pair with views by index; the first entry has a null view, so its title is shown
	 * without a focused target, followed by the FAB and toolbar children 3 and 4.
	 */
	private void showTutorial() {
		List<View> mViews = new ArrayList<>();
		mViews.add(null);
		mViews.add(mFabButton);
		mViews.add(((MainActivity) getActivity()).mToolbar.getChildAt(3));
		mViews.add(((MainActivity) getActivity()).mToolbar.getChildAt(4));


		List<String> mTitles = new ArrayList<>();
		mTitles.add(getString(R.string.tuto_1_a));
		mTitles.add(getString(R.string.tuto_1_b));
		mTitles.add(getString(R.string.tuto_1_c));
		mTitles.add(getString(R.string.tuto_1_d));

		new CustomFancyShowcase.Builder(getActivity())
				.titles(mTitles)
				.focusOnMultiple(mViews)
				.focusShape(FocusShape.CIRCLE)
				.enterAnimation(null)
				.exitAnimation(null)
				.tag("TUTO_2_SHOWN")
				.build()
				.show();
	}

	/**
	 * Also re-run after returning from location settings, and each run replaces mConn and mConnPoi
	 * with new connections.
	 */
	private void checkLocationProviders() {
		LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

		boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// The connections are made either way, so the map still loads when a provider is turned on
		// later without going through the settings result. With both providers off, the GPS dialog
		// is shown. If showing throws, the timeout check is scheduled after 30 s instead.
		mConn = new ConnectionMapa(getActivity(), null, mConnListener);
		mConnPoi = new ConnectionPoi(getActivity(), null, mConnPoiListener);
		if (!networkEnabled && !gpsEnabled) {
			try {
				if (!mlocationDialog.isAdded()) {
					mlocationDialog.show(getActivity().getSupportFragmentManager(), "");
				}
			} catch (Exception e) {
				Log.d(this.getClass().toString(), e.toString());
				mHandlerLoc.postDelayed(mRunnableLoc, 30000);
			}
		} else {
			// With a provider on, mRunnableLoc decides after 12 s: no fix means the timeout
			// dialog, and a fix means it just dismisses the loading dialog.
			mHandlerLoc.postDelayed(mRunnableLoc, 12000);
		}
	}

	/**
	 * Requests the map from the activity's map fragment when it has not been
	 * obtained yet and the fine location permission is not granted.
	 */
	private void setUpMapIfNeeded() {
		// initViews calls this from onMapReady after mMapa is assigned, so along that path the
		// body is skipped.
		if (mMapa == null) {

			int permissionCheck = PermissionChecker.checkSelfPermission(getActivity(),
					Manifest.permission.ACCESS_FINE_LOCATION);

			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				supportMapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map);
				supportMapFragment.getMapAsync(this);

				if (mMapa != null)
				{
					mMapa.setMyLocationEnabled(true); // add a blue dot to map
				}
			}
		}


	}

	@Override
	public void onInfoWindowClick(Marker mMark) {

		this.mPoiPos = mMark.getPosition();

		if (siteMarkerMap.get(mMark.getTag().toString()) instanceof Poi) {
			Poi poi = (Poi) siteMarkerMap.get(mMark.getTag().toString());
			if (poi != null) {
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("poi", poi);
				FlowController.startActivity(getActivity(), FlowController.Activities.detail_poi, false, mBundle, false);
			}
		} else if (siteMarkerMap.get(mMark.getTag().toString()) instanceof User) {
			User user = (User) siteMarkerMap.get(mMark.getTag().toString());
			if (user != null) {
				//El usuario es este dispositivo?
				if (user.getHash().equals(Common.getStorage().getString("storageUserHash", ""))) {
					FlowController.startActivity(getActivity(), FlowController.Activities.profile, false, null, false);
				} else {
					Bundle mBundle = new Bundle();
					mBundle.putSerializable("extraUser", user);
					if (user != null && user.getGroups() != null && user.getGroups().size() > 0) {
						mBundle.putSerializable("extraHash", user.getGroups().get(0));
					}
					mBundle.putBoolean("fromMap", true);
					FlowController.startActivity(getActivity(), FlowController.Activities.user_detail, false, mBundle, false);
				}
			}
		}
	}

	@Override

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// Returning from the location settings screen.
			case RQ_LOCATION_RESULT:
				checkLocationProviders();
				break;
			case RQ_SEARCH:
			case RQ_QRSCANNER:
				if (resultCode == Activity.RESULT_OK) {
					data.getStringExtra("QR_DATA");
					((MainActivity) getActivity()).refreshMenu();
				}
				break;

			// Scanner results are parsed and used to join a group.
			case IntentIntegrator.REQUEST_CODE:
					IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
					handleResult(result);
				break;

			// 2606 is the request code used by onMapLongClick. POIs reload whatever the result
			// code; a new place removes no marker, so the flag AddPoiActivity sets is cleared.
			case 2606:
				Common.getStorage().putBoolean("deletePoi", false);
				mConnPoi.request();
				break;

			default:
				break;
		}

	}

	private boolean refreshing = false;

	/**
	 * Takes the last path segment of the scanned text as the group hash; for example, contents
	 * ending in /join/abc123 give abc123. A null result shows a toast.
	 */
	private void handleResult(IntentResult result) {
		if(result != null) {

			final String groupHash = Uri.parse(result.getContents()).getLastPathSegment();
			addUserToGroup(groupHash);

		}else
			Toast.makeText(getContext(), "No se ha leído nada", Toast.LENGTH_SHORT).show();
	}

	/**
	 * If a stored group has the hash, its chat opens directly with that group's name (the last
	 * match wins). Otherwise a join request with an invite body carrying the user's email is sent,
	 * but only when a user is stored; on success it stores the returned group, selects fragment 0
	 * and refreshes the menu.
	 */
	private void addUserToGroup(String groupHash) {
		ArrayList<GroupMenu> mList = Common.getStorage().getArrayList("groups", null);
		String name = "";
		boolean exist = false;
		if (mList != null) {
			for (GroupMenu menu : mList) {
				if (menu.getHash().equals(groupHash)) {
					exist = true;
					name = menu.getName();
				}
			}
		}
		if (!exist) {
			ConnectionUsersToGroupQR connUsersQR = new ConnectionUsersToGroupQR(getContext(), null, new ConnectionListener() {
				@Override
				public void onConnectionFail(AbstractConnection cf) {
				}

				@Override
				public void onConnectionComplete(AbstractConnection c) {
					ResponseQR response = (ResponseQR) c.getResponse();
					if (response != null && response.getGroup() != null) {
						Common.getStorage().putString("hashChat", response.getGroup().getHash());
						Common.getStorage().putString("nameChat", response.getGroup().getName());
						((MainActivity) getActivity()).selectFragment(0, null);
						((MainActivity) getActivity()).refreshMenu();
					}
				}
			}, groupHash);
			User user = Common.getStorage().getUser("storageUserEntity", null);
			if (user != null) {
				BodyInvite body = new BodyInvite();
				body.setInvite("true");
				body.setMail(user.getEmail());
				connUsersQR.setBodyInvite(body);
				connUsersQR.request();
			}
		} else {
			Common.getStorage().putString("hashChat", groupHash);
			Common.getStorage().putString("nameChat", name);
			((MainActivity) getActivity()).selectFragment(0, null);
		}
	}

	/**
	 * My-position animates to mZoom and resumes following, or shows an alert without a fix.
	 * Directions opens a maps query for the selected entity; if building it throws, for instance
	 * with nothing selected, the user's own position is used. Satellite toggles the map type and
	 * the icon.
	 */
	public void onClickB(View view) {
		switch (view.getId()) {
			case R.id.my_pos_bt:
				if (myLocation != null) {
					mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(myLocation.latitude, myLocation.longitude), mZoom));
					draggingMap = false;
					centerInUser = true;
				} else {
					AlertDialog.get(getString(R.string.a_location_ko), 0, 0).show(getActivity().getSupportFragmentManager(), null);
				}
				break;
			case R.id.directions:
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
			case R.id.satellite:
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

			case R.id.btnFab:
				// Creating a group requires a non-empty email confirmation; otherwise the confirm
				// dialog is shown unless it is already visible.
				if (mUser != null && !TextUtils.isEmpty(mUser.getEmailConfirmed())) {
					FlowController.startActivity(getActivity(), FlowController.Activities.create_group, false, null, false);
				} else {
					try {
						if (!mDialogConfirmed.isVisible()) {
							mDialogConfirmed.show(getActivity().getSupportFragmentManager(), "");
						}
					} catch (Exception e) {
						Common.logDebug("WelmeRia", "Dialog already added");
					}
				}
				break;
			default:
				break;
		}
	}

	int unpluggedTicks = 1;
	int mapResponseCount = -1;

	/**
	 * Sends a map request only when more than 10000 ms have passed since the stored lastTime and
	 * the app is running, then always reposts itself. For example, the first fix in mapIsReady
	 * writes lastTime just before the first run, so that run skips and a later tick sends.
	 */
	Runnable mHandlerTask = new Runnable() {
		@Override
		public void run() {
			Calendar lastTime = Calendar.getInstance();
			lastTime.setTimeInMillis(Common.getStorage().getLong("lastTime", 0));
			Calendar c = Calendar.getInstance();
			if ((c.getTimeInMillis() - lastTime.getTimeInMillis()) > 10000 && Common.isAppRunning(getActivity())) {
				try {
					if (Common.isPowerConnected(getActivity())) {
						Common.getStorage().putLong("lastTime", c.getTimeInMillis());
						mConn.request();
					} else {
						// When not plugged in, a request goes out only on every sixth eligible tick.
						// Starting from unpluggedTicks = 1, ticks 1 to 5 count it up to 6 and the sixth tick
						// sends and resets it. At the 10 s interval that is about one attempt a
						// minute. lastTime is not written on skipped ticks, so every tick stays
						// eligible.
						if (unpluggedTicks == 6) {
							Common.getStorage().putLong("lastTime", c.getTimeInMillis());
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
			mHandlerConn.postDelayed(mHandlerTask, INTERVAL);
		}
	};

	@Override
	public View.OnClickListener getClickListener(AlertDialog dialog) {
		switch (dialog.getRequestCode()) {
			case RQ_TIMEOUT:
				return mLocationListener;
			case RQ_ALERT_LOCATION:
				return mLocationListener;
			case RQ_CONFIRM:
				return mConfirmListener;
			case RQ_TUTORIAL:
				return mTutorialListener;
			case RQ_ALERT_OK:
				return mAlertOkListener;
			default:
				break;
		}

		return null;
	}

	@Override
	public void onLocationChanged(Location location) {

		myLocation = new LatLng(location.getLatitude(), location.getLongitude());
		Log.d("LOCATION_UPDATE", "NEW LOCATION UPDATE");
		if (mMyMarker != null && mMyMarker.isVisible()) {
			mMyMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
			if (!draggingMap && centerInUser) {
				mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15));
			}
		} else {

			addUserPoi();

			if (mMarkerActual == null && mPoiPos == null && !draggingMap) {
				mMapa.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15));
			}
			if (mFirst) {

				if (mPoiPos != null) {
					mMapa.animateCamera(CameraUpdateFactory
							.newLatLngZoom(mPoiPos, 15));
				} else {
					mMapa.animateCamera(CameraUpdateFactory
							.newLatLngZoom(myLocation, 15));
				}
				mFirst = false;

				try {
					mConn = new ConnectionMapa(getActivity(), null, mConnListener);
					Calendar c = Calendar.getInstance();
					Common.getStorage().putLong("lastTime", c.getTimeInMillis());
					mConn.request();
				} catch (Exception e) {
					Log.e("Error anonymous", "Error conexion");
				}

			}
			if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
		}
	}

	@Override
	public void onResult(List<Address> addresses, Object extras) {
		if (addresses != null && addresses.size() > 0) {
			if (mDialog != null && mDialog.isVisible()) {
				mDialog.dismiss();
			}
		}
	}

	/**
	 * A response with a null user list leaves user markers as they are, while an empty list
	 * reaches addUsers, which removes them all. The own marker is then rebuilt from the current
	 * mBitmap and myLocation.
	 */
	public void prepareMap() {

		if (mResp != null && mResp.getUsuarios() != null) {

			// Each refresh drops the selection, hiding the directions button.
			clearSelection();
			mMarkerActual = null;

			// Add the poi and the drawables
			addUsers(mResp);
		}

		if (siteMarkerMap == null) {
			siteMarkerMap = new HashMap<>();
		}

		if (myLocation != null) {
			// The old own marker is removed first so that addUserPoi leaves a single copy.
			if (mMyMarker != null && mMyMarker.isVisible()) {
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
	 * Scratch options reused by addUsers, addUser and addPois before each checkMarkerMap call.
	 */
	MarkerOptions mMarkerOptions;

	private void addUsers(ResponseMapa resp) {
		try {
			mLoadingDialog.dismiss();
		} catch (Exception e) {
			Common.logError("Error Dialog", "Problems with dismissing " + e);
		}


		if (resp.getUsuarios() != null && !resp.getUsuarios().isEmpty()) {


			// This reconciles user markers with the response. A marker is dropped when its hash is
			// missing from the response or its stored entity no longer equals the user returned under
			// that hash. Dropped users are then re-added below with fresh icons.
			Iterator it = usersMarkers.entrySet().iterator();
			List<String> hashesToRemove = new ArrayList<String>();

			while (it.hasNext()) {
				Map.Entry pair = (Map.Entry) it.next();
				boolean contains = false;
				boolean update = false;
				for (User user : resp.getUsuarios()) {
					if (pair.getKey().equals(user.getHash())) {
						contains = true;
					}
					if (contains) {
						if (!siteMarkerMap.get(pair.getKey().toString()).equals(user)) {
							update = true;
						}
						// Only the matching user is compared, not the ones listed after it.
						break;
					}

				}

				if (!contains || update) {
					hashesToRemove.add((String) pair.getKey());
				}
			}

			for (String hash : hashesToRemove) {
				// Removal happens after the iteration, since removing entries while iterating
				// entrySet would throw ConcurrentModificationException.
				usersMarkers.get(hash).remove();
				usersMarkers.remove(hash);
				siteMarkerMap.remove(hash);
			}


			// Users without a last position are skipped. Coordinate index 0 is used as latitude
			// and index 1 as longitude. Anonymous users, flagged by the string "true", are drawn
			// at once. Others wait for a 50x50 image download; a failed download falls back to the
			// ic_user icon, and a cancelled one adds nothing.
			for (final User user : resp.getUsuarios()) {

				if (user.getLastPosition() != null) {
					boolean anonymous = false;

					if (user.getIsAnonymous() != null && user.getIsAnonymous().equals("true")) {
						anonymous = true;
						View markerView = prepareUserAnonymousPoi(user);
						mMarkerOptions = new MarkerOptions()
								.icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(), markerView)))
								.alpha(1.0f)
								.position(new LatLng(Double.parseDouble(user.getLastPosition().getCoordinates().get(0)), Double.parseDouble(user.getLastPosition().getCoordinates().get(1))));
						// A hash already present moves its existing marker rather than adding a
						// second one.
						checkMarkerMap(
								mMarkerOptions,
								user);
					}

					if (!anonymous) {

						if (user.getImg() == null) {
							Bitmap loadedImage = BitmapFactory.decodeResource(getActivity().getResources(),
									R.mipmap.ic_user);
							addUser(user, loadedImage);
						} else {
							ImageLoader.getInstance().loadImage(user.getImg().getOriginal(), new ImageSize(50, 50),
									new ImageLoadingListener() {

										@Override
										public void onLoadingStarted(String imageUri, View view) {

										}

										@Override
										public void onLoadingFailed(String paramString,
																	View paramView, FailReason paramFailReason) {

											Bitmap loadedImage = BitmapFactory.decodeResource(getActivity().getResources(),
													R.mipmap.ic_user);
											addUser(user, loadedImage);

										}

										@Override
										public void onLoadingComplete(String imageLoadingUri, View imageLoadingView,
																	  Bitmap loadedImage) {
											addUser(user, loadedImage);
										}

										@Override
										public void onLoadingCancelled(String paramString,
																	   View paramView) {

										}
									});
						}
					}
				}
			}
		} else {
			// A null or empty user list clears every user marker and its entity.
			if (!usersMarkers.isEmpty()) {
				Iterator it = usersMarkers.entrySet().iterator();
				List<String> hashesToRemove = new ArrayList<>();
				while (it.hasNext()) {
					Map.Entry pair = (Map.Entry) it.next();
					hashesToRemove.add((String) pair.getKey());
				}
				for (String hash : hashesToRemove) {
					usersMarkers.get(hash).remove();
					usersMarkers.remove(hash);
					siteMarkerMap.remove(hash);
				}
			}
		}
	}

	/**
	 * Any exception, such as an unparsable coordinate, is logged and that user gets no marker.
	 */
	private void addUser(User user, Bitmap loadedImage) {
		try {
			View markerView = prepareUserPoi(user, loadedImage);

			mMarkerOptions = new MarkerOptions()
					.icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(), markerView)))
					.alpha(1.0f)
					.position(new LatLng(Double.parseDouble(user.getLastPosition().getCoordinates().get(0)), Double.parseDouble(user.getLastPosition().getCoordinates().get(1))));
			checkMarkerMap(
					mMarkerOptions,
					user);
		} catch (Exception e) {
			Common.logError("Error", e + "");
		}
	}


	/**
	 * Draws the current user in the main map
	 */
	public void addUserPoi() {
		try {
			View markerView = prepareUserPoi(mUser, mBitmap);

			mMyMarker = mMapa.addMarker(new MarkerOptions()
					.icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(), markerView)))
					.alpha(1.0f)
					.position(myLocation)
			);

			if (siteMarkerMap == null) {
				siteMarkerMap = new HashMap<>();
			}
			mMyMarker.setTag(mUser.getHash());
		} catch (Exception e) {
			Common.logError("Error", e + "");
		}
	}


	/**
	 * Creates a marker view with the user's image over the group background
	 */
	private View prepareUserPoi(User user, Bitmap loadedImage) {

		// A null image falls back to ic_user. markerView stays null only if the failure happens
		// before inflation.
		View markerView = null;
		try {
			if (loadedImage == null) {
				loadedImage = BitmapFactory.decodeResource(getActivity().getResources(),
						R.mipmap.ic_user);
			}

			Bitmap mutableBitmap = loadedImage.copy(Bitmap.Config.ARGB_8888, true);
			Canvas c = new Canvas(mutableBitmap);

			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			markerView = inflater.inflate(R.layout.custom_marker, null);

			LinearLayout linMarker = markerView.findViewById(R.id.lin_marker);

			ImageView imgMarker = markerView.findViewById(R.id.img_marker);

			if (getActivity() != null) {
				// Other users with groups get their first group's colour; a stale position (per
				// Common.oldPosition) lowers the pin alpha to 90 of 255 and the picture to 0.9.
				// The device user and users without groups get the default pin.
				if (user.getGroups() != null && !user.getHash().equals(mUser.getHash())) {
					Drawable mark = Common.getColor(getActivity(), user.getGroups().get(0));
					if (Common.oldPosition(user)) {
						mark.setAlpha(90);
						imgMarker.setAlpha(0.9f);
					} else {
						mark.setAlpha(250);
						imgMarker.setAlpha(1f);
					}
					linMarker.setBackground(mark);
				} else {
					linMarker.setBackground(ContextCompat.getDrawable(getActivity(), R.mipmap.poi_user_0));
				}
			}

			imgMarker.setImageBitmap(loadedImage);

			Paint paint = new Paint();
			paint.setTextSize(12);
			paint.setColor(Color.BLACK);

			c.drawBitmap(mutableBitmap, 0, 0, paint);
		} catch (Exception e) {
			Common.logError("Error", e + "");
			// A failure only skips the rest of this view: the layout's default pin and picture
			// stay, or the caller skips the marker when the view was not inflated yet.
		}

		return markerView;
	}

	/**
	 * Creates a view with the anonymous image
	 */
	private View prepareUserAnonymousPoi(User user) {

		// Unlike prepareUserPoi, nothing is caught here; exceptions propagate through addUsers and
		// prepareMap into mConnListener's catch. The colour comes from the first valid group
		// rather than the first one.
		View markerView = null;

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		markerView = inflater.inflate(R.layout.custom_anon_marker, null);

		ImageView imgMarker = markerView.findViewById(R.id.img_marker);

		if (getActivity() != null) {

			if (user.getGroups() != null && !user.getHash().equals(mUser.getHash())) {
				Drawable image = Common.getColorAnon(getActivity(), Common.getFirstValidGroup(user.getGroups()));

				if (Common.oldPosition(user)) {
					image.setAlpha(90);
					imgMarker.setAlpha(90);
				}
				imgMarker.setImageDrawable(image);
			}
		}

		return markerView;
	}


	/**
	 * POIs are reconciled by hash presence only, without the equality check used for users.
	 * Existing POIs are just moved and keep their icon; only new hashes get the group colour.
	 * Index 0 of the location is latitude and index 1 is longitude.
	 */
	private void addPois(ResponsePoi resp) {
		try {
			mLoadingDialog.dismiss();
		} catch (Exception e) {
			Common.logError("Error Dialog", "Problems with dismissing " + e);
		}

		if (resp.getPois() != null && !resp.getPois().isEmpty()) {

			Iterator it = markerMap.entrySet().iterator();
			List<String> hashesToRemove = new ArrayList<String>();

			while (it.hasNext()) {
				Map.Entry pair = (Map.Entry) it.next();
				boolean contains = false;
				for (Poi poi : resp.getPois()) {
					if (pair.getKey().equals(poi.getHash())) {
						contains = true;
					}
				}
				if (!contains) {
					hashesToRemove.add((String) pair.getKey());
				}
			}

			// Removal happens after the iteration so that markerMap is not modified while its
			// entry set is being iterated.
			for (String hash : hashesToRemove) {
				markerMap.get(hash).remove();
				markerMap.remove(hash);
				siteMarkerMap.remove(hash);
			}

			ArrayList<GroupMenu> mListGroups = Common.getStorage().getArrayList("groups", null);

			for (Poi poi : resp.getPois()) {
				int resId = Common.getPoiColor(Common.findGroup(poi, mListGroups));

				mMarkerOptions = new MarkerOptions()
						.icon(BitmapDescriptorFactory.fromResource(resId))
						.alpha(1.0f)
						.position(new LatLng(Double.parseDouble(poi.getLoc().get(0)), Double.parseDouble(poi.getLoc().get(1))));
				checkMarkerMap(mMarkerOptions, poi);

			}

		} else {
			// A null or empty POI list removes every POI marker and its entity.
			if (!markerMap.isEmpty()) {
				Iterator it = markerMap.entrySet().iterator();
				List<String> hashesToRemove = new ArrayList<String>();
				while (it.hasNext()) {
					Map.Entry pair = (Map.Entry) it.next();
					hashesToRemove.add((String) pair.getKey());
				}
				for (String hash : hashesToRemove) {
					markerMap.get(hash).remove();
					markerMap.remove(hash);
					siteMarkerMap.remove(hash);
				}
			}
		}

	}

	/**
	 * Adds a marker for the entity, or moves the existing one.
	 */
	private void checkMarkerMap(MarkerOptions marker, ObjetoPoi poi) {
		// A new hash adds a marker, tags it and records it in siteMarkerMap and in the map for its
		// kind. A known hash moves the existing marker, keeps its icon and replaces the stored
		// entity. An open info window is hidden and shown again so getInfoContents rebuilds it.
		// For users, addUsers has already dropped changed entities, so this branch sees only
		// unchanged ones.
		boolean isUser = poi instanceof User;
		String hash = isUser ? ((User) poi).getHash() : ((Poi) poi).getHash();
		if (!siteMarkerMap.containsKey(hash)) {
			mMarker = mMapa.addMarker(marker);
			mMarker.setTag(hash);
			siteMarkerMap.put(hash, poi);
			if (isUser) {
				usersMarkers.put(hash, mMarker);
			} else {
				markerMap.put(hash, mMarker);
			}
		} else {
			if (isUser) {
				usersMarkers.get(hash).setPosition(marker.getPosition());
				if (usersMarkers.get(hash).isInfoWindowShown()) {
					usersMarkers.get(hash).hideInfoWindow();
					usersMarkers.get(hash).showInfoWindow();
					usersMarkers.get(hash).showInfoWindow();
				}
			} else {
				markerMap.get(hash).setPosition(marker.getPosition());
				if (markerMap.get(hash).isInfoWindowShown()) {
					markerMap.get(hash).hideInfoWindow();
					markerMap.get(hash).showInfoWindow();
				}
			}

			siteMarkerMap.put(hash, poi);
		}
	}

	/**
	 * Variant for an existing marker: it records the entity under the marker's tag and the marker
	 * under the hash in markerMap, or moves the stored marker when the hash is known.
	 */
	private void checkMarkerMap(Marker marker, ObjetoPoi poi) {
		String hash = poi instanceof User ? ((User) poi).getHash() :
				((Poi) poi).getHash();
		if (!siteMarkerMap.containsKey(hash)) {
			siteMarkerMap.put(marker.getTag().toString(), poi);
			markerMap.put(hash, marker);
		} else {
			markerMap.get(hash).setPosition(marker.getPosition());
		}
	}

	@Override
	public void onMapLongClick(LatLng latLng) {
		if (mUser != null && !TextUtils.isEmpty(mUser.getEmailConfirmed())) {
			Bundle mBundle = new Bundle();
			mBundle.putParcelable("extraLatLng", latLng);
			Intent intent = new Intent(getContext(), AddPoiActivity.class);
			intent.putExtras(mBundle);
			startActivityForResult(intent, 2606);

		} else {
			mDialogConfirmed.show(getActivity().getSupportFragmentManager(), "");
		}
	}



	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.i("welmeria", "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());

	}

	@Override
	public void onMapClick(LatLng latLng) {
		try {
			clearSelection();
		} catch (Exception e) {
			Log.e("WelmeRia", "map not ready " + e);
		}
	}

	private void clearSelection() {
		if (mRoutes != null) {
			mRoutes.setVisibility(View.GONE);
		}
		mMyLoc.setVisibility(View.VISIBLE);
		mMarkerActual = null;
	}


	@Override
	public boolean onMarkerClick(Marker marker) {
		selectedMarker = marker;
		Projection proj = mMapa.getProjection();
		Point markerPoint = proj.toScreenLocation(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude));
		Point mapCenterPoint = new Point(markerPoint.x, markerPoint.y - 100);
		LatLng mapCenterLatLng = proj.fromScreenLocation(mapCenterPoint);

		mMarkerActual = siteMarkerMap.get(marker.getTag().toString());

		if (mMarkerActual instanceof User) {

			if (mMarkerActual.extra3() != null && mMarkerActual.extra3().equals("false")) {
				marker.showInfoWindow();
			}
		} else if (mMarkerActual != null) {
			marker.showInfoWindow();
		}


		CameraUpdate center = CameraUpdateFactory.newLatLng(mapCenterLatLng);
		mMapa.moveCamera(center);

		mRoutes.setVisibility(View.VISIBLE);

		return true;
	}


	/**
	 * Renders a view into a bitmap sized to the view's measured size
	 */
	public static Bitmap createDrawableFromView(Context context, View view) {
		// The context must be an Activity for the cast. The view is laid out in a screen-sized box
		// and the bitmap takes the measured size of its content.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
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
	 * Requests users and POIs immediately, ignoring both throttles; mapResponseCount is not
	 * changed by this call.
	 */
	public void refreshData() {
		mConn.request();
		mConnPoi.request();
		((MainActivity) getActivity()).refreshMenu();

	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in without placing the call, and nothing
	 * happens when no app handles it.
	 */
	public void dialPhoneNumber(String phoneNumber) {
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + phoneNumber));
		if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
			startActivity(intent);
		}
	}

}
