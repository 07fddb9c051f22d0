/*
 * Static helpers that look up a theme attribute and return a resource id or colour, with a
 * fallback when the theme doesn't set it. getTheme builds a theme from a style id so the colour
 * getters can read themes other than the context's own.
 */
package com.dornevel;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours out of the app's themes, for the screens' music controls.
 */
final class ThemeUtils {
  private ThemeUtils() {
  }

  /** The resource id that a theme attribute refers to, or 0 when it refers to none. */
  static int resolveResourceId(Context context, int attr) {
    TypedValue value = new TypedValue();
    // resolveRefs true follows references until the attribute reaches a value, so resourceId holds
    // the final resource.
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  static Resources.Theme getTheme(Context context, int resId) {
    // The new theme starts empty, and force true lets the style's values replace anything already
    // set.
    Resources.Theme theme = context.getResources().newTheme();
    theme.applyStyle(resId, true);
    return theme;
  }

  /** The theme's primary text colour, the one that stands on its toolbar. */
  static int getPrimaryTextColor(Resources.Theme theme) {
    // Falls back to opaque black when the theme sets no primary text colour.
    return getColor(theme, android.R.attr.textColorPrimary, 0xff000000);
  }

  /** The theme's secondary text colour, for controls that are off, or the given colour. */
  static int getInactiveColor(Resources.Theme theme, int defaultColor) {
    return getColor(theme, android.R.attr.textColorSecondary, defaultColor);
  }

  /** The colour a colour attribute of the context's theme holds, or 0. */
  static int resolveColor(Context context, int attr) {
    return getColor(context.getTheme(), attr, 0);
  }

  private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
    // Only one attribute is requested, so the colour sits at index 0.
    TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
    try {
      return a.getColor(0, defaultColor);
    } finally {
      // The TypedArray is recycled in finally, so it goes back to the pool even if getColor
      // throws.
      a.recycle();
    }
  }
}
