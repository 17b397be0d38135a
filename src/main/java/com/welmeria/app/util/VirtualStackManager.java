/*
 * Tracks activities in numbered groups so that a whole group can be finished at once. Each
 * AbstractActivity registers under its getGroup value and keeps the returned weak reference to
 * pass to unRegister later. finishGroup finishes every still-live activity in the caller's group
 * and drops that group's list. Weak references mean this manager does not keep finished activities
 * alive.
 */
package com.welmeria.app.util;

import android.app.Activity;
import android.util.SparseArray;

import com.welmeria.app.activity.AbstractActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VirtualStackManager {

  /**
   * Maps a group number to the weak references of the activities registered in it; created lazily
   * on the first register.
   */
  private SparseArray<List<WeakReference<Activity>>> mGroup;

  private static VirtualStackManager mInstance;

  // No group is being finished until finishGroup runs.
  private int currentFinishing = -1;

  public static VirtualStackManager get() {
    if (mInstance == null) {
      mInstance = new VirtualStackManager();
    }
    return mInstance;
  }

  private VirtualStackManager() {

  }

  public WeakReference<Activity> register(AbstractActivity activity) {
    if (mGroup == null) {
      mGroup = new SparseArray<List<WeakReference<Activity>>>();
    }
    List<WeakReference<Activity>> tmpList = mGroup.get(activity.getGroup());
    if (tmpList == null) {
      // Each group's list is synchronized, so separate add and remove calls do not corrupt it.
      tmpList = Collections.synchronizedList(new ArrayList<WeakReference<Activity>>());
      mGroup.put(activity.getGroup(), tmpList);
    }
    WeakReference<Activity> wrActivity = new WeakReference<Activity>(activity);
    tmpList.add(wrActivity);
    return wrActivity;
  }

  public void unRegister(WeakReference<Activity> wrActivity) {
    if (wrActivity == null) {
      return;
    }
    AbstractActivity activity = (AbstractActivity) wrActivity.get();
    // Skipped while this group is being finished, so activities unregistering as they finish do
    // not change the list finishGroup is iterating.
    if (activity.getGroup() == currentFinishing) {
      return;
    }
    List<WeakReference<Activity>> list = mGroup.get(activity.getGroup());
    if (list != null) {
      list.remove(wrActivity);
    }
  }

  public synchronized void finishGroup(AbstractActivity call) {
    currentFinishing = call.getGroup();
    if (mGroup == null) {
      // With nothing registered at all, only the caller is finished.
      call.finish();
    } else {
      List<WeakReference<Activity>> list = mGroup.get(call.getGroup());
      if (list != null) {
        for (WeakReference<Activity> wrActivity : list) {
          Activity activity = wrActivity.get();
          if (activity != null) {
            activity.finish();
          }
        }
        mGroup.remove(currentFinishing);
      }
    }
    // The group's list is gone, so later unRegister calls of its activities find nothing to remove.
    currentFinishing = -1;
  }

}
