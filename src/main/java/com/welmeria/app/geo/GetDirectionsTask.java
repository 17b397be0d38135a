/*
 * Downloads a directions reply from a URL given by the caller and parses it with Gson into
 * ResponseDirections on a background thread. Like the other geo tasks, it reports start and end to
 * the task listener and passes the payload back with the result. Every failure inside
 * getDirections is logged and becomes null, so a failed request reaches the caller as onResult
 * with null, not as onError.
 */
package com.welmeria.app.geo;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.welmeria.app.model.ResponseDirections;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

class GetDirectionsTask extends AsyncTask<String, Exception, ResponseDirections> implements GeoUtils.IdentifiedTask {
    private Context mContext;
    /**
     * Stays null when getDirections fails or returns null, and is then returned as the result.
     */
    private ResponseDirections mResp=null;
    private GeoUtils.OnDirectionsReverseListener mListener;
    private GeoUtils.TaskExecutionListener mTaskListener;
    private String mId;
    private Object mPayload;

    public GetDirectionsTask(Context context, Object payload, GeoUtils.TaskExecutionListener taskListener, GeoUtils.OnDirectionsReverseListener listener) {
        mContext = context;
        mListener = listener;
        mPayload = payload;
        mTaskListener = taskListener;
        mId = String.valueOf(System.currentTimeMillis());
    }

    @Override
    protected void onPreExecute() {
        if (mTaskListener != null) {
            mTaskListener.onTaskStart(this);
        }
    }

    @Override
    protected ResponseDirections doInBackground(String... url_direction) {
        try {
            String string_url_direction = url_direction[0];
            // getDirections does not throw, so this catch only sees an empty argument array.
            mResp = getDirections(string_url_direction);
        } catch (Exception ex) {
            Log.d("Background Task", ex.toString());
        }
        return mResp;
    }

    @Override
    protected void onProgressUpdate(Exception... values) {
        Exception ex = values[0];
        if (mListener != null) {
            mListener.onError(ex, mPayload);
        }
        notifyEnd();
        this.cancel(true);
    }

    @Override
    protected void onPostExecute(ResponseDirections responseDirections) {
        // Checks cancellation to match the error path, which cancels the task after onError.
        if (mListener != null && !this.isCancelled()) {
            mListener.onResult(responseDirections, mPayload);
        }
        // Runs even when the listener is null, so the id is still removed from the running list.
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
     * Uses the URL exactly as given, with no encoding, so the caller must build a valid address
     * with any query values already escaped.
     */
    public static ResponseDirections getDirections(String string_url_direction) {
        ResponseDirections response = null;
        try{
            URL url = new URL(string_url_direction);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            // A non-200 status throws here and is caught below, so the method returns null and
            // only a log line records the status.
            if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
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
            // Gson yields null for an empty body, which becomes the task's result.
            response = gson.fromJson(builder.toString(), ResponseDirections.class);
            inputStream.close();
        }catch (Exception e){
            Log.d("Exc Background Task", e.toString());
        }
        return response;
    }
}
