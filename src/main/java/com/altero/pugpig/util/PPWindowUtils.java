/*
 * Shows or hides the current top activity's system bars, pads layout containers to make room for
 * them, and hides the soft keyboard. showSystemBars and resizeContainerForSystemBars act only
 * while the private toggleSystemBars flag is true, and that flag is initialized to false. Before
 * API 16 bars are toggled with the fullscreen window flag, and from API 16 on with decor-view
 * system UI flags.
 */
package com.altero.pugpig.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;

public class PPWindowUtils {

	/**
	 * Below API 16 only the fullscreen window flag is toggled, which shows or hides the status bar
	 * alone.
	 */
	public static void showSystemBars(boolean showSystemBars) {
		if (toggleSystemBars) {
			Activity topActivity = Application.topActivity();
			if (topActivity != null) {
				if (Build.VERSION.SDK_INT < 16) {
					if (showSystemBars) {
						topActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					} else {
						topActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
					}
				} else {
					setSystemUiFlagsPerApi(showSystemBars, topActivity);
				}
			}
		}
	}

	/**
	 * Showing keeps the layout-stable and layout-fullscreen flags, so content stays laid out
	 * behind the bars. Hiding adds FULLSCREEN to hide the status bar, and from API 19 adds
	 * IMMERSIVE as well.
	 */
	private static void setSystemUiFlagsPerApi(boolean showSystemBars, Activity topActivity) {
		if (Build.VERSION.SDK_INT >= 16) {
			if (showSystemBars) {
				topActivity.getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			} else {
				if (Build.VERSION.SDK_INT >= 19) {
					topActivity.getWindow().getDecorView().setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
									View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
									View.SYSTEM_UI_FLAG_IMMERSIVE |
									View.SYSTEM_UI_FLAG_FULLSCREEN);
				} else {
					topActivity.getWindow().getDecorView().setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
									View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
									View.SYSTEM_UI_FLAG_FULLSCREEN);
				}
			}
		}
	}

	/**
	 * Gates both bar toggling and container padding.
	 */
	private static boolean toggleSystemBars = false;

	/**
	 * Reads the height from the app's status_bar_height dimen resource and returns 0 when there is
	 * no top activity.
	 */
	private static int getStatusBarHeight() {
		Activity topActivity = Application.topActivity();
		int statusBarHeight = 0;
		if (topActivity != null) {
			int statusBarHeightId = R.dimen.status_bar_height;
			if (statusBarHeightId > 0) {
				statusBarHeight = topActivity.getResources().getDimensionPixelSize(statusBarHeightId);
			}
		}
		return statusBarHeight;
	}

	/**
	 * Reads the app's navigation_bar_height dimen resource, returning 0 when there is no top
	 * activity.
	 */
	public static int getNavigationBarHeight() {
		Activity topActivity = Application.topActivity();
		int navBarHeight = 0;
		if (topActivity != null) {
			int navBarHeightId = R.dimen.navigation_bar_height;
			if (navBarHeightId > 0) {
				navBarHeight = topActivity.getResources().getDimensionPixelSize(navBarHeightId);
			}
		}
		return navBarHeight;
	}

	/**
	 * Landscape pads only the top, by the status bar height; other orientations also pad the
	 * bottom by the navigation bar height.
	 */
	public static void resizeContainerForSystemBars(View container, int orientation) {
		if (PPWindowUtils.toggleSystemBars) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				container.setPadding(0, getStatusBarHeight(), 0, 0);
			} else {
				container.setPadding(0, getStatusBarHeight(), 0, PPWindowUtils.getNavigationBarHeight());
			}
		}
	}

	/**
	 * The result of the first hideSoftInputFromWindow call decides whether the fallback runs. The
	 * top view controller is cast to Activity, so it has to be one.
	 */
	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
		boolean keyboardHidden = false;
		// Try the focused view of the given activity first, then fall back to the top view controller
		if (activity != null) {
			View view = activity.getCurrentFocus();
			if (view != null) {
				keyboardHidden = imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
		if (!keyboardHidden && Application.topViewController() != null) {
			View view = ((Activity)Application.topViewController()).getCurrentFocus();
			if (view != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

}
