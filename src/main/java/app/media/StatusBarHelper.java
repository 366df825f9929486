/*
 * The constructor reads the window's translucent flags once, measures the bars through
 * SystemBarConfig and, for each available bar, adds a hidden tint view to the decor view. After
 * that the setters only switch the visibility and background colour of those views. The
 * availability flags guard every use of a tint view, because a view is created only when its bar
 * is available and is null otherwise. No tint shows until the matching enable setter is called
 * with true.
 */
package app.media;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Colours the area behind a translucent status bar and navigation bar: a plain view of the
 * bar's size is laid over the window's decor, under each bar, and tinted. The screen sets the
 * translucent window flags first, then pads its content by the insets of {@link #config}.
 */
public class StatusBarHelper {

    /**
     * Built with the flags as read from the window, before navBarAvailable may be cleared below.
     */
    public final SystemBarConfig config;
    public boolean statusBarAvailable;
    public boolean navBarAvailable;
    public boolean statusBarTintEnabled;
    public boolean navBarTintEnabled;
    public View statusBarTintView;
    public View navBarTintView;

    /**
     * The translucent flags must already be on the window, because they are read only here.
     */
    public StatusBarHelper(Activity activity) {
        Window win = activity.getWindow();
        ViewGroup decorViewGroup = (ViewGroup) win.getDecorView();
        int flags = win.getAttributes().flags;
        // A bar counts as available only when the window asked for it to be translucent.
        statusBarAvailable = (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
        navBarAvailable = (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0;
        config = new SystemBarConfig(activity, statusBarAvailable, navBarAvailable);
        // navBarAvailable is cleared when the device has no navigation bar. config keeps its
        // translucentNavBar flag, but its nav sizes are then 0, so its insets stay 0.
        if (!config.hasNavigationBar) {
            navBarAvailable = false;
        }
        if (statusBarAvailable) {
            statusBarTintView = new View(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, config.statusBarHeight);
            params.gravity = Gravity.TOP;
            // A navigation bar on the right covers the right edge, so the status tint stops its
            // width short of that edge.
            if (navBarAvailable && !config.isNavigationAtBottom()) {
                params.rightMargin = config.navigationBarWidth;
            }
            statusBarTintView.setLayoutParams(params);
            // Starts hidden. setStatusBarTintEnabled(true) shows it.
            statusBarTintView.setVisibility(View.GONE);
            decorViewGroup.addView(statusBarTintView);
        }
        if (navBarAvailable) {
            navBarTintView = new View(activity);
            FrameLayout.LayoutParams params;
            if (config.isNavigationAtBottom()) {
                // A bottom bar gets a full-width strip, a side bar a full-height strip on the
                // right.
                params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, config.navigationBarHeight);
                params.gravity = Gravity.BOTTOM;
            } else {
                params = new FrameLayout.LayoutParams(config.navigationBarWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.RIGHT;
            }
            navBarTintView.setLayoutParams(params);
            navBarTintView.setVisibility(View.GONE);
            decorViewGroup.addView(navBarTintView);
        }
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        // The flag is stored even when the bar is unavailable, but only an existing view changes.
        statusBarTintEnabled = enabled;
        if (statusBarAvailable) {
            statusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void setNavigationBarTintEnabled(boolean enabled) {
        navBarTintEnabled = enabled;
        if (navBarAvailable) {
            navBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets the same colour on both bars. Each bar is painted only if it is available.
     */
    public void setTintColor(int color) {
        setStatusBarTintColor(color);
        if (navBarAvailable) {
            navBarTintView.setBackgroundColor(color);
        }
    }

    public void setStatusBarTintColor(int color) {
        if (statusBarAvailable) {
            statusBarTintView.setBackgroundColor(color);
        }
    }

    /**
     * Sizes of the system bars of this screen, and the insets the content needs under the
     * translucent ones.
     */
    public static class SystemBarConfig {
        public final boolean translucentStatusBar;
        public final boolean translucentNavBar;
        public final int statusBarHeight;
        public final int actionBarHeight;
        public final boolean hasNavigationBar;
        public final int navigationBarHeight;
        public final int navigationBarWidth;
        public final boolean inPortrait;
        public final float smallestWidthDp;

        /**
         * Every size is read here once. A later change of orientation needs a new config.
         */
        public SystemBarConfig(Activity activity, boolean translucentStatusBar, boolean translucentNavBar) {
            Resources res = activity.getResources();
            inPortrait = res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            DisplayMetrics metrics = res.getDisplayMetrics();
            // The shorter screen side in dp, for example 1080x1920 pixels at density 3 gives 360.
            smallestWidthDp = Math.min(metrics.widthPixels / metrics.density, metrics.heightPixels / metrics.density);
            statusBarHeight = getInternalDimension(res, "status_bar_height");
            actionBarHeight = getActionBarHeight(activity);
            hasNavigationBar = hasNavBar(activity);
            // Landscape and portrait use different system dimensions for the bar height. Without a
            // navigation bar, both height and width are 0.
            navigationBarHeight = hasNavigationBar ? getInternalDimension(res,
                    inPortrait ? "navigation_bar_height" : "navigation_bar_height_landscape") : 0;
            navigationBarWidth = hasNavigationBar ? getInternalDimension(res, "navigation_bar_width") : 0;
            this.translucentStatusBar = translucentStatusBar;
            this.translucentNavBar = translucentNavBar;
        }

        private static int getActionBarHeight(Context context) {
            TypedValue tv = new TypedValue();
            // Returns 0 when the theme does not define actionBarSize.
            if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
            }
            return 0;
        }

        private static boolean hasNavBar(Context context) {
            Resources res = context.getResources();
            // getIdentifier returns 0 when the system has no such resource. The code then assumes
            // a navigation bar exists unless the device has a permanent menu key.
            int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
            if (id != 0) {
                return res.getBoolean(id);
            }
            return !ViewConfiguration.get(context).hasPermanentMenuKey();
        }

        private static int getInternalDimension(Resources res, String key) {
            int id = res.getIdentifier(key, "dimen", "android");
            // A missing system dimension yields 0 rather than an exception.
            return id > 0 ? res.getDimensionPixelSize(id) : 0;
        }

        // The navigation bar is at the bottom on tablets and in portrait, else on the right.
        public boolean isNavigationAtBottom() {
            return smallestWidthDp >= 600 || inPortrait;
        }

        public int getStatusBarHeight() {
            return statusBarHeight;
        }

        public int getNavigationBarHeight() {
            return navigationBarHeight;
        }

        public int getNavigationBarWidth() {
            return navigationBarWidth;
        }

        /**
         * Each part is added only when asked for, for example status bar 72 plus action bar 168
         * gives 240.
         */
        public int getPixelInsetTop(boolean withActionBar) {
            return (translucentStatusBar ? statusBarHeight : 0) + (withActionBar ? actionBarHeight : 0);
        }

        public int getPixelInsetBottom() {
            // The bottom and right insets exclude each other, because isNavigationAtBottom picks
            // exactly one side.
            return translucentNavBar && isNavigationAtBottom() ? navigationBarHeight : 0;
        }

        public int getPixelInsetRight() {
            return translucentNavBar && !isNavigationAtBottom() ? navigationBarWidth : 0;
        }
    }
}
