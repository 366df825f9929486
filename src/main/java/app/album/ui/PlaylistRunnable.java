/*
 * Opens the playlist picker for the tapped file's track ids. The stored row is mapped past the
 * "..." entry to a files index when run.
 */
package app.album.ui;

import app.util.MediaStoreUtils;

public class PlaylistRunnable implements Runnable {
    public final FolderMenuListener menuListener;

    public PlaylistRunnable(FolderMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void run() {
        MediaStoreUtils.showPlaylistPicker(menuListener.fragment.getActivity(), MediaStoreUtils.queryIdsByPaths(menuListener.fragment.getActivity(), new String[]{menuListener.fragment.files[menuListener.fragment.hasParentEntry ? menuListener.position - 1 : menuListener.position].getAbsolutePath()}));
    }
}
