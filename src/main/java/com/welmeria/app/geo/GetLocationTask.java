/*
 * Geocodes an address text into up to five Address entries on a background thread. The platform
 * Geocoder is tried first, and on an I/O failure the web geocode service is tried instead. This
 * fallback rethrows its failures, so a failed web lookup ends in onError instead of a null result.
 * As in the other tasks, start and end go to the task listener, and an error path cancels the task
 * so that onResult is not delivered too.
 */
package com.welmeria.app.geo;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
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
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

class GetLocationTask extends AsyncTask<String, Exception, List<Address>> implements GeoUtils.IdentifiedTask {
    private Context mContext;
    private GeoUtils.OnAddressReverseListener mListener;
    private Object mPayload;
    private String mId;
    private GeoUtils.TaskExecutionListener mTaskListener;

    public GetLocationTask(Context context, Object payload, GeoUtils.TaskExecutionListener taskListener, GeoUtils.OnAddressReverseListener listener) {
        mContext = context;
        mListener = listener;
        mPayload = payload;
        mTaskListener = taskListener;
        mId = String.valueOf(System.currentTimeMillis());
    }

    @Override
    protected void onPreExecute() {
        // Has no null check, unlike notifyEndTask, so it needs a non-null task listener. GeoUtils
        // always supplies one.
        mTaskListener.onTaskStart(this);
    }

    @Override
    protected List<Address> doInBackground(String... address) {
        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
        List<Address> addresses = null;
        String addressName = address[0];
        try {
            // Asks for at most five matches for the name.
            addresses = geocoder.getFromLocationName(
                    addressName,
                    5);
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            Log.e("LocationActivity", "IO Exception in getFromLocation()");
            try {
                // Falls back to the web geocoder; when that fails too, the listener gets onError.
                addresses = getFullLocationInfo(addressName);
            } catch (Exception ex) {
                // Reports the geocoder's original IOException, not the web lookup's exception ex.
                this.publishProgress(ioException);
            }
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid address values.
            String errorString = "Illegal arguments " + addressName + " passed to address service";
            Log.e("LocationActivity", errorString);
            // A null or otherwise rejected name ends here as onError with the
            // IllegalArgumentException.
            this.publishProgress(illegalArgumentException);
        }
        // When an error was published this null is not delivered, because onProgressUpdate has
        // already cancelled the task.
        return addresses;
    }

    @Override
    protected void onProgressUpdate(Exception... values) {
        Exception ex = values[0];
        if (mListener != null) {
            mListener.onError(ex, mPayload);
        }
        notifyEndTask();
        // Cancelling after onError keeps the result callback below from reporting as well.
        this.cancel(true);
    }

    @Override
    protected void onPostExecute(List<Address> addresses) {
        if (mListener != null && !this.isCancelled()) {
            mListener.onResult(addresses, mPayload);
        }
        notifyEndTask();
    }

    private void notifyEndTask() {
        if (mTaskListener != null) {
            mTaskListener.onTaskEnd(this);
        }
    }

    public String getId() {
        return mId;
    }

    /**
     * Throws on any failure, including a non-200 status or a null parsed response; a reply with no
     * results gives null.
     */
    public static List<Address> getFullLocationInfo(String sAddress) throws Exception {
        List<Address> addresses = null;
        try {
            // The address is URL-encoded as UTF-8, so "Main St 1" becomes "Main+St+1". The reply
            // language follows the device's default locale.
            URL url = new URL("https://maps.google.com/maps/api/geocode/json?address=" + URLEncoder.encode(sAddress, "UTF-8") + "&sensor=false&language=" + Locale.getDefault().getLanguage());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
                // The status and message go to the caller inside the thrown exception.
                // GetLocationTask then reports its own IOException instead.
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
            Response response = gson.fromJson(builder.toString(), Response.class);
            // Rethrown to the caller. A read error that stopped the loop above early still reaches
            // this point and parses what was read.
            addresses = response.buildResult();
            inputStream.close();
        } catch (Exception e) {
            throw e;
        }
        return addresses;
    }
}
