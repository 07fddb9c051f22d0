/*
 * Sets up each screen in a fixed order. onCreate has the subclass lay out its views through the
 * no-argument setContentView() hook, then installs the toolbar and the Up arrow. onPostCreate
 * passes the theme's colorPrimary to onToolbarSwatchReady and posts onDelayedAdLoad to the decor
 * view, so ads load on the main thread once the current work is done. Up always opens the first
 * class in getParentClassNamesArray.
 */
package com.dornevel;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of every screen: it lays out the screen through its setContentView() hook, sets up the
 * toolbar and its colours, Up navigation to the screen's parent, and tells the screen when ads may
 * load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
  /** Tells whether a parent screen can be reached in a given theme style. */
  public static class ParentChecker {
    /** "material" needs the platform's material theme (API 21); other styles always reach. */
    public boolean isReachable(Context context, String style) {
      // Example: style "material" gives false on API 19 and true on API 21; any other style, or
      // null, gives true at every API level.
      return !"material".equals(style) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (isToolbarEnabled() && toolbar != null) setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    // The arrow needs both answers. A reachable parent with an empty class array still hides it,
    // and getSupportActionBar is null when no toolbar was set and the theme has no action bar.
    if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassNamesArray().length > 0);
  }

  /** Once the screen has built its views, it gets the toolbar's colour and may load its ads. */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    TypedValue value = new TypedValue();
    boolean hasColor = getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
    // The second argument is always -1 here, so a subclass never gets a swatch text colour from
    // this call. A -1 in the first argument means colorPrimary did not resolve.
    onToolbarSwatchReady(hasColor ? value.data : -1, -1);
    getWindow().getDecorView().post(new Runnable() {
      @Override
      public void run() {
        if (!isFinishing()) onDelayedAdLoad();
      }
    });
  }

  /** Up opens the first parent screen. */
  @Override
  public boolean onSupportNavigateUp() {
    String[] parents = getParentClassNamesArray();
    if (parents.length == 0) return super.onSupportNavigateUp();
    // CLEAR_TOP brings an existing parent instance forward and closes the screens above it;
    // finish() removes this screen either way.
    startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    finish();
    return true;
  }

  protected void setToolbarTitle(int resId) {
    setTitle(resId);
  }

  /** The screen has inflated its own items; the base adds none. */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
    return super.onCreateOptionsMenu(menu);
  }

  /** -1 stands for no colour. */
  protected void onToolbarSwatchReady(int defaultColor, int swatchColor) {
  }

  public void onDelayedAdLoad() {
  }

  /** Lays out the screen. */
  protected abstract void setContentView();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();

  protected abstract boolean isDetailActivity();

  protected abstract boolean getHandleCustomWindowColor();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract String getActivityTitleForAnalytics();
}
