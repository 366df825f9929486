/*
 * Shows the album library in a RecyclerView and lets the user act on one album through a popup or
 * on several through a multi-select action mode. LoadAlbumsTask queries the library off the main
 * thread and hands the resulting Cursor to the AlbumAdapter through swapCursor. Taps and long
 * presses edit selectedPositions, which is the list the adapter was built with and which
 * actionModeCallback later turns into album ids and then track ids. loadTask holds at most one
 * live task, and the retained instance plus the inherited loaded flag stop a reload after
 * rotation. String events from EventBus trigger a reload after a file deletion or a recolor after
 * a theme change.
 */
package app.album.ui;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.music.player.mp3player.white.MyApplication;
import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.activity.MainActivity;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.media.ItemClickSupport;
import app.media.ItemPopupMenu;
import app.ui.adapter.AlbumAdapter;
import app.util.MediaStoreUtils;
import app.util.MediaUtils;

/**
 * Fragment listing the albums of the media library.
 */
public class AlbumsFragment extends BaseFragment implements AlbumAdapter.AlbumListener {

    /**
     * The recycler view.
     */
    public RecyclerView recyclerView;

    /**
     * The adapter.
     */
    public AlbumAdapter adapter;

    /**
     * The empty text.
     */
    public TextView emptyText;

    /**
     * The action mode.
     */
    public ActionMode actionMode;

    /**
     * The selected positions.
     */
    public ArrayList<Integer> selectedPositions = null;

    /**
     * Null until onCreateView has run, hence the null check in onPostExecute.
     */
    public ProgressBar progressBar;

