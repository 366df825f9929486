/*
 * Holds the drawer fragment and, when run, calls syncState on its drawerToggle. That field must
 * therefore be set before this runnable runs.
 */
package app.music.player.core.base.home;

import com.music.player.mp3player.white.sakalam.FragmentDrawer;

/**
 * Posted once the drawer layout exists: shows the toggle's icon in the state of the drawer.
 */
public class DrawerSyncRunnable implements Runnable {
    public final FragmentDrawer drawer;

    public DrawerSyncRunnable(FragmentDrawer drawer) {
        this.drawer = drawer;
    }

    @Override
    public void run() {
        drawer.drawerToggle.syncState();
    }
}
