/*
 * Screen for creating or editing a point of interest at a map position. It fills the form from an
 * optional "poi" extra, takes the position from "extraLatLng" or falls back to the edited point's
 * stored location, and reverse-geocodes it to show a street. The user picks a group from a
 * filtered list dialog and may attach an image, which goes through capture or picking, orientation
 * fix or resize, cropping and upload. The returned image hash is kept in mImage and sent with the
 * group id, position and geocoded address when attemptCreate saves. Save and delete report back to
 * the caller through setResult before finish.
 */
package com.welmeria.app.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.welmeria.app.R;
import com.welmeria.app.adapter.AdapterListDialog;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionCrearPoi;
import com.welmeria.app.connection.ConnectionDeletePoi;
import com.welmeria.app.connection.ConnectionImage;
import com.welmeria.app.connection.ConnectionUsersGroup;
import com.welmeria.app.fragment.dialog.ListDialog;
import com.welmeria.app.geo.GeoUtils;
import com.welmeria.app.model.BodyPoi;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.ObjetoFilter;
import com.welmeria.app.model.Poi;
import com.welmeria.app.model.ResponseCrearPoi;
import com.welmeria.app.model.ResponseImage;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;
import com.welmeria.app.util.ConnectionConstants;
import com.welmeria.app.util.CustomCropertino.Croperino;
import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * Acts as its own click listener, reverse-geocoding listener and list-dialog factory, so the group
 * dialog asks this activity for its adapter and item listener by request code.
 */
