/*
 * Reverse-geocodes one Location into at most one Address on a background thread. The platform
 * Geocoder is asked first; on an I/O failure the web geocode service is tried, but only when the
 * http flag is set. Start and end are reported to the task listener, and the caller's listener
 * gets onResult or onError with the payload. An invalid coordinate goes through publishProgress:
 * onProgressUpdate reports the error, signals the end and cancels the task, so onResult is not
 * delivered as well.
 */
package com.welmeria.app.geo;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.welmeria.app.geo.model.Response;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

class GetAddressTask extends AsyncTask<Location, Exception, List<Address>> implements GeoUtils.IdentifiedTask {
    private Context mContext;
    private GeoUtils.OnLocationReverseListener mListener;
    private Object mPayload;
    /**
     * Creation time in milliseconds, so it is not unique for tasks created in the same
     * millisecond.
     */
    private String mId;
    private GeoUtils.TaskExecutionListener mTaskListener;
    private boolean mHttp;

    public GetAddressTask(Context context, Object payload, GeoUtils.TaskExecutionListener taskListener, GeoUtils.OnLocationReverseListener listener) {
        mContext = context;
        mListener = listener;
        mPayload = payload;
        mTaskListener = taskListener;
        mId = String.valueOf(System.currentTimeMillis());
        // The short constructor always allows the web fallback.
        mHttp = true;
    }

    public GetAddressTask(Context context, Object payload, GeoUtils.TaskExecutionListener taskListener, GeoUtils.OnLocationReverseListener listener, boolean http) {
        mContext = context;
        mListener = listener;
        mPayload = payload;
        mTaskListener = taskListener;
        mId = String.valueOf(System.currentTimeMillis());
        mHttp = http;
    }

    @Override
    protected void onPreExecute() {
        if (mTaskListener != null) {
            mTaskListener.onTaskStart(this);
        }
    }

    @Override
    protected List<Address> doInBackground(Location... loc) {
        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
        Location location = loc[0];
        List<Address> addresses = null;
        try {
            // Asks for at most one address.
            addresses = geocoder.getFromLocation(
                    location.getLatitude(), location.getLongitude(),
                    1);
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            Log.e("LocationActivity", "IO Exception in getFromLocation()");
            // If mHttp is false, addresses stays null, and the caller gets onResult(null, payload)
            // rather than onError.
            if (mHttp) {
                addresses = getFullLocationInfo(
                        String.valueOf(location.getLatitude()),
                        String.valueOf(location.getLongitude())
                );
            }
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid latitude or longitude values.
            String errorString = "Illegal arguments " + Double.toString(location.getLatitude()) + " , " + Double.toString(location.getLongitude()) + " passed to address service";
            Log.e("LocationActivity", errorString);
            // Hands the exception to onProgressUpdate on the main thread. The null returned below
            // is then not delivered, because that callback cancels the task.
            this.publishProgress(illegalArgumentException);
        }
        return addresses;
    }

    @Override
    protected void onProgressUpdate(Exception... values) {
        Exception ex = values[0];
        if (mListener != null) {
            mListener.onError(ex, mPayload);
        }
        notifyEnd();
        // Marks the task cancelled after the end has been signalled, which keeps the result
        // callback from firing.
        this.cancel(true);
    }

    @Override
    protected void onPostExecute(List<Address> addresses) {
        // The check is needed because the error path has already delivered onError for a cancelled
        // task.
        if (mListener != null && !this.isCancelled()) {
            mListener.onResult(addresses, mPayload);
        }
        notifyEnd();
    }

    private void notifyEnd() {
        if (mTaskListener != null) {
            mTaskListener.onTaskEnd(this);
        }
    }

    public String getId() {
        return mId;
    }

    /**
     * Never throws. Any failure, such as a bad status, an unreadable body or a null parse, is
     * swallowed and null is returned, so the caller passes null on as a normal result.
     */
    public static List<Address> getFullLocationInfo(String sLatitude, String sLongitude) {
        List<Address> addresses = null;
        try {
            // Locales that format decimals with a comma give strings like "45,5". This turns them
            // into "45.5" so the latlng query value reads as two numbers split by the single
            // comma.
            sLatitude  = sLatitude.replace(',','.');
            sLongitude = sLongitude.replace(',', '.');
            // The reply language follows the device's default locale, for example "en".
            URL url = new URL("https://maps.google.com/maps/api/geocode/json?latlng="+sLatitude+","+sLongitude+"&sensor=false&language=" + Locale.getDefault().getLanguage());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
                // Caught by the outer catch, so a non-200 reply also ends as null.
                throw new Exception("Failed to upload code:" + conn.getResponseCode() + " " + conn.getResponseMessage());
            }

            InputStream inputStream = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder builder = new StringBuilder();
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            } catch (IOException ioException) {
                ioException.printStackTrace();
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Gson gson = new Gson();
            // Gson returns null for an empty body. The buildResult call then throws, and the outer
            // catch turns that into a null result.
            Response response = gson.fromJson(builder.toString(), Response.class);
            addresses = response.buildResult();
            inputStream.close();
        } catch (Exception e) {
        }
        return addresses;
    }
}
