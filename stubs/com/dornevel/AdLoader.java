package com.dornevel;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the screens hand it their ad layout, and it loads no ad, so the
 * layout stays empty.
 */
final class AdLoader {
  private AdLoader() {
  }

  /** Would load an ad into the layout; the stand-in leaves it as it is. */
  static void loadAd(Activity activity, LinearLayout layout) {
  }

  /** Would refresh the ads when a screen comes back; the stand-in has none. */
  static void refresh() {
  }
}
