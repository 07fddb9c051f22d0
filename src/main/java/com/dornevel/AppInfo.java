/*
 * Looks up the app's name through its label resource: getAppNameId reads the label's resource id
 * from the application info, and getAppName turns an id into text.
 */
package com.dornevel;

import android.content.Context;

/**
 * The app's name, which the screens share when nothing is playing.
 */
final class AppInfo {
  private AppInfo() {
  }

  /** The string resource id of the app's name. */
  static int getAppNameId(Context context) {
    return context.getApplicationInfo().labelRes;
  }

  static String getAppName(Context context, int appNameId) {
    return context.getString(appNameId);
  }
}