    /**
     * The load task.
     */
    public LoadAlbumsTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps adapter, selectedPositions and loaded through configuration
        // changes. That is why onViewCreated skips the load once loaded is set.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // The list is created before the adapter because this same instance is passed to it and is
        // also read directly by the action mode callback and toggleSelection.
        selectedPositions = new ArrayList<>();
        // The adapter starts with no cursor; the first result of LoadAlbumsTask supplies one
        // through swapCursor in onPostExecute.
        adapter = new AlbumAdapter(getActivity(), null, selectedPositions);
        // AlbumAdapter.AlbumListener callbacks from the rows are routed to onItemClick(View, int)
        // of this class, which builds the per-album popup.
        adapter.listener = this;
        // The tint follows the app-wide secondary color at creation; onMessageEvent repeats the
        // same check when a "thmclr" event arrives.
        if (adapter.tintColor != MyApplication.secondaryColor)
            adapter.tintColor = MyApplication.secondaryColor;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflated items are the sort choices that onOptionsItemSelected maps to saved sort
        // keys.
        inflater.inflate(R.menu.frg_album, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_album, container, false);
        emptyText = rootView.findViewById(R.id.txt_warn);
        recyclerView = rootView.findViewById(R.id.rv);
        progressBar = rootView.findViewById(R.id.progressBar2);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter survives rotation in the retained instance, so each newly inflated
        // RecyclerView is simply attached to the existing one and its cursor.
        recyclerView.setAdapter(adapter);
        //Setup OnClickListener
        ItemClickSupport.attach(recyclerView).itemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // During selection a tap only toggles and redraws the row. It never opens the
                // album.
                if (actionMode != null) {
                    if (selectedPositions != null) {
                        toggleSelection(AlbumsFragment.this, position);
                        ((AlbumAdapter) AlbumsFragment.this.recyclerView.getAdapter()).notifyItemChanged(position);
                    }
                    return;
                }
                // Outside MainActivity a normal tap does nothing; the album id is read from the
                // adapter's current cursor at the tapped position.
                if (getActivity() instanceof MainActivity) {
                    String albumId = adapter.getAlbumId(position);
                    ((MainActivity) getActivity()).showBucketDetail(albumId, 101, true);
                }
            }
        };
        ItemClickSupport.attach(recyclerView).itemLongClickListener = new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
                // A long press during selection is left unconsumed and does not start a second
                // action mode.
                if (actionMode != null)
                    return false;
                // startSupportActionMode calls onCreateActionMode, which inflates the bulk-action
                // menu; the returned mode is stored so later taps toggle rows instead of opening
                // albums.
                actionMode =
                        ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                if (selectedPositions != null) {
                    toggleSelection(AlbumsFragment.this, position);
                    ((AlbumAdapter) AlbumsFragment.this.recyclerView.getAdapter()).notifyItemChanged(position);
                }
                // The action bar is recolored each time a mode starts, here and again when
                // onViewCreated restores a mode.
                MediaUtils.applyActionBarColor(getActivity());
                return true;
            }
        };
        // The root view has to be focusable and hold focus, or its key listener never receives the
        // back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // While a selection is active, the back key's down event is consumed here. Other
                // keys and states fall through.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (actionMode != null)
                        return true;
                }
                return false;
            }
        });
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each sort choice stores its key and reloads; an unhandled item returns false so that
        // other menu handlers can still process it.
        switch (item.getItemId()) {
            case R.id.action_album:
                // The sort is stored before loadAlbums() so that the new task starts only after
                // the value is saved.
                MediaStoreUtils.saveAlbumSort(getActivity(), "album");
                loadAlbums();
                return true;
            case R.id.action_artist:
                MediaStoreUtils.saveAlbumSort(getActivity(), "artist");
                loadAlbums();
                return true;
            case R.id.action_songsn:
                MediaStoreUtils.saveAlbumSort(getActivity(), "numsongs");
                loadAlbums();
                return true;
            case R.id.action_defaulto:
                MediaStoreUtils.saveAlbumSort(getActivity(), "album_key");
                loadAlbums();
                return true;
        }
        return false;
    }

    /**
     * Runs a bulk action on every selected album: positions become album ids, album ids become
     * track ids, and performAction receives the tapped menu item id.
     */
    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            try {
                Cursor cursor = ((AlbumAdapter) recyclerView.getAdapter()).cursor;
                // With no cursor yet, the click is still consumed and the action mode stays open.
                if (cursor == null)
                    return true;
                // Positions are resolved against the cursor in the order they were toggled; any
                // exception in this chain is printed and the click still counts as handled.
                String[] albumIds = MediaStoreUtils.getStringColumnForPositions(cursor, selectedPositions, 101);
                long[] trackIds = MediaStoreUtils.queryIdsByArtistOrAlbum(getContext(), albumIds, 101);
                MediaStoreUtils.performAction(getActivity(), trackIds, item.getItemId(), false, new MediaStoreUtils.ActionCallback() {
                    @Override
                    public void onComplete() {
                        // Here actionMode is the callback's parameter, not the field. The field is
                        // reset to null in onDestroyActionMode once finish() ends the mode.
                        if (actionMode != null)
                            actionMode.finish();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.frg_action_mod, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode action) {
            // Clearing the field lets taps open albums again. The selection is emptied and every
            // row redrawn.
            actionMode = null;
            if (selectedPositions != null) {
                selectedPositions.clear();
                // The whole list is redrawn because any number of rows may have lost their
                // highlight.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu inflated in onCreateActionMode is never changed afterwards.
            return false;
        }

    };

    @Override
    public void onDestroy() {
        // The cancel is repeated here so that a task started after onDestroyView, for example by
        // an event, is also stopped before the fragment goes away.
        cancelLoad();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // A load cancelled here, before its result arrived, never sets loaded.
        cancelLoad();
        super.onDestroyView();
    }

    /**
     * Cancel load task.
     */
    public final void cancelLoad() {
        // A finished task keeps its reference, while a cancelled one is dropped so loadTask no
        // longer points at it.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Loads the albums.
     */
    public final void loadAlbums() {
        // A running load is cancelled first so that only the newest task can deliver a cursor.
        // loadTask always points at that task.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
            loadTask.cancel(true);

        // The new task is stored before execute, so onMessageEvent sees it as unfinished for the
        // whole query.
        loadTask = new LoadAlbumsTask();
        loadTask.execute();
    }

    public class LoadAlbumsTask extends AsyncTask {
        @Override
        public Object doInBackground(Object... params) {
            // The result is expected to be a Cursor or null; onPostExecute casts it and
            // onCancelled closes it.
            return MediaStoreUtils.queryLibrary(getContext(), 101);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            // The progress bar is hidden even for a cancelled task, but a cancelled result is
            // never applied.
            if (isCancelled())
                return;
            // Only a null result shows the empty text. A cursor with zero rows leaves it hidden.
            emptyText.setVisibility(result == null ? View.VISIBLE : View.GONE);
            // swapCursor gives the cursor to the adapter; loaded is set right after, so
            // onViewCreated skips later loads for this retained instance.
            adapter.swapCursor((Cursor) result);
            loaded = true;
        }

        @Override
        protected void onCancelled(Object result) {
            // A cancelled task's cursor never reaches the adapter, so it is closed here to avoid
            // leaving it open.
            if (result != null) ((Cursor) result).close();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loads only while nothing has loaded yet, also when the view is rebuilt with saved state
        // after onDestroyView cancelled the first load. Once loaded, the retained adapter keeps
        // its cursor.
        if (!loaded) { //prima volta per lo stesso cursor
            loadAlbums();
        }
        // Only the action mode flag is restored; the selected positions themselves live on in the
        // retained instance.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("actnmd", false)) {
                actionMode =
                        ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                MediaUtils.applyActionBarColor(getActivity());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // onViewCreated reads this flag to reopen the action mode when the view is rebuilt.
        outState.putBoolean("actnmd", actionMode != null);
        super.onSaveInstanceState(outState);
    }

    /**
     * Delivered on the main thread, so the adapter is touched directly. Every event is dropped
     * while the current load task has not finished.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if (event == null)
            return;
        if (!MediaUtils.isTaskFinished(loadTask))
            return;
        // After a deletion the albums are queried again, since their track counts or the albums
        // themselves may have changed.
        if (event.equals("filedel")) {
            loadAlbums();
        } else if (event.equals("thmclr")) {
            // A theme change only recolors and redraws rows; the cursor is kept.
            if (adapter != null) {
                if (adapter.tintColor != MyApplication.secondaryColor)
                    adapter.tintColor = MyApplication.secondaryColor;
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Adds pos to the selection or takes it out. remove(Integer.valueOf(pos)) removes that value;
     * remove(pos) would call the overload that removes by index.
     */
    public static void toggleSelection(AlbumsFragment inst, int pos) {
        // For example, with [3, 7] selected, toggling 7 leaves [3] and toggling 5 then gives [3,
        // 5]; insertion order is what the action callback reads.
        if (inst.selectedPositions.contains(pos))
            inst.selectedPositions.remove(Integer.valueOf(pos));
        else
            inst.selectedPositions.add(pos);
    }

    @Override
    public void onItemClick(final View v, int position) {
        // The album id comes from the adapter's cursor and is then used to look up that album's
        // track ids; a null from either lookup shows no popup.
        String albumKey = adapter.getAlbumId(position);
        // A row without an album key gets no popup.
        if (albumKey == null)
            return;
        final long[] trackIds = MediaStoreUtils.queryAlbumTrackIds(getActivity(), albumKey);
        if (trackIds == null)
            return;

        // The label order fixes the popup positions that the switch below handles.
        String[] items = {getActivity().getResources().getString(R.string.play), getActivity().getResources().getString(R.string.playnext), getActivity().getResources().getString(R.string.addtoqueue), getActivity().getResources().getString(R.string.addtoplaylist), getActivity().getResources().getString(R.string.send), getActivity().getResources().getString(R.string.delete)};

        // The popup is anchored to the row's img_menu view inside the clicked row view v.
        ItemPopupMenu popup = new ItemPopupMenu(getActivity(), v.findViewById(R.id.img_menu), items);
        popup.onPopupItemClickListener = new ItemPopupMenu.OnPopupItemClickListener() {
            @Override
            public void onPopupItemClick(View source, int pos) {
                // Cases follow the order of items: 0 play, 1 play next, 2 add to queue, 3 add to
                // playlist, 4 send, 5 delete.
                switch (pos) {
                    case 0:
                        //PLAY
                        new Handler().post(new Runnable() {
                            public void run() {
                                //PLAY
                                MediaStoreUtils.playTracks(getActivity(), trackIds, 0, false);
                            }
                        });
                        break;
                    case 1:
                        //PLAY NEXT
                        new Handler().post(new Runnable() {
                            public void run() {
                                MediaStoreUtils.addToQueue(getActivity(), trackIds, 2);
                            }
                        });
                        break;
                    case 2:
                        //ADDTOQUEUE
                        new Handler().post(new Runnable() {
                            public void run() {
                                MediaStoreUtils.addToQueue(getActivity(), trackIds, 3);
                            }
                        });
                        break;
                    case 3:
                        //ADDTO PLAYLIST
                        new Handler().post(new Runnable() {
                            public void run() {
                                MediaStoreUtils.showPlaylistPicker(getActivity(), trackIds);
                            }
                        });
                        break;
                    case 4:
                        //SEND
                        MediaStoreUtils.shareTracks(getActivity(), trackIds, false);
                        break;
                    case 5:
                        //DELETE
                        MediaStoreUtils.deleteTracks(getActivity(), trackIds);
                        break;
                }
            }
        };
        popup.show();
    }
}
