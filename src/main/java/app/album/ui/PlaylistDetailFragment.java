/*
 * Shows the tracks of one MediaStore playlist in a drag-sortable list, loading them off the main
 * thread and letting the user play, reorder or act on a selection of them. onCreate reads the
 * playlist id and builds the adapter once, onCreateView wires the listeners and drag controller
 * into the list, and onViewCreated starts a PlaylistLoadTask whose cursor is swapped into the
 * adapter. A long press opens an action mode whose state, the actionMode field, is shared with the
 * click, back-key and save-state code; closing it clears the adapter selection. String events from
 * the event bus redraw rows, retint them or requery the playlist.
 */
package app.album.ui;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import app.ui.adapter.PlaylistTrackAdapter;
import app.util.MediaStoreUtils;
import app.util.MediaUtils;
import app.util.PlaylistQuery;

import com.music.player.mp3player.white.MyApplication;
import com.music.player.mp3player.white.R;
import com.mobeta.android.dslv.DragSortListView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlaylistDetailFragment extends BaseFragment {

    /**
     * Empties the adapter's selected positions and redraws the list so no row stays checked. It
     * does nothing before the adapter exists. It is called when the action mode closes and after a
     * selection action has run.
     */
    public static void clearAdapterSelection(PlaylistDetailFragment playlistDetailFragment) {
        PlaylistTrackAdapter trackCursorAdapter = playlistDetailFragment.adapter;
        if (trackCursorAdapter != null) {
            trackCursorAdapter.selectedItems.clear();
            playlistDetailFragment.adapter.notifyDataSetChanged();
        }
    }

    /**
     * The MediaStore playlist whose members are shown. onCreate reads it from the "playlistId"
     * argument and falls back to 0 when the argument is absent. Every query, move and removal here
     * uses it.
     */
    public long playlistId;
    /**
     * Writes a drag-and-drop reorder through to MediaStore, then requeries so the rows follow the
     * stored order. Dropping a row back on its own position changes nothing.
     */
    public class ItemDropListener implements DragSortListView.DropListener {
        public ItemDropListener() {
        }

        @Override
        public void drop(int from, int to) {
            PlaylistDetailFragment playlistDetailFragment = PlaylistDetailFragment.this;
            if (from != to) {
                long currentPlaylistId = playlistDetailFragment.playlistId;
                // from and to are list positions, and moveItem changes the members' play_order in
                // the playlist identified by playlistId.
                MediaStore.Audio.Playlists.Members.moveItem(playlistDetailFragment.getContext().getContentResolver(), PlaylistDetailFragment.this.playlistId, from, to);
                // The requery runs here directly rather than through PlaylistLoadTask. A null
                // cursor leaves the old rows shown.
                Cursor cursorQueryTracks = playlistDetailFragment.queryTracks(playlistDetailFragment.playlistId, null);
                if (cursorQueryTracks != null) {
                    PlaylistTrackAdapter trackCursorAdapter = playlistDetailFragment.adapter;
                    if (trackCursorAdapter != null) {
                        trackCursorAdapter.changeCursor(cursorQueryTracks);
                    }
                }
            }
        }
    }
    public class ItemRemoveListener implements DragSortListView.RemoveListener {
        public ItemRemoveListener() {
        }

        @Override
        public void remove(int position) {
        }
    }
    /**
     * In action mode a tap toggles the tapped row's selection. Otherwise it starts playback from
     * the tapped row, and an empty cursor is ignored.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {
        public ItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            PlaylistDetailFragment playlistDetailFragment = PlaylistDetailFragment.this;
            PlaylistTrackAdapter trackCursorAdapter = playlistDetailFragment.adapter;
            if (trackCursorAdapter != null) {
                if (playlistDetailFragment.actionMode != null) {
                    trackCursorAdapter.toggleSelection(position);
                    return;
                }
                Cursor cursor = trackCursorAdapter.getCursor();
                if (cursor.getCount() == 0) {
                    return;
                }
                // Hands over the whole cursor together with the tapped position.
                MediaStoreUtils.playCursor(PlaylistDetailFragment.this.getContext(), cursor, position);
            }
        }
    }
    /**
     * A long press outside action mode opens the mode and selects the pressed row. Returning true
     * consumes the press. While the mode is already open it returns false, so the press is not
     * consumed.
     */
    public class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
        public ItemLongClickListener() {
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (PlaylistDetailFragment.this.actionMode != null) {
                return false;
            }
            PlaylistDetailFragment playlistDetailFragment = PlaylistDetailFragment.this;
            // startSupportActionMode invokes the callback's onCreateActionMode, which inflates the
            // selection menu, and the returned mode is kept so other handlers can test it.
            playlistDetailFragment.actionMode = ((AppCompatActivity) playlistDetailFragment.getActivity()).startSupportActionMode(
                    playlistDetailFragment.actionModeCallback);
            PlaylistTrackAdapter trackCursorAdapter = PlaylistDetailFragment.this.adapter;
            if (trackCursorAdapter != null) {
                trackCursorAdapter.toggleSelection(position);
            }
            MediaUtils.applyActionBarColor(PlaylistDetailFragment.this.getActivity());
            return true;
        }
    }
    // Consumes the back key press while the action mode is active
    public class BackKeyListener implements View.OnKeyListener {
        public BackKeyListener() {
        }

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            // Back presses outside action mode, and key-up events, return false and so pass
            // through to normal back handling.
            return keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN && PlaylistDetailFragment.this.actionMode != null;
        }
    }
    /**
     * Runs the multi-select action mode. It inflates the menu, resets the fragment state when the
     * mode closes, and turns the selected rows into ids for the chosen menu action.
     */
    public class SelectionActionModeCallback implements ActionMode.Callback {
        public SelectionActionModeCallback() {
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.action_mod_m_playlist_det, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            PlaylistDetailFragment playlistDetailFragment = PlaylistDetailFragment.this;
            // Clearing the field first sends later taps back to playback and lets the next long
            // press open a new mode.
            playlistDetailFragment.actionMode = null;
            PlaylistDetailFragment.clearAdapterSelection(playlistDetailFragment);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false reports that the menu was not changed on prepare.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            // Without an adapter there is no selection, so the click is only consumed.
            if (PlaylistDetailFragment.this.adapter == null) {
                return true;
            }
            int itemId = menuItem.getItemId();
            long[] selectedIds;
            // Removal collects ids from the adapter's idColumn, while every other action collects
            // them from audioIdColumn. Both loops turn selected positions into cursor rows in the
            // same way.
            if (itemId == R.id.action_remove) {
                ContentResolver contentResolver = PlaylistDetailFragment.this.getContext().getContentResolver();
                PlaylistTrackAdapter trackCursorAdapter = PlaylistDetailFragment.this.adapter;
                Cursor cursor = trackCursorAdapter.getCursor();
                selectedIds = null;
                if (cursor != null) {
                    SparseBooleanArray sparseBooleanArray = trackCursorAdapter.selectedItems;
                    if (sparseBooleanArray != null) {
                        // The array has one slot per entry of selectedItems, and each key is a
                        // list position.
                        selectedIds = new long[sparseBooleanArray.size()];
                        for (int i = 0; i < trackCursorAdapter.selectedItems.size(); i++) {
                            // A position the cursor cannot move to yields 0. For example, keys 2
                            // and 5 on a four-row cursor give the id of row 2 followed by 0.
                            if (cursor.moveToPosition(trackCursorAdapter.selectedItems.keyAt(i))) {
                                selectedIds[i] = cursor.getLong(trackCursorAdapter.idColumn);
                            } else {
                                selectedIds[i] = 0;
                            }
                        }
                    }
                }
                PlaylistQuery.removeFromPlaylist(contentResolver, selectedIds, PlaylistDetailFragment.this.playlistId);
                // Only the selection is cleared, so the action mode stays open after removal.
                PlaylistDetailFragment.clearAdapterSelection(PlaylistDetailFragment.this);
            } else {
                PlaylistTrackAdapter trackCursorAdapter = PlaylistDetailFragment.this.adapter;
                Cursor cursor = trackCursorAdapter.getCursor();
                selectedIds = null;
                if (cursor != null) {
                    SparseBooleanArray sparseBooleanArray = trackCursorAdapter.selectedItems;
                    if (sparseBooleanArray != null) {
                        // The slots are filled in the key order of selectedItems, as in the
                        // removal branch.
                        selectedIds = new long[sparseBooleanArray.size()];
                        for (int i = 0; i < trackCursorAdapter.selectedItems.size(); i++) {
                            if (cursor.moveToPosition(trackCursorAdapter.selectedItems.keyAt(i))) {
                                selectedIds[i] = cursor.getLong(trackCursorAdapter.audioIdColumn);
                            } else {
                                selectedIds[i] = 0;
                            }
                        }
                    }
                }
                // The other menu ids go through performAction with the track ids. The selection is
                // cleared only when its onComplete callback runs.
                MediaStoreUtils.performAction(PlaylistDetailFragment.this.getContext(), selectedIds, menuItem.getItemId(), false, new MediaStoreUtils.ActionCallback() {
                    @Override
                    public void onComplete() {
                        PlaylistDetailFragment.clearAdapterSelection(PlaylistDetailFragment.this);
                    }
                });
            }
            // Every menu item is reported as handled, including the case with no adapter.
            return true;
        }
    }
    /**
     * Non-null only while the selection action mode is shown. Taps, long presses, the back key and
     * onSaveInstanceState all branch on it.
     */
    public ActionMode actionMode;

    /**
     * The one callback shared by a long press and by the restore in onViewCreated.
     */
    public final ActionMode.Callback actionModeCallback = new SelectionActionModeCallback();

    /**
     * Created only when null in onCreate. Because the fragment is retained, the same adapter and
     * its cursor are reused by recreated views.
     */
    public PlaylistTrackAdapter adapter;

    /**
     * The most recent load. startLoading replaces it, and cancelLoading cancels it and drops it
     * while it is unfinished.
     */
    public PlaylistLoadTask loadTask;

    /**
     * Columns read for each member row. MediaStore defines _id as the member row id and audio_id
     * as the id of the track.
     */
    public final String[] projection = {"_id", "title", "album_id", "artist", "duration", "audio_id"};

    /**
     * Only an unfinished task is cancelled and then dropped. A finished task stays referenced,
     * which isTaskFinished relies on.
     */
    public final void cancelLoading() {
        PlaylistLoadTask playlistLoadTask = this.loadTask;
        if (playlistLoadTask != null && playlistLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
    }

    /**
     * Builds the members URI on the external volume and appends a URI-encoded filter parameter
     * only for non-empty text. It queries the projection sorted by play_order, so rows match the
     * playlist order. The callers here pass a null filter.
     */
    public final Cursor queryTracks(long listId, String filter) {
        Uri uri;
        Uri contentUri = MediaStore.Audio.Playlists.Members.getContentUri("external", listId);
        if (!TextUtils.isEmpty(filter)) {
            uri = contentUri.buildUpon().appendQueryParameter("filter", Uri.encode(filter)).build();
        } else {
            uri = contentUri;
        }
        return MediaStoreUtils.safeQuery(getContext(), uri, this.projection, null, null, "play_order");
    }

    /**
     * Cancels any unfinished load before starting a fresh one, so only the newest task can hand
     * its cursor to the adapter. The cancelled task closes its own cursor in onCancelled.
     */
    public final void startLoading() {
        PlaylistLoadTask playlistLoadTask = this.loadTask;
        if (playlistLoadTask != null && playlistLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.loadTask.cancel(true);
        }
        this.loadTask = new PlaylistLoadTask();
        this.loadTask.execute();
    }

    /**
     * setRetainInstance keeps this instance, with its adapter and load task, across activity
     * recreation. setHasOptionsMenu opts the fragment into options-menu callbacks.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.playlistId = arguments.getLong("playlistId", 0);
        }
        if (this.adapter == null) {
            // The adapter starts with no cursor and empty column mappings. The first load supplies
            // the cursor.
            this.adapter = new PlaylistTrackAdapter(getContext(), null, new String[0], new int[0], this.playlistId);
            PlaylistTrackAdapter trackCursorAdapter = this.adapter;
            // Rows are tinted with the app's current secondary color. The "thmclr" event repeats
            // this step when the theme changes.
            int color = MyApplication.secondaryColor;
            if (trackCursorAdapter.tintColor != color) {
                trackCursorAdapter.tintColor = color;
            }
        }
    }

    /**
     * Inflates the drag-sort list, attaches the adapter and listeners, and sets up the controller
     * that handles drags.
     */
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_drapdrop, viewGroup, false);
        DragSortListView dragSortListView = view.findViewById(android.R.id.list);
        PlaylistTrackAdapter trackCursorAdapter = this.adapter;
        if (trackCursorAdapter != null) {
            dragSortListView.setAdapter(trackCursorAdapter);
        }
        dragSortListView.setOnItemClickListener(new ItemClickListener());
        dragSortListView.setOnItemLongClickListener(new ItemLongClickListener());
        dragSortListView.setDropListener(new ItemDropListener());
        dragSortListView.setRemoveListener(new ItemRemoveListener());


        com.mobeta.android.dslv.DragSortController dragSortController = new com.mobeta.android.dslv.DragSortController(
                dragSortListView, 0, 0, 1,
                0, 0);
        // Drags start only from the row child whose id is icon.
        dragSortController.setDragHandleId(androidx.media.R.id.icon);
        // Swipe removal is switched off, so only sorting is possible.
        dragSortController.setRemoveEnabled(false);

        dragSortController.setSortEnabled(true);
        dragSortController.setDragInitMode(1);

        dragSortListView.setFloatViewManager(dragSortController);
        // The controller also acts as the touch listener, so it sees the gestures that begin
        // drags.
        dragSortListView.setOnTouchListener(dragSortController);
        dragSortListView.setDragEnabled(true);

        //disable divider line
        dragSortListView.setDivider(null);
        // The root view must be focusable and focused to receive the key events that
        // BackKeyListener inspects.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new BackKeyListener());
        return view;
    }

    /**
     * An unfinished load is cancelled on both view and fragment teardown. Any cursor that load
     * returns is closed in onCancelled.
     */
    public void onDestroy() {
        cancelLoading();
        super.onDestroy();
    }

    public void onDestroyView() {
        cancelLoading();
        super.onDestroyView();
    }

    /**
     * Receives string events on the main thread. Metadata and play-state changes redraw rows,
     * "playslschnged" and "filedel" requery, and "thmclr" retints and redraws. Any other string
     * does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String str) {
        if (str != null) {
            // Events other than "thmclr" that arrive while a load is still running are ignored.
            if (MediaUtils.isTaskFinished(this.loadTask) || str.equals("thmclr")) {
                if (!str.equals("com.android.music.metachanged_aby")) {
                    if (str.equals("com.android.music.playstatechanged_aby")) {
                        PlaylistTrackAdapter trackCursorAdapter = this.adapter;
                        if (trackCursorAdapter != null) {
                            trackCursorAdapter.notifyDataSetChanged();
                        }
                    } else if (str.equals("playslschnged") || str.equals("filedel")) {
                        // startLoading replaces any load still running.
                        startLoading(); /*refresh data*/
                    } else if (str.equals("thmclr")) {
                        PlaylistTrackAdapter trackCursorAdapter = this.adapter;
                        if (trackCursorAdapter != null) {
                            int color = MyApplication.secondaryColor;
                            if (trackCursorAdapter.tintColor != color) {
                                trackCursorAdapter.tintColor = color;
                            }
                        }
                        this.adapter.notifyDataSetChanged();
                    }
                } else if (this.adapter != null) {
                    this.adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return true;
    }

    /**
     * Saves only whether the action mode is open, under "actnmd", so that onViewCreated can reopen
     * it.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        boolean inActionMode;
        if (this.actionMode != null) {
            inActionMode = true;
        } else {
            inActionMode = false;
        }
        bundle.putBoolean("actnmd", inActionMode);
        super.onSaveInstanceState(bundle);
    }

    public void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // A restored view starts a load only when the adapter has no cursor yet, because
        // onDestroyView cancelled the first load.
        if (bundle == null || this.adapter.getCursor() == null) {
            startLoading();
        }
        // Reopening the mode runs onCreateActionMode again, so the menu is rebuilt, and the action
        // bar is recolored as on a long press.
        if (bundle != null && bundle.getBoolean("actnmd", false)) {
            this.actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this.actionModeCallback);
            MediaUtils.applyActionBarColor(getActivity());
        }
    }

    /**
     * Queries the playlist members off the main thread and delivers the cursor on the main thread.
     * The raw AsyncTask type means results arrive as Object and are cast to Cursor.
     */
    public class PlaylistLoadTask extends AsyncTask {
        public PlaylistLoadTask() {
        }

        public Object doInBackground(Object... params) {
            return PlaylistDetailFragment.this.queryTracks(PlaylistDetailFragment.this.playlistId, null);
        }

        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            // A null result, a finishing activity or a missing adapter all leave the current
            // cursor in place. The result of a finishing activity is closed.
            if (!this.isCancelled()) {
                if (result == null) {
                    return;
                }

                if (PlaylistDetailFragment.this.getActivity().isFinishing()) {
                    ((Cursor) result).close();
                    return;
                }

                if (PlaylistDetailFragment.this.adapter != null) {
                    PlaylistDetailFragment.this.adapter.changeCursor((Cursor) result);
                    return;
                }
            }

        }

        /**
         * A cancelled load's cursor is never given to the adapter, so it is closed here.
         */
        public void onCancelled(Object result) {
            if (result != null) {
                ((Cursor) result).close();
            }
        }

        public void onPreExecute() {
            super.onPreExecute();
        }
    }
}
