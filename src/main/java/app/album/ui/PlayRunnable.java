/*
 * Plays the tracks found for the tapped file, starting at index 0. The file is resolved from
 * fragment.files when run, using the row the menu listener stored.
 */
package app.album.ui;

import app.util.MediaStoreUtils;

public class PlayRunnable implements Runnable {
    public final FolderMenuListener menuListener;

    public PlayRunnable(FolderMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void run() {
        MediaStoreUtils.playTracks(menuListener.fragment.getActivity(), MediaStoreUtils.queryIdsByPaths(menuListener.fragment.getActivity(), new String[]{menuListener.fragment.files[menuListener.fragment.hasParentEntry ? menuListener.position - 1 : menuListener.position].getAbsolutePath()}), 0, false);
    }
}
