/*
 * Unlike the other file actions, looks the file up with findTrackPosition rather than by path, and
 * queues every id it returns with mode 3 for the add-all entry.
 */
package app.album.ui;

import app.media.IdSet;
import app.util.MediaStoreUtils;

public class QueueAllRunnable implements Runnable {
    public final FolderMenuListener menuListener;

    public QueueAllRunnable(FolderMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void run() {
        IdSet idSet = MediaStoreUtils.findTrackPosition(menuListener.fragment.getActivity(), menuListener.fragment.files[menuListener.fragment.hasParentEntry ? menuListener.position - 1 : menuListener.position]);
        MediaStoreUtils.addToQueue(menuListener.fragment.getActivity(), idSet.ids, 3);
    }
}
