/*
 * Shows a browsable list of music folders and audio files on device storage, starting from the
 * saved location, a pinned home folder or external storage. A background ListLoadTask or a direct
 * call to scanFiles fills files, and buildPathArray turns it into the adapter's rows. When
 * present, the "..." row 0 shifts every file index by one. Taps descend, climb or play, long
 * presses open a contextual action mode whose row positions collect in selected, and per-row menus
 * come from onMenuClick and FolderMenuListener. Plain string events trigger rescans or recoloring,
 * and the static cachedPaths list of music folders is shared by every instance until cleared.
 */
package app.album.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.music.player.mp3player.white.MyApplication;
import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.activity.MainActivity;

import app.media.IdSet;
import app.media.ItemClickSupport;
import app.media.ItemPopupMenu;
import app.ui.adapter.FolderAdapter;
import app.util.MediaStoreUtils;
import app.util.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FolderFragment extends BaseFragment implements FolderAdapter.FolderListener {


    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    public ActionMode actionMode;
    /**
     * Holds adapter row positions, not indexes into files: with the "..." row present, row 3
     * stands for files[2]. The same list object is handed to the adapter on every setData call.
     */
    public ArrayList<Integer> selected;
    public FolderAdapter adapter;
    /**
     * The current background listing; reloadFiles cancels an unfinished one before replacing it,
     * and onDestroy and onDestroyView cancel it too.
     */
    public ListLoadTask loadTask;
    /**
     * Entries of root as returned by scanFiles, with sorted folders first and sorted audio files
     * after them; the adapter rows mirror this array.
     */
    public File[] files;
    public File root;
    /**
     * True when row 0 is the "..." entry that climbs to root's parent; refreshList sets it false
     * once the new root has no parent of its own.
     */
    public boolean hasParentEntry = true;
    public SharedPreferences prefs;
    public LinearLayoutManager layoutManager;
    /**
     * Limits resetHome to a single run per instance, so a pinned folder that keeps listing as null
     * cannot cause repeated reloads.
     */
    public boolean homeReset = false;
    /**
     * Static, so it outlives a single fragment and is shared by all instances; scanFiles fills it
     * lazily from queryMusicFolders and clearCachedPaths empties it.
     */
    public static ArrayList<String> cachedPaths;

    public FolderFragment() {
        // Required empty public constructor
    }

    /**
     * Only the enum constant names matter. The text after the last dot is uppercased and looked up
     * with valueOf, so "Song.mp3" gives MP3 and passes, while "a.tar.gz" gives GZ and fails. A dot
     * at index 0, as in ".mp3", gives no extension and returns false.
     */
    public static boolean isAudioFile(String path) {
        String extension = null;
        int i = path.lastIndexOf('.');
        if (i > 0) {
            extension = path.substring(i + 1);
        }
        if (extension == null) {
            return false;
        }
        try {
            AudioExtension.valueOf(extension.toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            return false;
        }
        return true;

    }

    /**
     * Cancels any unfinished load before starting a new one, so a late result computed for an
     * older root cannot overwrite the listing for the current root.
     */
    public final void reloadFiles() {
        try {

            if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
                loadTask = null;
            }
            loadTask = new ListLoadTask();
            loadTask.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With setRetainInstance this runs once per retained instance, so selected, adapter and prefs
     * survive rotation while the views are rebuilt in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain this fragment across configuration changes.
        this.setRetainInstance(true);
        // Indicate that this fragment has menu Items.
        this.setHasOptionsMenu(true);
        // The "aby" preferences hold the pinned folder under "STICKDPATH"; the default "--" is the
        // marker for no pinned folder, and every reader compares against it.
        prefs = getActivity().getSharedPreferences("aby",
                Context.MODE_PRIVATE);
        selected = new ArrayList<Integer>();
        // The adapter starts with no rows; they arrive only when the first listing finishes in
        // ListLoadTask.onPostExecute.
        adapter = new FolderAdapter(getActivity(), null,
                selected);

        adapter.listener = this;
        if (adapter.defaultTint != MyApplication.secondaryColor) {
            adapter.defaultTint = MyApplication.secondaryColor;
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_folder, container, false);
        recyclerView = v.findViewById(R.id.recyclerview_folder);
        progressBar = v.findViewById(R.id.progressBar2);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        try {
            // Root is chosen in order: the saved "pd" path if it still exists, otherwise external
            // storage, and then a readable pinned folder overrides both. A missing "pd" key makes
            // the File constructor throw on null, and the catch falls back to external storage.
            if (savedInstanceState != null) {
                File restoredPath = new File(savedInstanceState.getString("pd"));
                if (restoredPath.exists()) {
                    root = restoredPath;
                } else {
                    root = Environment.getExternalStorageDirectory();
                }
            } else {
                root = Environment.getExternalStorageDirectory();
            }
            if (prefs != null && !prefs.getString("STICKDPATH", "--").equals("--")) {
                File stickyPath = new File(prefs.getString("STICKDPATH", "--"));
                if (stickyPath.exists()) {
                    if (stickyPath.canRead()) {
                        root = new File(prefs.getString("STICKDPATH", "--"));
                    }
                }
            }
        } catch (Exception ex) {
            root = Environment.getExternalStorageDirectory();
            ex.printStackTrace();
        }

        // The first listing runs in the background; until it finishes, files is null and the click
        // handlers return early.
        reloadFiles();
        ItemClickSupport.attach(recyclerView).itemClickListener =
                new ItemClickSupport.OnItemClickListener() {

                    @Override
                    public void onItemClick(RecyclerView parent, final int position, View v) {


                        synchronized (this) {
                            // While the contextual mode is open, taps only toggle the row's
                            // selection and never navigate or play.
                            if (actionMode != null) {
                                if (selected != null) {
                                    toggleSelection(position);
                                    // Notify the adapter that data has changed
                                    (recyclerView.getAdapter()).notifyItemChanged(position);
                                }
                                return;
                            }
                            if (hasParentEntry && (position == 0)) {
                                refreshList();
                                return;
                            }
                            if (files == null) return;
                            int lastPosition = files.length;
                            if (lastPosition < 1) return;
                            // Converts the row to a files index: with the parent row, row 5 maps
                            // to files[4]. Rows at or past the end of the listing are ignored.
                            int index = hasParentEntry ? position - 1 : position;
                            if (index >= lastPosition) return;
                            try {
                                if (!files[index].isDirectory()) {
                                    // Playback is posted to the main-thread queue and runs after
                                    // this click returns. The index is recomputed inside the
                                    // runnable from hasParentEntry at that moment. The ids and
                                    // count from findTrackPosition go to playTracks even when a
                                    // scan request had to be broadcast first.
                                    new android.os.Handler().post(new Runnable() {

                                        @Override
                                        public void run() {
                                            try {
                                                IdSet idSet = MediaStoreUtils.findTrackPosition(getActivity(), files[hasParentEntry ? position - 1 : position]);
                                                if (idSet.count == -1) {
                                                    // Not in the media store yet: ask the scanner to index it
                                                    try {
                                                        getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                                Uri.fromFile(files[hasParentEntry ? position - 1 : position])));
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                                MediaStoreUtils.playTracks(getActivity(), idSet.ids, idSet.count, false);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                                } else {

                                    String path = files[hasParentEntry ? position - 1 : position].getAbsolutePath();
                                    // An excluded folder is not opened. Instead, the row's own
                                    // menu button is clicked, and onMenuClick then offers only the
                                    // include entry. If the row has no such button, the folder
                                    // opens as usual.
                                    if (path != null && MediaStoreUtils.isExcludedDir(getActivity(), path)) {
                                        View moreButton = v.findViewById(R.id.img_menu);
                                        if (moreButton != null) {
                                            moreButton.performClick();
                                            return;
                                        }
                                    }

                                    // Descending always leaves a parent row to climb back through,
                                    // and the rows are rebuilt from the new folder's listing.
                                    root = files[hasParentEntry ? position - 1 : position];
                                    hasParentEntry = true;
                                    files = scanFiles();
                                    if (files == null) return;
                                    adapter.setData(buildPathArray(),
                                            selected);
                                    adapter.notifyDataSetChanged();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }


                    }

                };
        ItemClickSupport.attach(recyclerView).itemLongClickListener =
                new ItemClickSupport.OnItemLongClickListener() {


                    @Override
                    public boolean onItemLongClick(RecyclerView parent, int position, View v) {


                        // A second long press while a mode is open is ignored. Otherwise the press
                        // opens the mode and selects its own row in one step.
                        if (actionMode != null) {
                            return false;
                        }

                        // Start the CAB using actionCallback
                        actionMode = ((AppCompatActivity) getActivity())
                                .startSupportActionMode(actionCallback);

                        if (selected != null) {
                            toggleSelection(position);
                            // Notify the adapter that data has changed
                            (recyclerView.getAdapter()).notifyItemChanged(position);
                        }
                        MediaUtils.applyActionBarColor(getActivity());
                        return true;
                    }

                };


        // The root view takes focus so its key listener receives the back key. ACTION_DOWN
        // performs the navigation, and every other back action is consumed.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        return handleBack();
                    } else {
                        return true;
                    }
                }
                return false;
            }
        });

        return v;


    }

    @Override
    public void onDestroy() {
        // A retained fragment is not destroyed on rotation, so this runs only when the instance is
        // discarded. The listing is cancelled so no result lands on a discarded fragment.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Unlike onDestroy, this also runs on configuration changes of the retained fragment, so
        // the view's load is cancelled and onCreateView starts a fresh one.
        try {
            if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
                loadTask = null;
            }
            // The shared folder cache is emptied with the view, so the next view queries music
            // folders again.
            clearCachedPaths();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * Lists root on the calling thread, which is the main thread for clicks and events and a
     * worker for ListLoadTask. Unreadable entries are dropped. Folders are skipped when hidden,
     * when they hold a .nomedia file or when under /proc, /sys or /dev, and are otherwise kept
     * only if cachedPaths contains their path. Files are kept when isAudioFile accepts their name.
     * Returns null when root lists nothing or cannot be listed, or when anything throws.
     */
    public final File[] scanFiles() {


        try {
            File[] tempFiles = root.listFiles();
            if (tempFiles == null || tempFiles.length == 0) return null;
            List<File> tempDirs = new ArrayList<>();
            List<File> tempSongs = new ArrayList<>();
            for (File file : tempFiles) {
                if (!file.canRead()) {
                    continue;
                }
                if (file.isDirectory()) {
                    try {
                        if (file.isHidden()) continue;
                        String path = file.getAbsolutePath();
                        if ((new File(path + "/.nomedia")).exists()) continue;
                        if (path.startsWith("/proc/")) continue;
                        if (path.startsWith("/sys/")) continue;

                        if (path.startsWith("/dev/")) continue;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    String path = file.getAbsolutePath();
                    // The music-folder list is queried on the first folder met and reused
                    // afterwards. A null result keeps cachedPaths null, so that folder is dropped
                    // and the query repeats for the next folder.
                    if (cachedPaths == null) {
                        cachedPaths = new ArrayList<>();
                        cachedPaths = MediaStoreUtils.queryMusicFolders(getActivity());
                    }
                    if (cachedPaths == null ? false : cachedPaths.contains(path)) tempDirs.add(file);


                } else {

                    String name = file.getName();
                    if (isAudioFile(name)) {
                        tempSongs.add(file);
                    }
                }


            }
            Collections.sort(tempSongs, new FileNameComparator());
            Collections.sort(tempDirs, new FileNameComparator());

            // Folders go to the front: two folders and three songs give [dirA, dirB, song1, song2,
            // song3].
            tempSongs.addAll(0, tempDirs);
            return tempSongs.toArray(new File[tempSongs.size()]);


        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Because the list is static, clearing it makes the next scanFiles call in any instance query
     * the music folders again.
     */
    public final void clearCachedPaths() {

        if (cachedPaths != null) {
            cachedPaths.clear();
            cachedPaths = null;
        }

    }

    /**
     * Moves root to its parent and rescans. When the new root has no parent, hasParentEntry turns
     * false, the "..." row disappears, and handleBack then lets the back key through. A null scan
     * leaves files and the adapter rows unchanged.
     */
    public final void refreshList() {
        try {
            root = root.getParentFile();
            hasParentEntry = root.getParent() != null;
            File[] tempFiles =
                    scanFiles();
            if (tempFiles == null) return;
            files = tempFiles;

            adapter.setData(buildPathArray(),
                    selected);
            adapter.notifyDataSetChanged();

        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Also sets the adapter's pin icon according to whether root is the pinned folder. The array
     * has one slot per file, plus one for "..." when hasParentEntry is set, so three files give
     * ["...", f0, f1, f2]. Unreadable files leave their slot null. If files is null, the exception
     * is caught and an empty array is returned.
     */
    public final String[] buildPathArray() {
        String[] definedPaths = new String[0];
        try {
            if (adapter != null && prefs != null) {
                if (root.getAbsolutePath().equals(prefs.getString("STICKDPATH", "--")))
                    adapter.stickyIcon = R.drawable.ic_pin;
                else
                    adapter.stickyIcon = R.drawable.ic_unpin;
            }
            definedPaths = new String[files.length + (hasParentEntry ? 1 : 0)];

            if (hasParentEntry) {
                definedPaths[0] = "...";
            }

            for (int i = 0; i < files.length; i++) {
                if (!files[i].canRead()) continue;
                definedPaths[hasParentEntry ? i + 1 : i] = files[i].getAbsolutePath();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return definedPaths;
    }

    /**
     * Delivered on the main thread. Any event but "thmclr" is ignored unless
     * MediaUtils.isTaskFinished accepts loadTask, so a rescan never overlaps a background load.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String data) {
        if (data != null) {
            if (!MediaUtils.isTaskFinished(loadTask) && !data.equals("thmclr")) return;
            if (data.equals("filedel") || data.equals("fileren")) {
                // Deleting or renaming can change which folders hold music, so the folder cache is
                // re-queried before the rescan.
                clearCachedPaths();
                try {
                    // The scroll position is captured before the rescan and restored after it:
                    // first visible row 12 with its top at 40 px and 8 px top padding scrolls back
                    // to row 12 at offset 32.
                    int index = layoutManager.findFirstVisibleItemPosition();
                    View topView = recyclerView.getChildAt(0);
                    int top = (topView == null) ? 0 : (topView.getTop() - recyclerView.getPaddingTop());
                    files = scanFiles();
                    adapter.setData(buildPathArray(),
                            selected);
                    adapter.notifyDataSetChanged();
                    if (index != -1)
                        layoutManager.scrollToPositionWithOffset(index,
                                top);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else if (data.equals("thmclr")) {
                if (adapter != null) {
                    if (adapter.defaultTint != MyApplication.secondaryColor)
                        adapter.defaultTint = MyApplication.secondaryColor;
                }
                adapter.notifyDataSetChanged();
            }


        }
    }

    /**
     * No item is handled here; returning false leaves every selection to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        switch (item.getItemId()) {
            default:
                break;

        }
        return false;

    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Root goes under "pd" and the action-mode flag under "actnmd"; onCreateView and
        // onViewCreated read them back.
        if (root != null) outState.putString("pd", root.getAbsolutePath());
        outState.putBoolean("actnmd", actionMode != null);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns true to consume the back key. Outside action mode it climbs one level while a parent
     * row exists, and returns false at the top so the key reaches the activity. With the mode
     * open, or under another activity, the key is consumed without navigating.
     */
    private boolean handleBack() {
        try {
            if (getActivity() instanceof MainActivity) {
                if (actionMode == null) {
                    // refreshList() method refreshes the list whenever user touches
                    // ".." item
                    if (hasParentEntry) {

                        refreshList();
                    } else {
                        return false;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return true;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reopens the contextual mode after recreation when one was active; it acts on the
        // selected list that the retained instance kept.
        if (savedInstanceState != null && savedInstanceState.getBoolean("actnmd", false)) {
            actionMode = ((AppCompatActivity) getActivity())
                    .startSupportActionMode(actionCallback);
            MediaUtils.applyActionBarColor(getActivity());
        }
    }

    /**
     * The parent entry at row 0 gets no menu.
     */
    @Override
    public void onMenuClick(View v, final int pos) {
        if (hasParentEntry && pos == 0) return;
        if (files == null) return;
        int length = files.length;

        if (length < 1) return;
        // Uses the same row-to-index mapping as the click listener; rows outside the listing open
        // no menu.
        int index = hasParentEntry ? pos - 1 : pos;
        if (index >= length) return;

        try {

            if (files[index].isDirectory()) {
                final String path = files[hasParentEntry ? pos - 1 : pos].getAbsolutePath();
                // An excluded folder gets a one-entry menu. Menu position 0 therefore means
                // include there and play otherwise, which is why case 0 branches on excluded.
                final boolean excluded = (path != null ? MediaStoreUtils.isExcludedDir(getActivity(), path) : false);
                String[] menuItems = excluded ? new String[]{
                        getActivity().getResources().getString(R.string.incld),
                } : new String[]{
                        getActivity().getResources().getString(R.string.play),
                        getActivity().getResources().getString(R.string.playnext),
                        getActivity().getResources().getString(R.string.addtoqueue),
                        getActivity().getResources().getString(R.string.addtoplaylist),
                        getActivity().getResources().getString(R.string.send),
                        getActivity().getResources().getString(R.string.excld),
                        getActivity().getResources().getString(R.string.delete),
                };
                final ItemPopupMenu popupMenu = new ItemPopupMenu(getActivity(), v.findViewById(R.id.img_menu), menuItems);
                popupMenu.setOnPopupItemClickListener(new ItemPopupMenu.OnPopupItemClickListener() {
                    @Override
                    public void onPopupItemClick(View view, int position) {
                        switch (position) {
                            case 0:

                                if (excluded) {
                                    MediaStoreUtils.toggleExcludedDir(getActivity(), path);
                                    if (adapter != null) {
                                        adapter.pinnedPaths = MediaStoreUtils.getExcludedDirs(getActivity());
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    // Each folder action collects track ids with
                                    // queryIdsByPathPrefixes for the folder path; the queue and
                                    // playback actions are posted to run after the current click.
                                    new android.os.Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            MediaStoreUtils.playTracks(getActivity(), MediaStoreUtils.queryIdsByPathPrefixes(getActivity(), new String[]{path}), 0, false);

                                        }
                                    });
                                }
                                break;

                            // Cases 1 and 2 differ only in the mode value given to addToQueue: 2
                            // for the play-next entry and 3 for the add-to-queue entry.
                            case 1:
                                new android.os.Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MediaStoreUtils.addToQueue(getActivity(), MediaStoreUtils.queryIdsByPathPrefixes(getActivity(), new String[]{path}), 2);

                                    }
                                });
                                break;
                            case 2:
                                new android.os.Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MediaStoreUtils.addToQueue(getActivity(), MediaStoreUtils.queryIdsByPathPrefixes(getActivity(), new String[]{path}), 3);

                                    }
                                });
                                break;
                            case 3:
                                new android.os.Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MediaStoreUtils.showPlaylistPicker(getActivity(), MediaStoreUtils.queryIdsByPathPrefixes(getActivity(), new String[]{path}));

                                    }
                                });
                                break;
                            case 4:

                                MediaStoreUtils.shareTracks(getActivity(), MediaStoreUtils.queryIdsByPathPrefixes(getActivity(), new String[]{path}), false);
                                break;
                            // Marks the folder excluded and reloads pinnedPaths from the stored
                            // excluded list, so the rows redraw with the new state.
                            case 5:

                                MediaStoreUtils.toggleExcludedDir(getActivity(), path);
                                if (adapter != null) {
                                    adapter.pinnedPaths = MediaStoreUtils.getExcludedDirs(getActivity());
                                    adapter.notifyDataSetChanged();
                                }
                                break;
                            case 6:

                                MediaStoreUtils.deleteTracks(getActivity(), MediaStoreUtils.queryIdsByPathPrefixes(getActivity(), new String[]{path}));
                                break;
                        }
                    }
                });
                popupMenu.show();

            } else {
                // These eleven entries must keep the order of the case numbers in
                // FolderMenuListener; reordering one without the other runs the wrong action.
                String[] menuItems = new String[]{
                        getResources().getString(R.string.play),
                        getResources().getString(R.string.playnext),
                        getResources().getString(R.string.addtoqueue),
                        getResources().getString(R.string.addtoqueueall),
                        getResources().getString(R.string.addtoplaylist),
                        getResources().getString(R.string.send),
                        getActivity().getResources().getString(R.string.rename),
                        getResources().getString(R.string.delete),
                        getResources().getString(R.string.cut),
                        getResources().getString(R.string.setasringtone),
                        getResources().getString(R.string.details),
                };


                ItemPopupMenu popupMenu = new ItemPopupMenu(getActivity(), v.findViewById(R.id.img_menu), menuItems);

                // The listener receives the adapter row pos, not a files index, and converts it
                // itself.
                popupMenu.setOnPopupItemClickListener(new FolderMenuListener(this, pos));
                popupMenu.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores row positions. remove(Integer.valueOf) removes by value, since remove(int) would
     * remove by index, so tapping row 4 twice adds 4 and then removes it.
     */
    private void toggleSelection(int position) {
        try {
            if (hasParentEntry && (position == 0)) {
                // hasParentEntry, this position = 0 is
                // "..", not allow to select
                return;
            }
            if (selected.contains(position)) {
                selected.remove(Integer.valueOf(position));
            } else {
                selected.add(position);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Cab Listener
     */
    public final ActionMode.Callback actionCallback = new ActionMode.Callback() {
        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

        // Inflate a menu resource providing context menu items
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.frg_action_mod, menu);
            return true;
        }

        // Splits the selection into folders that are not excluded and plain files, turns each
        // group into track ids, and joins them with folder ids first: four folder ids and two file
        // ids give six ids, with the file ids starting at index 4. When both lookups return null,
        // nothing runs and the mode stays open.
        @Override
        public boolean onActionItemClicked(final ActionMode actionMode,
                                           MenuItem item) {


            String[] physicalFolders = null;
            String[] fileList = null;

            if (files != null) {
                try {
                    List<Integer> selectedItems = selected;
                    List<String> foldersList = new ArrayList<>();
                    ArrayList<String> excludedDirs = MediaStoreUtils.getExcludedDirs(getActivity());
                    for (int index : selectedItems) {
                        // Rows map to files indexes as for taps; row 0 never appears here because
                        // toggleSelection rejects it.
                        if (!files[hasParentEntry ? index - 1 : index].isDirectory())
                            continue;
                        String path = files[hasParentEntry ? index - 1 : index].getAbsolutePath();
                        if (path == null) continue;
                        if (excludedDirs != null && excludedDirs.contains(path)) continue;
                        foldersList.add(files[hasParentEntry ? index - 1 : index].getAbsolutePath());
                    }
                    physicalFolders = foldersList.toArray(new String[foldersList.size()]);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (files != null) {
                try {
                    List<Integer> selectedItems = selected;
                    List<String> filesList = new ArrayList<>();
                    for (int index : selectedItems) {
                        if (!files[hasParentEntry ? index - 1 : index].isDirectory()) {
                            filesList.add(files[hasParentEntry ? index - 1 : index].getAbsolutePath());
                        }
                    }
                    fileList = filesList.toArray(new String[filesList.size()]);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            long[] folderTrackIds = MediaStoreUtils.queryIdsByPathPrefixes(getActivity(), physicalFolders);
            long[] fileTrackIds = MediaStoreUtils.queryIdsByPaths(getActivity(), fileList);
            if (folderTrackIds == null && fileTrackIds == null) return true;
            long[] trackIds = new long[(folderTrackIds == null ? 0 : folderTrackIds.length) + (fileTrackIds == null ? 0 : fileTrackIds.length)];
            if (folderTrackIds != null)
                System.arraycopy(folderTrackIds, 0, trackIds, 0, folderTrackIds.length);
            if (fileTrackIds != null)
                System.arraycopy(fileTrackIds, 0, trackIds, folderTrackIds == null ? 0 : folderTrackIds.length, fileTrackIds.length);


            // onComplete finishes the mode passed to this callback, which clears the selection
            // through onDestroyActionMode.
            MediaStoreUtils.performAction(getActivity(), trackIds, item.getItemId(), false, new MediaStoreUtils.ActionCallback() {
                @Override
                public void onComplete() {
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                }
            });
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field lets taps navigate again and lets a long press open a new mode.
            actionMode = null;
            if (selected != null) {
                selected.clear();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    };

    /**
     * Toggles whether root is the pinned home folder. Unpinning stores the "--" marker, and
     * pinning stores root's path and shows a toast. The rows are rebuilt so buildPathArray swaps
     * the pin icon.
     */
    @Override
    public void onStickyClick(View view) {
        if (prefs != null) {
            if (root.getAbsolutePath().equals(prefs.getString("STICKDPATH", "--"))) {


                prefs.edit().putString("STICKDPATH", "--")
                        .commit();

            } else {
                prefs.edit().putString("STICKDPATH", root.getAbsolutePath())
                        .apply();
                Toast.makeText(getActivity(), R.string.home_dir_set,
                        Toast.LENGTH_LONG).show();
            }
            if (adapter != null) {
                adapter.setData(buildPathArray(),
                        selected);
                adapter.notifyDataSetChanged();
            }
        }


    }

    /**
     * Returns to external storage, asks the media scanner to rescan the public Music folder, drops
     * the folder cache and reloads in the background.
     */
    @Override
    public void onHomeClick(View view) {
        root = Environment.getExternalStorageDirectory();
        try {
            Intent scanIntent = new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanIntent
                    .setData(Uri
                            .fromFile(Environment
                                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)));
            getActivity().sendBroadcast(
                    scanIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        clearCachedPaths();
        reloadFiles();
    }

    /**
     * Only the constant names are used, by isAudioFile through valueOf; the strings passed to the
     * constructor are not stored.
     */
    public enum AudioExtension {
        AAC("aac"),
        M4A("m4a"),
        MP3("mp3"),
        MID("mid"),
        WAV("wav"),
        MIDI("midi"),
        FLAC("flac"),
        AMR("amr"),
        OGG("ogg");


        AudioExtension(String extension) {
        }
    }

    /**
     * Orders names ignoring case through default-locale lowercasing, so "b.mp3" sorts before
     * "C.mp3".
     */
    public static class FileNameComparator implements
            Comparator<File> {
        @Override
        public int compare(File o1, File o2) {

            return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
        }
    }

    /**
     * Runs scanFiles off the main thread while the progress bar is shown. A null result calls
     * resetHome instead of touching the rows; otherwise files and the adapter rows are replaced on
     * the main thread.
     */
    public class ListLoadTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object... params) {
            if (isCancelled()) return null;
            return listCurrentFiles();
        }

        @Override
        protected void onPostExecute(Object obj) {
            super.onPostExecute(obj);
            if (isCancelled()) return;
            if (progressBar != null) progressBar.setVisibility(
                    View.INVISIBLE);
            if (obj == null) {
                resetHome(FolderFragment.this);
                return;
            }
            files = (File[]) obj;
            adapter.setData(buildPathArray(),
                    selected);
            adapter.notifyDataSetChanged();
        }
    }

    private File[] listCurrentFiles() {


        return scanFiles();

    }

    /**
     * When a listing comes back null and root is the pinned folder, the pin is cleared and
     * external storage is loaded instead. homeReset is set after the first call whether or not a
     * reset happened, so later null results, including one for external storage itself, leave the
     * rows as they are.
     */
    private static void resetHome(FolderFragment folderFragment) {

        if (folderFragment.homeReset) return;
        try {
            if (folderFragment.prefs != null) {
                if (folderFragment.root.getAbsolutePath().equals(folderFragment.prefs.getString("STICKDPATH", "--"))) {


                    folderFragment.prefs.edit().putString("STICKDPATH", "--")
                            .apply();
                    folderFragment.root = Environment.getExternalStorageDirectory();
                    folderFragment.reloadFiles();

                }
            }
            folderFragment.homeReset = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


}
