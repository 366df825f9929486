/*
 * Adds the tapped file's track ids to the queue with mode 2, the play-next entry. The file is
 * looked up in fragment.files when the runnable runs, not when it is posted.
 */
package app.album.ui;

import app.util.MediaStoreUtils;

public class PlayNextRunnable implements Runnable {
    public final FolderMenuListener menuListener;

    public PlayNextRunnable(FolderMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void run() {
        MediaStoreUtils.addToQueue(menuListener.fragment.getActivity(), MediaStoreUtils.queryIdsByPaths(menuListener.fragment.getActivity(), new String[]{menuListener.fragment.files[menuListener.fragment.hasParentEntry ? menuListener.position - 1 : menuListener.position].getAbsolutePath()}), 2);
    }
}
