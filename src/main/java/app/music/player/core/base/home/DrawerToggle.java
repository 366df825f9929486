/*
 * Extends the standard drawer toggle so that each open or close also updates drawerOpen on the
 * given FragmentDrawer and has the activity rebuild its options menu. The super calls come first,
 * so the base class handles the icon and accessibility state before the flag changes.
 */
package app.music.player.core.base.home;

import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.music.player.mp3player.white.sakalam.FragmentDrawer;

/**
 * The toolbar's drawer button. It records in the drawer fragment whether the drawer is open, so
 * the back key closes an open drawer first.
 */
public class DrawerToggle extends ActionBarDrawerToggle {
    public final FragmentDrawer drawer;
    public final FragmentActivity activity;

    public DrawerToggle(FragmentDrawer drawer, FragmentActivity activity, DrawerLayout drawerLayout,
                        Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.drawer = drawer;
        this.activity = activity;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        drawer.drawerOpen = true;
        // Makes the activity rebuild its options menu, so the menu can reflect the new drawerOpen
        // value.
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        drawer.drawerOpen = false;
        activity.invalidateOptionsMenu();
    }
}