public class AddPoiActivity extends AbstractActivity implements View.OnClickListener, GeoUtils.OnLocationReverseListener,
        ListDialog.ListDialogFactory {


    private EditText mDesc;
    TextView mLocation;
    private TextView mStreet;
    private EditText mNamePoi;

    Button mSave;
    Button mRemove;
    private Button mGroup;
    /**
     * Point being edited, or null when creating; that null also decides whether a saved point is
     * returned to the caller.
     */
    Poi mPoi;
    /**
     * Hash of the attached image, taken from an edited point's avatar or from an upload response,
     * and sent as the image of the request body.
     */
    String mImage;
    GeoUtils mGeoUtils;
    ImageView mImg;
    Toolbar mToolbar;

    private LatLng mLatLng;
    private User mUser;
    private Uri uri;
    /**
     * Id of the chosen group, sent as the group of the request body; null until a group is
     * accepted or an edited point has one.
     */
    private String mGroupId;
    /**
     * Identifies the group dialog in getAdapter and getItemClickListener.
     */
    private final static int RQ_GROUP = 1;
    private ListDialog mDialogGroups;
    private String mAddress;
    private ProgressBar imgProgress;
    private ConnectionImage mConnImage;
    /**
     * Target length in pixels for the shorter side of a gallery image before it is cropped.
     */
    public final static int IMAGE_RES = 1024;
    /**
     * "file:" URI string of the camera temp file, parsed back into uri when the camera returns.
     */
    private String mCurrentPhotoPath;
    /**
     * Uri of the file that connImageRequest uploads; kept in instance state so it survives
     * recreation while another activity is in front.
     */
    private Uri mFileUri;
    /**
     * Create connection by default; initViews replaces it with one bound to the point hash when
     * editing.
     */
    private ConnectionCrearPoi mConn;
    private ConnectionUsersGroup mConnUsers;

    /**
     * On a non-null response in edit mode, copies the returned fields into a new Poi and returns
     * it as the "poi" extra with RESULT_OK. Both modes then set the deletePoi storage flag and
     * close. The save button is re-enabled at the end in every case, so a null response leaves the
     * form usable again.
     */
    private AbstractConnection.ConnectionListener mConnListener = new AbstractConnection.ConnectionListener() {
        @Override
        public void onConnectionComplete(AbstractConnection connection) {
            final ResponseCrearPoi response = (ResponseCrearPoi) connection.getResponse();
            if (response != null) {
                if (mPoi != null) {
                    // Reuses the launching intent, so the caller receives its own extras plus the
                    // updated point.
                    Intent resultIntent = getIntent();
                    Poi p = new Poi();
                    p.setHash(response.getHash());
                    p.setLoc(response.getLoc());
                    p.setRegDate(response.getRegDate());
                    p.setDescription(response.getDescription());
                    p.setGroup(response.getGroup());
                    p.setName(response.getName());
                    p.setStreet(response.getStreet());
                    p.setUser(response.getUser());
                    p.setAvatar(response.getAvatar());
                    resultIntent.putExtra("poi", p);
                    setResult(RESULT_OK, resultIntent);
                }
                Common.getStorage().putBoolean("deletePoi", true);
                finish();
            }
            findViewById(R.id.save_button).setEnabled(true);
        }

        @Override
        public void onConnectionFail(AbstractConnection connection) {
            Toast.makeText(AddPoiActivity.this, getString(R.string.network_error_abstract), Toast.LENGTH_SHORT).show();
            findViewById(R.id.save_button).setEnabled(true);
        }
    };
    /**
     * Accepts a group only when it has a hash. With poiData "system" the group must also be
     * flagged system; "nobody" shows a permission toast; any other poiData value is accepted.
     * Without poiData, the group's canPoi flag decides. An accepted group sets both mGroupId and
     * the button text.
     */
    private AdapterView.OnItemClickListener mGroupItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ListView lv = (ListView) parent;
            GroupMenu item = (GroupMenu) lv.getItemAtPosition(position);
            if (item.getHash() != null) {
                if(item.getPoiData() != null) {
                    switch(item.getPoiData()) {
                        case "system":
                            if(item.isSystem()) {
                                mGroupId = item.id();
                                mGroup.setText(item.getName());
                            }
                            break;
                        case "nobody":
                            Toast.makeText(getApplicationContext(),"No tiene permiso para crear un POI en este grupo",Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            mGroupId = item.id();
                            mGroup.setText(item.getName());
                            break;
                    }
                } else {
                    if (item.isCanPoi()) {
                        mGroupId = item.id();
                        mGroup.setText(item.getName());
                    } else Toast.makeText(getApplicationContext(),"No tiene permiso para crear un POI en este grupo",Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_poi);

        mConn = new ConnectionCrearPoi(this, null, mConnListener);

        mUser = Common.getStorage().getUser("storageUserEntity", null);
        initViews();
    }

    private void initViews() {
        mToolbar = findViewById(R.id.appbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Up navigation only finishes, so the caller receives no result set here.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        imgProgress = findViewById(R.id.img_progress);
        mLocation = findViewById(R.id.location);
        mStreet = findViewById(R.id.street);
        mNamePoi = findViewById(R.id.poi_name);
        mDesc = findViewById(R.id.description);
        mGroup = findViewById(R.id.select_group_button);
        mRemove = findViewById(R.id.remove_button);
        mSave = findViewById(R.id.save_button);
        TextView title = mToolbar.findViewById(R.id.title_text);
        ImageView groupImg = mToolbar.findViewById(R.id.group_img_tool);
        groupImg.setVisibility(View.GONE);
        mImg = findViewById(R.id.poi_img);
        mSave.setVisibility(View.VISIBLE);
        // A Serializable "poi" extra switches to edit mode. getExtras() is read without a null
        // check, so the launching intent needs extras in both modes.
        if (getIntent().getExtras().getSerializable("poi") != null) {
            mPoi = (Poi) getIntent().getExtras().getSerializable("poi");
            mConn = new ConnectionCrearPoi(this, null, mConnListener, mPoi.getHash());
            title.setText(getString(R.string.edit_poi, mPoi.getName()));

            // The stored loc list holds latitude at index 0 and longitude at index 1, the same
            // order attemptCreate sends. This text is replaced below once mLatLng is known.
            mLocation.setText(getString(R.string.location, mPoi.getLoc().get(0) + ", " + mPoi.getLoc().get(1)));
            mStreet.setText(getString(R.string.street, mPoi.getStreet()));
            mNamePoi.setText(mPoi.getName());
            mDesc.setText(mPoi.getDescription());
            mRemove.setVisibility(View.VISIBLE);

            if (mPoi.getGroup() != null) {
                mGroup.setText(mPoi.getGroup().getName());
                mGroupId = mPoi.getGroup().id();
            }

            // The image is shown only when the avatar has a non-empty large thumbnail. Its hash
            // goes into mImage, so saving without a new upload keeps the same image.
            if (mPoi.getAvatar()!=null && !mPoi.getAvatar().getThumbnails().getLarge().isEmpty()) {
                Glide.with(this).load(mPoi.getAvatar().getOriginal()).into(mImg);
                mImage = mPoi.getAvatar().getHash();
            }
        } else {
            title.setText(getString(R.string.title_activity_add_poi));
            mRemove.setVisibility(View.GONE);
        }

        // A passed position wins. Otherwise the edited point's stored coordinates are parsed,
        // which needs mPoi, so creating requires extraLatLng.
        mLatLng = getIntent().getExtras().getParcelable("extraLatLng");

        if (mLatLng == null) {
            mLatLng = new LatLng(Double.valueOf(mPoi.getLoc().get(0)), Double.valueOf(mPoi.getLoc().get(1)));
        }
        // Only the latitude goes through the location format string; the longitude is appended
        // after it.
        mLocation.setText(getString(R.string.location, String.valueOf(mLatLng.latitude)) + ", " + String.valueOf(mLatLng.longitude));

        // reverseLocation takes a Location, so the position is wrapped in one. The answer arrives
        // in onResult, which fills mAddress and the street text.
        Location loc = new Location("Test");
        loc.setLatitude(mLatLng.latitude);
        loc.setLongitude(mLatLng.longitude);
        mGeoUtils = new GeoUtils(this);
        mGeoUtils.reverseLocation(loc, null, this);


        // The dialog gets its adapter and click listener back from this activity through
        // getAdapter and getItemClickListener, keyed by RQ_GROUP.
        mDialogGroups = ListDialog.get(getString(R.string.select_group), RQ_GROUP);

        mImg.setOnClickListener(this);
    }


    /**
     * Dispatches by view id. Save disables its button before validation, so a second tap cannot
     * send a duplicate request; attemptCreate or the connection listener re-enables it. The image
     * view opens the image flow.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_group_button:
                if(!mDialogGroups.isVisible()) mDialogGroups.show(getSupportFragmentManager(), "");
                break;
            case R.id.save_button:
                    findViewById(R.id.save_button).setEnabled(false);
                    attemptCreate();
                break;
            case R.id.remove_button:
                // The remove button is visible only in edit mode, so mPoi is set here. A
                // successful delete returns result code 20 and closes; a failed one does nothing.
                final ConnectionDeletePoi deletePoi = new ConnectionDeletePoi(this, null, new AbstractConnection.ConnectionListener() {
                    @Override
                    public void onConnectionComplete(AbstractConnection connection) {
                        setResult(20);
                        finish();
                    }

                    @Override
                    public void onConnectionFail(AbstractConnection connection) {

                    }
                }, mPoi.getHash());
                deletePoi.request();
                break;
            case R.id.poi_img:
                selectImage();

                break;
        }
    }

    @Override
    public void onResult(List<Address> list, Object ob) {
        if (list != null && list.size() > 0) {
            Address addr = list.get(0);
            String address = addr.getAddressLine(0) + " " + addr.getLocality() + ", " + addr.getCountryName();
            mAddress = address;
            mStreet.setText(getString(R.string.street, address));
        }
    }

    @Override
    public void onError(Exception e, Object ob) {

    }

    @Override
    public BaseAdapter getAdapter(ListDialog dialog) {
        switch (dialog.getRequestCode()) {
            case RQ_GROUP:
                ArrayList<GroupMenu> groups = Common.getStorage().getArrayList("groups", new ArrayList<GroupMenu>());
                ArrayList<ObjetoFilter> offered = new ArrayList<>();
                for (GroupMenu o : groups)
                    if (o.getPoiData() == null || (o.getPoiData().equals("system") && o.isSystem()))
                        offered.add(o);
                GroupMenu noGroup = new GroupMenu();
                noGroup.setName(getString(R.string.no_group));
                noGroup.setHash(null);
                offered.add(0,noGroup);
                return new AdapterListDialog(this, offered, RQ_GROUP);
        }
        return null;
    }

    @Override
    public AdapterView.OnItemClickListener getItemClickListener(ListDialog dialog) {
        switch (dialog.getRequestCode()) {
            case RQ_GROUP:
                return mGroupItemListener;
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Validates only that the name is non-empty. On failure it focuses the name field and
     * re-enables save. Otherwise it builds the body from description, group id, position, geocoded
     * address and image hash, and sends it through mConn, whose listener handles the outcome.
     */
    public void attemptCreate() {
        // Reset errors.
        mNamePoi.setError(null);

        // Store values at the time of the create attempt.
        String poiName = mNamePoi.getText().toString();

        System.out.println("POI name: " + poiName);
        boolean cancel = false;
        View focusView = null;

        // Check for a valid poi name.
        if (TextUtils.isEmpty(poiName)) {
            mNamePoi.setError(getString(R.string.error_invalid_name));
            focusView = mNamePoi;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
            mSave.setEnabled(true);
        } else {
            // Latitude first, then longitude, matching how initViews reads the stored loc.
            ArrayList<String> loc = new ArrayList<>();
            loc.add(String.valueOf(mLatLng.latitude));
            loc.add(String.valueOf(mLatLng.longitude));

            System.out.println("mGroupId: " + mGroupId);
            BodyPoi poi = new BodyPoi(mDesc.getText().toString(), mGroupId, loc, poiName, mAddress, mImage);
            mConn.setBody(poi);
            mConn.request();
        }
    }

    private void selectImage() {
        final CharSequence[] items = {
                getString(R.string.take_photo), getString(R.string.choose_gallery), getString(R.string.negative)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.selecciona_opcion));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (items[item].equals(getString(R.string.take_photo))) {

                    if(ContextCompat.checkSelfPermission(AddPoiActivity.this.getApplicationContext(), Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(AddPoiActivity.this.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED) {
                        startCameraIntent();

                    } else {
                        ActivityCompat.requestPermissions(AddPoiActivity.this, new String[]{
                                Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        }, CAMERA_PERMISSION);
                    }

                } else if (items[item].equals(getString(R.string.choose_gallery))) {

                    if(ContextCompat.checkSelfPermission(AddPoiActivity.this.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(AddPoiActivity.this, new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        }, GALLERY_PERMISSION);
                    } else startGalleryIntent();

                } else if (items[item].equals(getString(R.string.negative))) {
                    dialog.dismiss();
                }
            }
        });

        // With camera, read and write storage granted, this opens the EasyImage chooser for camera
        // or gallery. Otherwise it requests all three under CAMERA_PERMISSION, and
        // onRequestPermissionsResult opens the chooser once they are granted. Either way the
        // picked file comes back through the EasyImage branch of onActivityResult.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            EasyImage.openChooserWithGallery(this, getString(R.string.selecciona_opcion), 0);
        } else {
            ActivityCompat.requestPermissions(mContext, new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, CAMERA_PERMISSION);
        }
    }

    /**
     * Launches the camera only if some app handles the capture intent and the temp file was
     * created. The FileProvider content URI lets the camera app write into this app's storage. The
     * result comes back under RQ_PHOTO, where mCurrentPhotoPath locates the file.
     */
    private void startCameraIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File

            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.welmeria.android.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                startActivityForResult(takePictureIntent, RQ_PHOTO);
            }
        }
    }

    private void startGalleryIntent() {
        // The result returns under RQ_IMAGE with the picked content URI in the data.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_file)), RQ_IMAGE);
    }

    public Uri getOutputMediaFileUri(int type) {
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /**
     * The activity may be destroyed while the camera, cropper or chooser is in front, so the
     * upload target is saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("file_uri", mFileUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mFileUri = savedInstanceState.getParcelable("file_uri");
    }

    /**
     * Returns a timestamped file named IMG_yyyyMMdd_HHmmss.jpg in a "welmeria" folder under public
     * Pictures. It returns null when the folder cannot be created or when type is anything but 1.
     */
    private static File getOutputMediaFile(int type) {

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "welmeria");

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("welmeria", "Oops! Failed create "
                        + "welmeria" + " directory");
                return null;
            }
        }
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File mediaFile;
        if (type == 1) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        } else {
            return null;
        }

        return mediaFile;
    }

    /**
     * createTempFile adds a unique part between prefix and suffix, so two captures in the same
     * second get distinct files. The "file:" prefix makes Uri.parse give back the plain path from
     * getPath().
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path for use once the camera returns
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    /**
     * Decodes the whole file, rotates it by angle with filtering and writes it to photo.jpg
     * through saveImage. It replaces uri so the crop step uses the upright copy; for example, a
     * 4000×3000 capture tagged ROTATE_90 becomes 3000×4000.
     */
    private void rotateImage(Uri uri, float angle) {
        Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
        Matrix matrix = new Matrix();

        matrix.postRotate(angle);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        this.uri = saveImage(rotatedBitmap, "photo.jpg");
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to image_name under /sdcard/Welmeria, deleting an
     * older file of that name first, and returns its file URI. Callers always pass photo.jpg, so
     * each new image overwrites the previous working copy. A write exception is only printed, and
     * the URI is still returned.
     */
    private Uri saveImage(Bitmap finalBitmap, String image_name) {

        File outFile;
        String root = Environment.getExternalStorageDirectory().toString() + "/Welmeria";
        File myDir = new File(root);
        if (!myDir.exists()) {
            myDir = new File("/sdcard/Welmeria/");
            myDir.mkdirs();
        } else {
            myDir.delete();
            try {
                myDir.createNewFile();
            } catch (IOException e) {
            }
        }
        outFile = new File(new File("/sdcard/Welmeria/"), image_name);
        if (outFile.exists()) {
            outFile.delete();

        }
        try {
            FileOutputStream out = new FileOutputStream(outFile);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Uri.fromFile(outFile);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == RQ_PHOTO) {

                // Parses the "file:" string stored by createImageFile, so getPath() yields the
                // path ExifInterface needs.
                uri = Uri.parse(mCurrentPhotoPath);
                ExifInterface exif = null;
                try {
                    exif = new ExifInterface(uri.getPath());
                    // Only 90, 180 and 270 degree orientations are corrected; undefined, normal
                    // and mirrored ones leave the file as is. An EXIF read error skips rotation
                    // and still crops the original file.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED);
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotateImage(uri, 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotateImage(uri, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotateImage(uri, 270);
                            break;
                    }
                } catch (IOException e) {

                }
                // The cropped result comes back in the REQUEST_CROP_PHOTO branch.
                Croperino.runCropImage(new File(uri.getPath()), this, true, 1, 1, 0, 0);

            } else if (requestCode == RQ_IMAGE) {

                // Let's read picked image data - its URI
                Uri pickedImage = data.getData();
                // Let's read picked image path using content resolver
                String[] filePath = {MediaStore.Images.Media.DATA};
                // Resolves the picked content URI to a file path through the DATA column, since
                // decodeFile needs a path.
                Cursor cursor = getContentResolver().query(pickedImage, filePath, null, null, null);
                cursor.moveToFirst();
                String imagePath = cursor.getString(cursor.getColumnIndex(filePath[0]));
                cursor.close();
                Bitmap resized = BitmapFactory.decodeFile(imagePath);
                // Scales so the shorter side becomes IMAGE_RES while keeping the ratio. A
                // 4000×3000 image has aspectRatio 0.75 and becomes 1365×1024 (1024 / 0.75 =
                // 1365.3, truncated); a 3000×4000 image becomes 1024×1365. Smaller images are
                // scaled up the same way.
                float aspectRatio = resized.getHeight() /
                        (float) resized.getWidth();
                if (resized.getWidth() > resized.getHeight()) {
                    resized = Bitmap.createScaledBitmap(resized, (int) (IMAGE_RES / aspectRatio), IMAGE_RES, true);
                } else {
                    resized = Bitmap.createScaledBitmap(resized, IMAGE_RES, (int) (IMAGE_RES * aspectRatio), true);
                }
                uri = saveImage(resized, "photo.jpg");
                Croperino.runCropImage(new File(uri.getPath()), this, true, 1, 1, 0, 0);

            } else if (requestCode == Croperino.REQUEST_CROP_PHOTO && resultCode == RESULT_OK) {
                // The cropper returns the cropped file path as the intent action. uri and mFileUri
                // both take it, and mFileUri is what the upload reads.
                uri = Uri.parse(data.getAction());
                mFileUri = Uri.parse(data.getAction());
                try {
                    connImageRequest();
                } catch (Exception e) {
                    Toast.makeText(this, R.string.error_image, Toast.LENGTH_SHORT).show();
                }
            }else {
                // Only the first picked file is used. Common.compressImage returns a string that
                // becomes the new upload URI.
                EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
                    @Override
                    public void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type) {
                        mFileUri = Uri.fromFile(imageFiles.get(0));
                        mFileUri = Uri.parse(Common.compressImage(AddPoiActivity.this, mFileUri.toString()));
                        connImageRequest();
                    }
                });
            }
        }
    }

    /**
     * Shows the progress bar, then constructs ConnectionImage with the path of mFileUri on a
     * background thread. checkResponse then reads its response on the main thread. While the bar
     * is visible, onBackPressed ignores back presses.
     */
    private void connImageRequest() {
        imgProgress.setVisibility(View.VISIBLE);
        new AsyncTask<Integer, Integer, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Integer... integers) {
                mConnImage = new ConnectionImage(AddPoiActivity.this, ConnectionConstants.IMAGE, mFileUri.getPath());
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                checkResponse();
            }
        }.execute();
    }

    /**
     * A stored image id is sent with the next save. A failed upload (no response) shows the image
     * error. If no connection was made, this only hides the progress bar.
     */
    public void checkResponse() {
        if (mConnImage != null) {
            ResponseImage image = mConnImage.getResponse();
            if (image == null) {
                Toast.makeText(this, R.string.error_image, Toast.LENGTH_SHORT).show();
            } else {
                // Shows the uploaded original through Universal Image Loader and sets the same
                // deletePoi flag a successful save sets.
                mImage = image.getHash();
                ImageLoader.getInstance().displayImage(image.getOriginal(), mImg);
                Common.getStorage().putBoolean("deletePoi", true);
            }
        }
        imgProgress.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        if (imgProgress.getVisibility() == View.GONE)
            super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            case GALLERY_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startGalleryIntent();
                }
                break;
            case CAMERA_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    EasyImage.openChooserWithGallery(this, getString(R.string.selecciona_opcion), 0);
                }
                break;

        }
    }
    /**
     * The permission codes tag the requests made in selectImage. RQ_IMAGE and RQ_PHOTO tag gallery
     * and camera results in onActivityResult; other codes are checked against
     * Croperino.REQUEST_CROP_PHOTO and then passed to EasyImage.
     */
    private static final int CAMERA_PERMISSION = 99;
    private static final int GALLERY_PERMISSION = 98;
    private static final int RQ_IMAGE = 12;
    private static final int RQ_PHOTO = 10;
}
