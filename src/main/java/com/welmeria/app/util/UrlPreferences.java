/*
 * Stores the index of the selected server URL in shared preferences and resolves it against the
 * urls string array. The result is copied into ConnectionConstants.URL.
 */
package com.welmeria.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.welmeria.app.R;

public class UrlPreferences {

  public static final String URL_PREFERENCES = "url_preferences";
  public static final String URL_INDEX = "url_index";

  public static void setUrlIndex(Context ctx, int index) {
    SharedPreferences prefs = ctx.getSharedPreferences(URL_PREFERENCES, Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = prefs.edit();
    edit.putInt(URL_INDEX, index);
    edit.apply();
  }

  public static int getUrlIdx(Context ctx) {
    SharedPreferences prefs = ctx.getSharedPreferences(URL_PREFERENCES, Context.MODE_PRIVATE);
    return prefs.getInt(URL_INDEX, 0);
  }

  public static String getBaseUrl(Context ctx) {
    int urlIdx = 0;

    try {
      SharedPreferences prefs = ctx.getSharedPreferences(URL_PREFERENCES, Context.MODE_PRIVATE);
      urlIdx = prefs.getInt(URL_INDEX, 0);
    } catch (Exception e) {
    }
    // The index defaults to 0 when unset or when reading preferences throws. An index beyond the
    // array's length throws here.
    return ctx.getResources().getStringArray(R.array.urls)[urlIdx];
  }

  /**
   * The URL is copied once, so a later setUrlIndex takes effect only after this runs again.
   */
  public static void initializeBaseUrl(Context ctx) {
    ConnectionConstants.URL = getBaseUrl(ctx);
  }

}
