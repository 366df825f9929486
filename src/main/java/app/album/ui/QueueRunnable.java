/*
 * Appends the tapped file's track ids to the queue with mode 3. The row is mapped past the "..."
 * entry when run, not when the menu opened.
 */
package app.album.ui;

import app.util.MediaStoreUtils;

public class QueueRunnable implements Runnable {
    public final FolderMenuListener menuListener;

    public QueueRunnable(FolderMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void run() {
        MediaStoreUtils.addToQueue(menuListener.fragment.getActivity(), MediaStoreUtils.queryIdsByPaths(menuListener.fragment.getActivity(), new String[]{menuListener.fragment.files[menuListener.fragment.hasParentEntry ? menuListener.position - 1 : menuListener.position].getAbsolutePath()}), 3);
    }
}
