/*
 * Handles the popup menu of one audio file row, keeping the fragment and that row's adapter
 * position. The menu index picks the action, and the row becomes a files index only when the
 * action runs. The five playback and queue actions are posted as runnables that read
 * fragment.files later.
 */
package app.album.ui;

import android.view.View;

import java.util.ArrayList;

import app.media.ItemPopupMenu;
import app.util.MediaStoreUtils;
import app.util.MediaUtils;

public class FolderMenuListener implements ItemPopupMenu.OnPopupItemClickListener {
    public final FolderFragment fragment;
    /**
     * Adapter row position, which counts the "..." row when present. onPopupItemClick's own
     * position parameter is the menu index and shadows this field, hence this.position below.
     */
    public final int position;

    public FolderMenuListener(final FolderFragment fragment, final int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void onPopupItemClick(final View view, final int position) {
        // Cases follow the order of the eleven labels built in FolderFragment.onMenuClick.
        switch (position) {
            case 0:

                new android.os.Handler().post(new PlayRunnable(this));
                break;
            case 1:
                new android.os.Handler().post(new PlayNextRunnable(this));
                break;
            case 2:
                new android.os.Handler().post(new QueueRunnable(this));
                break;
            case 3:
                new android.os.Handler().post(new QueueAllRunnable(this));
                break;
            case 4:
                new android.os.Handler().post(new PlaylistRunnable(this));
                break;
            case 5:

                MediaStoreUtils.shareTracks(fragment.getActivity(), MediaStoreUtils.queryIdsByPaths(fragment.getActivity(), new String[]{fragment.files[fragment.hasParentEntry ? this.position - 1 : this.position].getAbsolutePath()}), false);
                return;
            case 6:
                ArrayList<String> paths = new ArrayList<>();
                paths.add(fragment.files[fragment.hasParentEntry ? this.position - 1 : this.position].getAbsolutePath());
                // This is the rename entry; it hands the single path to launchPlayerWithPaths with
                // the value 501.
                MediaUtils.launchPlayerWithPaths(fragment.getContext(), paths, 501);
                return;
            case 7:
                MediaStoreUtils.deleteTracks(fragment.getActivity(), MediaStoreUtils.queryIdsByPaths(fragment.getActivity(), new String[]{fragment.files[fragment.hasParentEntry ? this.position - 1 : this.position].getAbsolutePath()}));
                return;
            case 8:
                try {
                    String path = fragment.files[fragment.hasParentEntry ? this.position - 1 : this.position].getAbsolutePath();
                    long[] track = MediaStoreUtils.queryIdsByPaths(fragment.getActivity(), new String[]{path});
                    // An empty or null id array makes track[0] throw, which is caught, so a file
                    // the media store does not know leads to no action here or in the two cases
                    // below.
                    MediaStoreUtils.editTrack(fragment.getActivity(), track[0]);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return;
            case 9:
                try {
                    long[] track = MediaStoreUtils.queryIdsByPaths(fragment.getActivity(), new String[]{fragment.files[fragment.hasParentEntry ? this.position - 1 : this.position].getAbsolutePath()});
                    MediaStoreUtils.setAsRingtone(fragment.getActivity(), track[0], fragment.files[fragment.hasParentEntry ? this.position - 1 : this.position].getName());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return;
            case 10:

                try {
                    long[] track = MediaStoreUtils.queryIdsByPaths(fragment.getActivity(), new String[]{fragment.files[fragment.hasParentEntry ? this.position - 1 : this.position].getAbsolutePath()});
                    MediaStoreUtils.showTrackInfo(fragment.getActivity(), track[0]);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
        }
    }
}
