package com.welmeria.app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.welmeria.app.R;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.Poi;
import com.welmeria.app.model.User;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to handle common utility methods
 *
 */
public class Common {

    private static Storage mStorage;

    /**
     * Get storage shared preferences
     *
     * @return Storage instance
     */
    public static Storage getStorage() {
        return mStorage;
    }

    /**
     * Initialize storage and Flurry
     *
     * @param context context to use
     */
    public static void initialize(Context context) {
        // Storage is created only once. Later calls with another context reuse the first instance,
        // while Flurry init runs on every call. getStorage returns null until this has run, and
        // every group helper below depends on it.
        if (mStorage == null) {
            mStorage = new Storage(context, "preferences");
        }

        FlurryAgent.setLogEnabled(false);

        FlurryAgent.init(context, "YOUR_FLURRY_API_KEY");
    }

    /**
     * Get device unique id
     *
     * @param context context to use
     * @return device id
     */
    public static String getUDID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Decodes an encoded path string into a sequence of LatLngs.
     *
     * @param encodedPath encoded path string to decode
     * @return list of LatLng
     */
    public static List<LatLng> decodePoly(String encodedPath) {
        // Decodes the encoded polyline format: each value is a run of 5-bit chunks, each chunk
        // offset by 63 into printable characters. An empty string gives an empty list, and
        // encodedPath must not be null. Values come in latitude/longitude pairs, so a string that
        // ends partway through a value makes charAt throw.
        int length = encodedPath.length();
        List<LatLng> path = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;

        while (index < length) {
            int shift = 0;
            int result = 0;
            int chunk;

            do {
                // Subtracting 63 recovers the chunk. Bit 0x20 means another chunk follows, and the
                // low five bits are placed above the bits already read.
                chunk = encodedPath.charAt(index++) - 63;
                result |= (chunk & 0x1f) << shift;
                shift += 5;
            } while (chunk >= 0x20);

            // The low bit carries the sign. For example, 'A' gives 2, so the delta is +1, and '@'
            // gives 1, so the delta is ~0 = -1. "A@" therefore decodes to one point at (0.00001,
            // -0.00001).
            int deltaLat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += deltaLat;
            shift = 0;
            result = 0;

            do {
                chunk = encodedPath.charAt(index++) - 63;
                result |= (chunk & 0x1f) << shift;
                shift += 5;
            } while (chunk >= 0x20);

            int deltaLon = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += deltaLon;

            // lat and lng hold running sums of the deltas in units of 1e-5 degrees, so each point
            // depends on every point before it.
            LatLng p = new LatLng((lat / 1E5), (lng / 1E5));
            path.add(p);
        }

        return path;
    }

    /**
     * Convert date to string
     *
     * @param date date to convert
     * @param format format to use
     * @return date string
     */
    @SuppressLint("SimpleDateFormat")
    public static String dateToString(Date date, String format) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. A null
        // date gives an empty string.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        String dateString = "";

        if (date != null) {
            dateString = simpleDateFormat.format(date);
        }

