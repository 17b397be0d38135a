/*
 * Turns a location, an address text or a directions URL into results on a background task, one new
 * task per request. Each task gets the context, the caller's payload, a result listener and the
 * shared task-execution listener. That listener adds a task's id to mRunningTask when the task
 * begins and removes it when the task ends, so isRunning and isEmpty reflect the requests still in
 * flight. Results and errors go back to the caller's listener together with the same payload
 * object.
 */
package com.welmeria.app.geo;

import android.content.Context;
import android.location.Address;
import android.location.Location;

import com.welmeria.app.model.ResponseDirections;

import java.util.ArrayList;
import java.util.List;

public class GeoUtils {
    private Context mContext;
    /**
     * Ids of tasks between start and end. It is a list, so two tasks created in the same
     * millisecond keep two equal entries, and each end removes only one of them.
     */
    private List<String> mRunningTask;

    /**
     * The tasks call this from their AsyncTask callbacks, which run on the main thread, so the
     * list is only read and changed from that thread.
     */
    private TaskExecutionListener taskExecutionListener = new TaskExecutionListener() {
        @Override
        public void onTaskStart(IdentifiedTask task) {
            mRunningTask.add(task.getId());
        }

        @Override
        public void onTaskEnd(IdentifiedTask task) {
            mRunningTask.remove(task.getId());
        }
    };

    public GeoUtils(Context context) {
        mContext = context;
        mRunningTask = new ArrayList<>();
    }

    public void reverseLocation(Location location, Object payload, OnLocationReverseListener listener) {
        new GetAddressTask(mContext, payload, taskExecutionListener, listener).execute(location);
    }

    /**
     * With http false, a failure of the platform geocoder gives a null result instead of trying
     * the web geocoder.
     */
    public void reverseLocation(Location location, Object payload, OnLocationReverseListener listener, boolean http) {
        new GetAddressTask(mContext, payload, taskExecutionListener, listener, http).execute(location);
    }

    public void reverseDirections(String url, Object payload, OnDirectionsReverseListener listener) {
        new GetDirectionsTask(mContext, payload, taskExecutionListener, listener).execute(url);
    }

    public void reverseAddress(String address, Object payload, OnAddressReverseListener listener) {
        new GetLocationTask(mContext, payload, taskExecutionListener, listener).execute(address);
    }

    /**
     * Matches by id only, so any task with the same creation millisecond counts as running.
     */
    public boolean isRunning(IdentifiedTask task) {
        return mRunningTask.contains(task.getId());
    }

    public boolean isEmpty() {
        return mRunningTask.isEmpty();
    }

    public interface OnLocationReverseListener {
        void onResult(List<Address> result, Object payload);

        void onError(Exception error, Object payload);
    }

    public interface OnDirectionsReverseListener {
        void onResult(ResponseDirections  result, Object payload);

        void onError(Exception error, Object payload);
    }

    public interface OnAddressReverseListener {
        void onResult(List<Address> result, Object payload);

        void onError(Exception error, Object payload);
    }

    public interface IdentifiedTask {
        String getId();
    }

    public interface TaskExecutionListener {
        void onTaskStart(IdentifiedTask task);

        void onTaskEnd(IdentifiedTask task);
    }
}
