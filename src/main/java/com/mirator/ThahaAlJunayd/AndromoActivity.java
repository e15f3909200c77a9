package com.mirator.ThahaAlJunayd;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the content, sets up the action bar
 * (title, Up) and hands the toolbar colours of the theme to the screen.
 */
public abstract class AndromoActivity extends Activity {

  /** Decides whether a screen can navigate up to a parent screen. */
  public static class NavigationHelper {
    /**
     * True when the screen names a parent class that exists in the app and
     * the navigation style shows an Up button ("material": the action bar's).
     */
    public boolean canNavigateUp(final AndromoActivity activity,
        final String navigationStyle) {
      return "material".equals(navigationStyle) &&
          (getParentClass(activity) != null);
    }

    static Class<?> getParentClass(final AndromoActivity activity) {
      String[] classNames = activity.getParentClassNamesArray();

      if (classNames != null) {
        for (String className : classNames) {
          try {
            return Class.forName(className);
          } catch (ClassNotFoundException e) {
            // Not part of this app; try the next one.
          }
        }
      }

      return null;
    }
  }

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  public abstract String[] getParentClassNamesArray();

  /** If true, the status bar takes the theme's primary color. */
  protected abstract boolean getHandleCustomWindowColor();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();

  /** A detail screen goes up by closing itself. */
  protected abstract boolean isDetailActivity();

  /** Sets the screen's layout. */
  protected abstract void setContentView();

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    NetworkPolicy.init(this);
    setContentView();

    ActionBar actionBar = getActionBar();

    if (actionBar != null) {
      if (isToolbarEnabled()) {
        actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
      } else {
        actionBar.hide();
      }
    }

    if (getHandleCustomWindowColor()) {
      getWindow().setStatusBarColor(
          ThemeAttrs.getColor(this, R.attr.colorPrimary));
    }
  }

  @Override
  protected void onPostCreate(final Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    // The toolbar's colours come from the theme.
    int background = ThemeAttrs.getColor(this, R.attr.colorPrimary);
    onToolbarSwatchReady(background, ThemeAttrs.getContrastColor(background));
  }

  protected void setToolbarTitle(final int titleId) {
    setTitle(titleId);
  }

  /**
   * Finishes the options menu that the screen inflated: it is shown when it
   * has visible items, or always when alwaysShow is set.
   */
  protected boolean onCreateOptionsMenu(final MenuInflater menuInflater,
      final Menu menu, final boolean alwaysShow) {
    return alwaysShow || menu.hasVisibleItems();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
      Class<?> parentClass = NavigationHelper.getParentClass(this);

      if (!isDetailActivity() && (parentClass != null)) {
        Intent intent = new Intent(this, parentClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      }

      finish();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /** Called by the ad service when a delayed ad can be loaded. */
  public void onDelayedAdLoad() {
  }

  /** Called with the toolbar's background and accent colors. */
  protected void onToolbarSwatchReady(final int background, final int accent) {
  }

  @Override
  public final Object onRetainNonConfigurationInstance() {
    return onRetainCustomNonConfigurationInstance();
  }

  /** The object a screen keeps across a configuration change. */
  public Object onRetainCustomNonConfigurationInstance() {
    return null;
  }
}