        return dateString;
    }

    /**
     * Convert string to date
     *
     * @param date date string to convert
     * @param format format to use
     * @return date
     */
    @SuppressLint("SimpleDateFormat")
    public static Date stringToDate(String date, String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        Date convDate = null;

        if (date != null) {
            try {
                // Returns null when the input is null or does not match the format.
                convDate = simpleDateFormat.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return convDate;
    }

    /**
     * Convert Bitmap to byte array
     *
     * @param bitmap bitmap to convert
     * @return byte array
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Get photo intent to get photo
     *
     * @param activity activity to use
     * @param photoFile file to get photo
     * @return return intent to get photo
     */
    public static Intent getPhotoIntent(Activity activity, File photoFile) {
        Intent pickPhoto = new Intent(Intent.ACTION_GET_CONTENT, null);
        pickPhoto.setType("image/*");
        // The camera writes its full-size image into photoFile through EXTRA_OUTPUT, rather than
        // returning it in the result intent.
        Intent takePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, pickPhoto);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, activity.getResources().getString(R.string.selecciona_opcion));
        // The gallery picker is the chooser's main intent and the camera is added as an extra
        // entry, so both appear in one dialog.
        Intent[] intentsArray = new Intent[]{takePhoto};
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentsArray);

        return chooserIntent;
    }

    /**
     * Create photo file from name
     *
     * @param name name of file
     * @return photo file
     * @throws IOException Exception on error
     */
    public static File createFile(String name) throws IOException {
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String prepend = "JPEG_" + name + "_";
        // createTempFile inserts random digits between the prefix and ".jpg", so repeated names
        // never collide. The prefix is always at least 3 characters, even for an empty name.
        return File.createTempFile(prepend, ".jpg", file);
    }

    /**
     * Get random number from min (inclusive) up to min + max (exclusive).
     *
     * @param max size of the range
     * @param min min number
     * @return random number
     */
    public static int getRandomInteger(int max, int min) {
        // Math.random() is in [0, 1), so for example max 5 and min 10 yields 10 to 14.
        return (int) (Math.random() * max) + min;
    }

    /**
     * Get color is user map
     *
     * @param context context to use
     * @param groupHash hask of group to search
     * @return color resource
     */
    public static Drawable getColor(Context context, String groupHash) {
        ArrayList<GroupMenu> groupMenus = getStorage().getArrayList("groups", null);
        int color = 0;
        if (groupMenus != null) {
            // The loop does not stop at a match, so if hashes repeat, the last matching group
            // decides the color. With no stored groups or no match, color stays 0 and maps to the
            // default icon.
            for (GroupMenu menu : groupMenus) {
                if (menu.getHash().equals(groupHash)) {
                    color = menu.getColor();
                }
            }
        }

        if (context != null) {
            switch (color) {
                case 1:
                    color = R.mipmap.poi_user_1;
                    break;
                case 2:
                    color = R.mipmap.poi_user_2;
                    break;
                case 3:
                    color = R.mipmap.poi_user_3;
                    break;
                case 4:
                    color = R.mipmap.poi_user_4;
                    break;
                case 5:
                    color = R.mipmap.poi_user_5;
                    break;
                case 6:
                    color = R.mipmap.poi_user_6;
                    break;
                case 7:
                    color = R.mipmap.poi_user_7;
                    break;
                case 8:
                    color = R.mipmap.poi_user_8;
                    break;
                case 9:
                    color = R.mipmap.poi_user_9;
                    break;
                case 10:
                    color = R.mipmap.poi_user_10;
                    break;
                case 11:
                    color = R.mipmap.poi_user_11;
                    break;
                case 12:
                    color = R.mipmap.poi_user_12;
                    break;
                case 13:
                    color = R.mipmap.poi_user_13;
                    break;
                case 14:
                    color = R.mipmap.poi_user_14;
                    break;
                case 15:
                    color = R.mipmap.poi_user_15;
                    break;
                case 16:
                    color = R.mipmap.poi_user_16;
                    break;
                case 17:
                    color = R.mipmap.poi_user_17;
                    break;
                case 18:
                    color = R.mipmap.poi_user_18;
                    break;
                case 19:
                    color = R.mipmap.poi_user_19;
                    break;
                case 20:
                    color = R.mipmap.poi_user_20;
                    break;
                case 21:
                    color = R.mipmap.poi_user_21;
                    break;
                case 22:
                    color = R.mipmap.poi_user_22;
                    break;
                case 23:
                    color = R.mipmap.poi_user_23;
                    break;
                case 24:
                    color = R.mipmap.poi_user_24;
                    break;
                default:
                    // Only color numbers 1 to 24 have their own icon. This table must stay in step
                    // with getColorAnon, getColor(int) and getPoiColor.
                    color = R.mipmap.poi_user_0;
                    break;
            }
        }
        return ContextCompat.getDrawable(context, color);
    }

    /**
     * Get color in anon user map
     *
     * @param context context to use
     * @param groupHash hash of group to search
     * @return color resource
     */
    public static Drawable getColorAnon(Context context, String groupHash) {
        ArrayList<GroupMenu> groupMenus = getStorage().getArrayList("groups", null);
        int color = 0;
        if (groupMenus != null) {
            for (GroupMenu menu : groupMenus) {
                if (menu.getHash().equals(groupHash)) {
                    color = menu.getColor();
                }
            }
        }

        if (context != null) {
            switch (color) {
                case 1:
                    color = R.drawable.anon_1;
                    break;
                case 2:
                    color = R.drawable.anon_2;
                    break;
                case 3:
                    color = R.drawable.anon_3;
                    break;
                case 4:
                    color = R.drawable.anon_4;
                    break;
                case 5:
                    color = R.drawable.anon_5;
                    break;
                case 6:
                    color = R.drawable.anon_6;
                    break;
                case 7:
                    color = R.drawable.anon_7;
                    break;
                case 8:
                    color = R.drawable.anon_8;
                    break;
                case 9:
                    color = R.drawable.anon_9;
                    break;
                case 10:
                    color = R.drawable.anon_10;
                    break;
                case 11:
                    color = R.drawable.anon_11;
                    break;
                case 12:
                    color = R.drawable.anon_12;
                    break;
                case 13:
                    color = R.drawable.anon_13;
                    break;
                case 14:
                    color = R.drawable.anon_14;
                    break;
                case 15:
                    color = R.drawable.anon_15;
                    break;
                case 16:
                    color = R.drawable.anon_16;
                    break;
                case 17:
                    color = R.drawable.anon_17;
                    break;
                case 18:
                    color = R.drawable.anon_18;
                    break;
                case 19:
                    color = R.drawable.anon_19;
                    break;
                case 20:
                    color = R.drawable.anon_20;
                    break;
                case 21:
                    color = R.drawable.anon_21;
                    break;
                case 22:
                    color = R.drawable.anon_22;
                    break;
                case 23:
                    color = R.drawable.anon_23;
                    break;
                case 24:
                    color = R.drawable.anon_24;
                    break;
                default:
                    color = R.drawable.anon_0;
                    break;
            }
        }
        return ContextCompat.getDrawable(context, color);
    }

    /***
     * Parse date from server
     *
     * @param date string
     * @param show show format date
     * @return string
     */
    public static String formatServerTime(String date, boolean show) {
        String finalDate = "";
        try {
            // Server times have no zone marker and are read as UTC.
            SimpleDateFormat fromServer = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            fromServer.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat toServer = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
            toServer.setTimeZone(TimeZone.getDefault());
            Date parsedDate = fromServer.parse(date);

            // show=true re-emits the same UTC pattern. Otherwise the time is shown in the device
            // zone, day first. For example, 12:00:00 UTC prints as 14:00:00 on a device at UTC+2.
            if (show) {
                finalDate = fromServer.format(parsedDate);
            } else {
                finalDate = toServer.format(parsedDate);
            }

        } catch (Exception exception) {
            System.out.println("Not Date");
        }
        // On any parse failure, including null input, the original string is returned unchanged,
        // so null in gives null out.
        if (finalDate.isEmpty()) {
            finalDate = date;
        }
        return finalDate;
    }

    /**
     * Check if an internet connection is available on the device
     *
     * @return boolean
     */
    public static boolean checkConnection(Context context) {

        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // A network that is still connecting counts as available.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    /**
     * Find group of poi in listgroup
     *
     * @param poi poi to search
     * @param listGroup list of group in map
     * @return color of group found
     */
    public static int findGroup(Poi poi, ArrayList<GroupMenu> listGroup) {
        if (listGroup != null) {
            for (GroupMenu grupo : listGroup) {
                // Unlike the hash lookups that read from storage, this returns the first matching
                // group. It returns 0 when the poi has no group, there is no match or the list is
                // null.
                if (poi.getGroup() != null && poi.getGroup().getHash().equals(grupo.getHash())) {
                    return grupo.getColor();
                }
            }
        }
        return 0;
    }

    /**
     * For group menu with hash
     *
     * @param hash hash of group
     * @return group menu found
     */
    public static GroupMenu findGroup(String hash) {
        ArrayList<GroupMenu> grupos = Common.getStorage().getArrayList("groups", null);
        if (grupos != null) {
            for (GroupMenu group : grupos) {
                // hash must not be null, since equals is called on it.
                if (hash.equals(group.getHash())) {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * Check if position of an user is older than 30 mins
     *
     * @param user user to check
     * @return boolean
     */
    public static boolean oldPosition(User user) {
        boolean viejo = false;
        try {
            String regDate = user.getLastPosition().getRegDate();
            SimpleDateFormat fromServer = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            fromServer.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date parsedDate = fromServer.parse(regDate);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parsedDate);
            // 1800000 ms is 30 minutes. A missing position, a null date or a parse failure all end
            // in the catch and count as not old.
            long diferencia = Calendar.getInstance().getTimeInMillis() - (calendar.getTimeInMillis());
            if (diferencia > 1800000) {
                viejo = true;
            }
        } catch (Exception exception) {
        }
        return viejo;
    }

    /**
     * Increment or reset the notification counter of the group with given hash
     *
     * @param hash hash of group
     * @param new_notif true to increment, false to reset
     */
    public static void updateNumNotif(String hash, boolean new_notif) {
        ArrayList<GroupMenu> grupos = Common.getStorage().getArrayList("groups", null);
        if (grupos != null) {
            for (GroupMenu group : grupos) {
                if (group.getHash().equals(hash)) {
                    int notif = group.getNumNotif();
                    if (new_notif) {
                        notif++;
                    } else {
                        notif = 0;
                    }
                    group.setNumNotif(notif);
                }
            }
            // The whole list is written back even when no hash matched. Every group with the hash
            // is updated, not just the first.
            Common.getStorage().putSerializable("groups", grupos);
        }
    }

    /**
     * For group menu name with hash
     *
     * @param hash hash of group
     * @return String with the name found
     */
    public static String findGroupName(String hash) {
        ArrayList<GroupMenu> grupos = Common.getStorage().getArrayList("groups", null);
        if (grupos != null) {
            for (GroupMenu group : grupos) {
                if (group.getHash().equals(hash)) {
                    return group.getName();
                }
            }
        }
        return "";
    }

    /**
     * Find the position od the group in list
     *
     * @param hash hash to find
     * @return position of the group with given hash, or the list size if not found
     */
    public static int findGroupPos(String hash) {
        // Returns 0 when no groups are stored, and the list size when the hash is missing. Callers
        // must check the result against the list size before indexing.
        int position = 0;
        ArrayList<GroupMenu> grupos = Common.getStorage().getArrayList("groups", null);
        if (grupos != null) {
            for (GroupMenu group : grupos) {
                if (group.getHash().equals(hash)) {
                    return position;
                }
                position++;
            }
        }
        return position;
    }

    /**
     * Check if the app is running in foreground
     */
    public static boolean isAppRunning(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> pids = activityManager.getRunningAppProcesses();
            for (int i = 0; i < pids.size(); i++) {
                // Only the process with this exact name is checked, and only IMPORTANCE_FOREGROUND
                // returns true. A null process list throws inside the try and yields false.
                if (pids.get(i).processName.equals("com.welmeria.app")) {
                    if (pids.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        // Return true in foreground
                        Log.i("PushInfo", "welmeria is running");
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            logDebug("Error isAppRunning", e.getMessage());
            return false;
        }

        // Fail by default
        return false;
    }

    /**
     * Check if the device is plugged
     *
     * @param context context to use
     * @return boolean
     */
    public static boolean isPowerConnected(Context context) {
        // Registering a null receiver for this sticky broadcast only returns the last battery
        // intent; nothing stays registered.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        //AC_PLUGGED = 1 USB_PLUGGED = 2
        boolean usbCharged = plugged == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharged = plugged == BatteryManager.BATTERY_PLUGGED_AC;
        // Only USB and AC count as plugged, so wireless charging returns false.
        return usbCharged || acCharged;
    }

    /**
     * Get battery level
     *
     * @param context context to use
     * @return float
     */
    public static float getBatteryLevel(Context context) {
        int level = -1;
        int scale = -1;

        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent != null) {
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }
        // If battery level has errors return a 10%
        float batteryPct = 10;
        // Example: level 45 with scale 100 gives 45.0. If either extra is missing, or there is no
        // intent, 10 is returned.
        if (level != -1 && scale != -1) {
            batteryPct = level / (float) scale;
            batteryPct *= 100;
        }
        return batteryPct;
    }

    /**
     * Update locale with its modifier
     *
     * @param context context to use
     * @param languageIndex language to set
     */
    public static void updateLocale(Context context, int languageIndex) {

        // Get modifier from arrays
        String modifier = context.getResources().getStringArray(R.array.language_modifiers)[languageIndex];

        // languageIndex must be a valid index into R.array.language_modifiers, or the array read
        // throws.
        LocalHelper.setLocale(context, modifier);
    }

    /**
     * Debug logging hook; does nothing in this build.
     *
     * @param tag tag of log
     * @param text text to show
     */
    public static void logDebug(String tag, String text) {
    }

    /**
     * Error logging hook; does nothing in this build.
     *
     * @param tag tag of log
     * @param text text to show
     */
    public static void logError(String tag, String text) {
    }

    /**
     * Check if email is correctly written
     *
     * @param mail mail to check
     * @return valid mail
     */
    public static boolean isEmailValid(String mail) {
        String emailregex = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        Pattern pattern = Pattern.compile(emailregex, Pattern.CASE_INSENSITIVE );
        Matcher matcher = pattern.matcher(mail);
        return matcher.matches();
    }

    /**
     * This flag is used to check is the user wants location tracking
     *
     * @param c     context to use
     * @param value new value
     */
    public static void setRequestingLocationUpdates(Context c, boolean value) {
        // apply() writes in the background. Reads in this process see the new value at once.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("requesting_location_updates", value).apply();
    }

    /**
     * Returns true if requesting location updates, otherwise returns false.
     *
     * @return true if requesting location updates, otherwise returns false.
     */
    public static boolean requestingLocationUpdates(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("requesting_location_updates", false);
    }

    /**
     * Compress image to send to the server
     *
     * @param context context to use
     * @param imagenPath image path to compress
     * @return path of compressed image
     */
    public static String compressImage(Context context, String imagenPath) {

        // Accepts either a content URI or a plain file path string, and turns it into a file path
        // the decoder can read.
        imagenPath = getRealPathFromURI(context, imagenPath);
        Bitmap bm;
        BitmapFactory.Options options = new BitmapFactory.Options();
        //  by setting this field as true, the actual bitmap pixels are not
        //  loaded in the memory. Just the bounds are loaded. If
        //  you try the use the bitmap here, you will get null.
        options.inJustDecodeBounds = true;

        bm = BitmapFactory.decodeFile(imagenPath, options);
        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;
        // max Height and width values of the compressed image is taken as 612x816
        float maxHeight = 816.0f;
        float maxWidth = 612.0f;
        // Images narrower than 3:4 take the first branch and fit the height; wider ones take the
        // second and fit the width.
        float imgRatio = ((float) actualWidth / actualHeight);

        //  width and height values are set maintaining the aspect ratio of the image.
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            // Fits the image inside 612x816 and keeps its aspect. For example, 3000x4000 becomes
            // 612x816 and 4000x3000 becomes 612x459.
            if (imgRatio < 0.75) {
                actualWidth = (int) ((maxHeight / actualHeight) * actualWidth);
                actualHeight = (int) maxHeight;
            } else if (imgRatio > 0.75) {
                actualHeight = (int) ((maxWidth / actualWidth) * actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;
            }
        }

        //  setting inSampleSize value allows to load a scaled down version of the original image
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);

        //  inJustDecodeBounds set to false to load the actual bitmap
        options.inJustDecodeBounds = false;

        //  this options allow android to claim the bitmap memory if it runs low on memory
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];

        try{
            //  load the bitmap from its path
            bm = BitmapFactory.decodeFile(imagenPath, options);
        } catch (OutOfMemoryError exception){
            exception.printStackTrace();
        }
        Bitmap scaledBitmap = null;

        try {
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception){
            exception.printStackTrace();
        }

        // options.outWidth and outHeight now hold the subsampled size from the second decode.
        // These ratios stretch that bitmap to the exact target size. In the example, about 571x428
        // is scaled up to 612x459.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        // Scaling about the centre, after drawing the bitmap centred on that same point, makes it
        // fill the target bitmap exactly.
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bm, middleX - bm.getWidth() / 2, middleY - bm.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        //  check the rotation of the image and display it properly
        ExifInterface exif;
        try {
            exif = new ExifInterface(imagenPath);

            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Log.d("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();
            // EXIF orientation 6, 3 and 8 mean the stored pixels need turning by 90, 180 and 270
            // degrees. Any other value leaves the matrix as identity.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
                Log.d("EXIF", "Exif: " + orientation);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
                Log.d("EXIF", "Exif: " + orientation);
            }
            // Rotation is applied after scaling, so for 90 and 270 degrees the output swaps width
            // and height. If the EXIF data cannot be read, the unrotated bitmap is kept.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0,
                    scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix,
                    true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        FileOutputStream out = null;
        String filename = getFilename(context);
        try {
            // Written as JPEG at quality 80, whatever the source format. The returned path is
            // where the compressed copy lives, not the original.
            out = new FileOutputStream(filename);
            //  write the compressed bitmap at the destination specified by filename.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return filename;
    }

    /**
     * Create a new image file in the app's image directory
     *
     * @param context context to use
     * @return absolute path of the new file
     */
    private static String getFilename(Context context) {
        File mediaStorageDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            // The context is cast to Activity, so callers of compressImage must pass an Activity
            // here.
            mediaStorageDir = new File(new File(((Activity) context).getExternalFilesDir(Environment.DIRECTORY_DCIM),
                    "welmeria"), "Images");
        } else {
            mediaStorageDir = new File(new File(Environment.getExternalStorageDirectory().getPath(), "welmeria"),
                    "Images");
        }
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }
        // Names come from the current time in milliseconds, so two calls in the same millisecond
        // would target the same file.
        String mImageName = System.currentTimeMillis() + ".jpg";
        File file = new File(mediaStorageDir, mImageName);
        try {
            file.createNewFile();
        } catch (IOException e) {
        }

        return file.getAbsolutePath();
    }

    /**
     * Converts and URI into a string path
     *
     * @param context context to use
     * @param contentUri uri to convert
     * @return path string
     */
    private static String getRealPathFromURI(Context context, String contentUri) {
        Uri uri = Uri.parse(contentUri);
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        // A null cursor means the resolver could not query the URI, such as a plain path, so the
        // URI's own path is used. Otherwise the DATA column of the first row is read.
        if (cursor == null) {
            return uri.getPath();
        } else {
            try {
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                if (cursor.moveToFirst() && idx != -1 && cursor.getString(idx) != null) {
                    return cursor.getString(idx);
                }
            } finally {
                cursor.close();
            }
            // A document provider gives no file path, so its content is copied into a file here.
            String path = getFilename(context);
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(path)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return path;
        }
    }

    /**
     *  Image compression algorithm
     *
     * @param options options to use
     * @param reqWidth required width of image
     * @param reqHeight required height of image
     * @return size of the image
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Picks the decode subsample factor from the bounds pass. For 4000x3000 with a 612x459
        // target, both ratios round to 7.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        // The loop raises the factor until the decoded bitmap has at most twice the target pixel
        // count. In the example, 12,000,000 / 49 = 244,898 is under 612*459*2 = 561,816, so 7 is
        // kept.
        final float totalPixels = width * height;
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }
        return inSampleSize;
    }

    /**
     * Returns with which the poi must share info
     *
     * @param listGroups list of group to check
     * @return group hash
     */
    public static String getFirstValidGroup(ArrayList<String> listGroups) {
        ArrayList<GroupMenu> allGroups = getStorage().getArrayList("groups", null);
        // The order of listGroups sets priority, and the first qualifying hash wins. Stored groups
        // must exist, since allGroups is iterated without a null check.
        for (String hash : listGroups) {
            GroupMenu finalGroup = null;
            for (GroupMenu group : allGroups) {
                if (group.getHash().equals(hash)) {
                    finalGroup = group;
                }
            }
            if (finalGroup != null) {
                // A group qualifies if the user is visible in it, or if it does not require
                // visibility.
                if (finalGroup.isIamVisible()) {
                    return finalGroup.getHash();
                } else {
                    if (!finalGroup.isVisibleRequired()) {
                        return finalGroup.getHash();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Convert exif orientation to degrees
     *
     * @param exifOrientation mode orientation
     * @return degrees of orientation
     */
    public static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * Get color in hash
     *
     * @param colorInt number of color
     * @return resource of color
     */
    public static int getColor(int colorInt) {
        int color;
        switch (colorInt) {
            case 1:
                color = R.color.orange;
                break;
            case 2:
                color = R.color.blue;
                break;
            case 3:
                color = R.color.red;
                break;
            case 4:
                color = R.color.yellow;
                break;
            case 5:
                color = R.color.pink;
                break;
            case 6:
                color = R.color.green;
                break;
            case 7:
                color = R.color.gray;
                break;
            case 8:
                color = R.color.blue_light;
                break;
            case 9:
                color = R.color.purple;
                break;
            case 10:
                color = R.color.brown;
                break;
            case 11:
                color = R.color.color_11;
                break;
            case 12:
                color = R.color.color_12;
                break;
            case 13:
                color = R.color.color_13;
                break;
            case 14:
                color = R.color.color_14;
                break;
            case 15:
                color = R.color.color_15;
                break;
            case 16:
                color = R.color.color_16;
                break;
            case 17:
                color = R.color.color_17;
                break;
            case 18:
                color = R.color.color_18;
                break;
            case 19:
                color = R.color.color_19;
                break;
            case 20:
                color = R.color.color_20;
                break;
            case 21:
                color = R.color.color_21;
                break;
            case 22:
                color = R.color.color_22;
                break;
            case 23:
                color = R.color.color_23;
                break;
            case 24:
                color = R.color.color_24;
                break;
            default:
                // Numbers outside 1 to 24 fall back to a platform color.
                color = android.R.color.holo_green_light;
                break;
        }

        return color;
    }

    /**
     * Get resource of image in the color of group
     *
     * @param colorInt number of color
     * @return resource of image
     */
    public static int getPoiColor(int colorInt) {
        int color;
        switch (colorInt) {
            case 1:
                color = R.mipmap.poi_1;
                break;
            case 2:
                color = R.mipmap.poi_2;
                break;
            case 3:
                color = R.mipmap.poi_3;
                break;
            case 4:
                color = R.mipmap.poi_4;
                break;
            case 5:
                color = R.mipmap.poi_5;
                break;
            case 6:
                color = R.mipmap.poi_6;
                break;
            case 7:
                color = R.mipmap.poi_7;
                break;
            case 8:
                color = R.mipmap.poi_8;
                break;
            case 9:
                color = R.mipmap.poi_9;
                break;
            case 10:
                color = R.mipmap.poi_10;
                break;
            case 11:
                color = R.mipmap.poi_11;
                break;
            case 12:
                color = R.mipmap.poi_12;
                break;
            case 13:
                color = R.mipmap.poi_13;
                break;
            case 14:
                color = R.mipmap.poi_14;
                break;
            case 15:
                color = R.mipmap.poi_15;
                break;
            case 16:
                color = R.mipmap.poi_16;
                break;
            case 17:
                color = R.mipmap.poi_17;
                break;
            case 18:
                color = R.mipmap.poi_18;
                break;
            case 19:
                color = R.mipmap.poi_19;
                break;
            case 20:
                color = R.mipmap.poi_20;
                break;
            case 21:
                color = R.mipmap.poi_21;
                break;
            case 22:
                color = R.mipmap.poi_22;
                break;
            case 23:
                color = R.mipmap.poi_23;
                break;
            case 24:
                color = R.mipmap.poi_24;
                break;
            default:
                // Numbers outside 1 to 24, including 0, give the default marker.
                color = R.mipmap.poi_0;
                break;
        }

        return color;
    }
}
