/*
 * Lists the media library's artists in a RecyclerView backed by a cursor, which LoadArtistsTask
 * queries off the main thread and hands to the retained adapter. A tap opens the artist in
 * MainActivity, or toggles the row's selection while a support action mode is running. A long
 * press starts that mode, and the mode's actions run on the tracks of every selected artist.
 * selectedPositions is the list handed to the adapter: toggles and clears happen here, followed by
 * notify calls so the rows redraw. Sort menu items, an item's popup menu and EventBus string
 * events each lead to a reload, a track action or a retint.
 */
package app.album.ui;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;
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
import app.ui.adapter.ArtistAdapter;
import app.util.MediaStoreUtils;
import app.util.MediaUtils;

/**
 * Fragment listing the artists of the media library.
 */
public class ArtistFragment extends BaseFragment implements ArtistAdapter.ArtistListener {

    /**
     * The recycler view.
     */
    public RecyclerView recyclerView;

    /**
     * The adapter.
     */
    public ArtistAdapter adapter;

    /**
     * The action mode.
     */
    public ActionMode actionMode;

    /**
     * The selected positions.
     */
    public ArrayList<Integer> selectedPositions = null;

    /**
     * The load task.
     */
    public LoadArtistsTask loadTask;

    /**
     * Bound in onCreateView. It is shown when a load starts and hidden when the load delivers its
     * result.
     */
    public ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps adapter, selectedPositions and loaded through configuration
        // changes. That is why onViewCreated skips the load once loaded is set.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Created before the adapter so that this same list object can be passed to its
        // constructor.
        selectedPositions = new ArrayList<>();
        // The adapter starts without a cursor. Its cursor arrives later through swapCursor in
        // LoadArtistsTask.onPostExecute.
        adapter = new ArtistAdapter(getActivity(), null, selectedPositions);
        adapter.listener = this;
        // The same tint sync runs again in onMessageEvent when the "thmclr" event arrives.
        if (adapter.tintColor != MyApplication.secondaryColor)
            adapter.tintColor = MyApplication.secondaryColor;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The items in this menu are handled by onOptionsItemSelected.
        inflater.inflate(R.menu.frg_artist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_album, container, false);
        recyclerView = rootView.findViewById(R.id.rv);
        progressBar = rootView.findViewById(R.id.progressBar2);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The retained adapter is attached to each newly inflated RecyclerView, so a rebuilt view
        // shows the cursor that was already loaded.
        recyclerView.setAdapter(adapter);
        //Setup OnClickListener
        ItemClickSupport.attach(recyclerView).itemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // While the action mode is active, a tap only toggles selection. notifyItemChanged
                // then redraws just that row instead of the whole list.
                if (actionMode != null) {
                    if (selectedPositions != null) {
                        toggleSelection(ArtistFragment.this, position);
                        ((ArtistAdapter) ArtistFragment.this.recyclerView.getAdapter()).notifyItemChanged(position);
                    }
                    return;
                }
                if (getActivity() instanceof MainActivity) {
                    // The artist id read from the adapter is passed to showBucketDetail together
                    // with the constant 100, which the other library queries here also use.
                    String artistId = adapter.getArtistId(position);
                    ((MainActivity) getActivity()).showBucketDetail(artistId, 100, true);
                }
            }
        };
        ItemClickSupport.attach(recyclerView).itemLongClickListener = new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
                // A long press while the mode is already running does nothing and reports the
                // event as unhandled.
                if (actionMode != null)
                    return false;
                // The mode is kept in the field so later taps switch to selection. For example, a
                // long press on row 3 starts the mode and leaves selectedPositions as [3].
                actionMode =
                        ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                if (selectedPositions != null) {
                    toggleSelection(ArtistFragment.this, position);
                    ((ArtistAdapter) ArtistFragment.this.recyclerView.getAdapter()).notifyItemChanged(position);
                }
                MediaUtils.applyActionBarColor(getActivity());
                return true;
            }
        };
        // The root view takes focus so that its key listener receives the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // While the action mode is active, the back key-down is consumed here. In
                    // every other case it is left for others to handle.
                    if (actionMode != null)//onBackPressed
                        return true;
                }
                return false;
            }
        });
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each sort item stores a different sort key with saveArtistSort and then reloads. Unknown
        // ids return false so other handlers can take them.
        switch (item.getItemId()) {
            case R.id.action_artist:
                MediaStoreUtils.saveArtistSort(getActivity(), "artist");
                loadArtists();
                return true;
            case R.id.action_songsn:
                MediaStoreUtils.saveArtistSort(getActivity(), "number_of_tracks");
                loadArtists();
                return true;
            case R.id.action_defaulto:
                MediaStoreUtils.saveArtistSort(getActivity(), "artist_key");
                loadArtists();
                return true;
        }
        return false;
    }

    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            try {
                // A null cursor means nothing has loaded yet. The click is consumed and no action
                // runs.
                Cursor cursor = ((ArtistAdapter) recyclerView.getAdapter()).cursor;
                if (cursor == null)
                    return true;
                // The chain runs in order. Selected positions become artist id strings read from
                // the cursor, those become track ids, and the clicked item id decides the action
                // on them.
                String[] artistIds = MediaStoreUtils.getStringColumnForPositions(cursor, selectedPositions, 100);
                long[] trackIds = MediaStoreUtils.queryIdsByArtistOrAlbum(getContext(), artistIds, 100);
                MediaStoreUtils.performAction(getActivity(), trackIds, item.getItemId(), false, new MediaStoreUtils.ActionCallback() {
                    @Override
                    public void onComplete() {
                        // actionMode here is the callback's parameter, not the field. Finishing it
                        // triggers onDestroyActionMode, which clears the selection.
                        if (actionMode != null)
                            actionMode.finish();
                    }
                });
            } catch (Exception e) {
                // Any failure in the query chain is printed, and the click is still reported as
                // handled.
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
            // Clearing the field first makes later taps open the artist again. A full notify then
            // redraws every previously selected row as unselected.
            actionMode = null;
            if (selectedPositions != null) {
                selectedPositions.clear();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

    };

    @Override
    public void onDestroy() {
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
        // Only an unfinished task is cancelled and dropped. A finished task stays in the field,
        // where isTaskFinished in onMessageEvent still sees it.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Load artists.
     */
    public final void loadArtists() {
        // A running load is cancelled, and the field is then replaced at once. A cancelled task
        // gets onCancelled instead of onPostExecute, so only the newest task swaps its cursor in.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
            loadTask.cancel(true);

        loadTask = new LoadArtistsTask();
        loadTask.execute();
    }

    public class LoadArtistsTask extends AsyncTask {
        @Override
        public Object doInBackground(Object... params) {
            // Runs on a background thread. The returned value is used as a Cursor by the callbacks
            // on the main thread.
            return MediaStoreUtils.queryLibrary(getContext(), 100);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the query starts.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            if (isCancelled())
                return;
            // Marking the fragment as loaded stops onViewCreated from querying again when the
            // retained fragment rebuilds its view.
            adapter.swapCursor((Cursor) result);
            loaded = true;
        }

        @Override
        public void onCancelled(Object result) {
            // A cancelled task's cursor is never given to the adapter, so it is closed here. The
            // result can be null if the query produced nothing.
            if (result != null)
                ((Cursor) result).close();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only whether the mode was active is saved. The selected positions themselves survive in
        // the retained instance.
        outState.putBoolean("actnmd", actionMode != null);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loads only while nothing has loaded yet, also when the view is rebuilt with saved state
        // after onDestroyView cancelled the first load. Once loaded, the retained adapter keeps
        // its cursor.
        if (!loaded) { //prima volta per lo stesso cursor
            loadArtists();
        }
        if (savedInstanceState != null) {
            // The mode is restarted over the retained selectedPositions, so the rows that were
            // selected stay selected.
            if (savedInstanceState.getBoolean("actnmd", false)) {
                actionMode =
                        ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                MediaUtils.applyActionBarColor(getActivity());
            }
        }
    }

    /**
     * Delivered on the main thread, so the adapter is touched directly. Every event but "thmclr"
     * is dropped while the current load task has not finished.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        // A null event is ignored.
        if (event == null)
            return;
        if (!MediaUtils.isTaskFinished(loadTask) && !event.equals("thmclr"))
            return;
        // "filedel" reloads the artists. Any other string except "thmclr" has no effect.
        if (event.equals("filedel")) {
            loadArtists();
        } else if (event.equals("thmclr")) {
            if (adapter != null) {
                if (adapter.tintColor != MyApplication.secondaryColor)
                    adapter.tintColor = MyApplication.secondaryColor;
            }
            // Every row is redrawn so the new tint color is applied.
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Selection is a toggle. remove(Integer.valueOf(pos)) removes by value, whereas remove(int)
     * would remove by index. For example, with the list [5], toggling 5 removes the value 5
     * instead of trying to remove index 5.
     */
    public static void toggleSelection(ArtistFragment inst, int pos) {
        if (inst.selectedPositions.contains(pos))
            inst.selectedPositions.remove(Integer.valueOf(pos));
        else
            inst.selectedPositions.add(pos);
    }

    @Override
    public void onItemClick(final View v, int position) {
        // This is the ArtistListener callback from the adapter. Without an artist id, no menu is
        // shown.
        String artistKey = adapter.getArtistId(position);
        if (artistKey == null)
            return;
        final long[] trackIds;

        FragmentActivity activity = getActivity();
        String[] projection = {"_id"};
        StringBuilder where = new StringBuilder();
        where.append("artist_id=? AND is_music != 0");
        String selection = where.toString();
        // tracks not longer than the excluded duration are left out
        final int d = MediaStoreUtils.getExcludedDuration(activity);
        // For example, d = 30000 appends " AND duration > 30000". A d of zero or less adds no
        // filter.
        if (d > 0)
            selection = selection + " AND duration > " + d;
        // The results are ordered by the track column. A null cursor leads to the shared empty
        // array.
        Cursor c = MediaStoreUtils.safeQuery(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                selection, new String[]{artistKey}, "track");
        if (c != null) {
            // The ids are copied in row order. An empty cursor gives count 0, so the loop is
            // skipped and the array is empty.
            int count = c.getCount();
            long[] ids = new long[count];
            c.moveToFirst();
            int idColumn;
            try {
                idColumn = c.getColumnIndexOrThrow("_id");
            } catch (IllegalArgumentException exx) {
                idColumn = c.getColumnIndexOrThrow("_id");
            }
            for (int i = 0; i < count; i++) {
                ids[i] = c.getLong(idColumn);
                c.moveToNext();
            }
            // The cursor is closed as soon as the copy is done, so the popup only holds the plain
            // long array.
            c.close();
            trackIds = ids;
        } else
            trackIds = MediaStoreUtils.emptyLongArray;

        if (trackIds == null)
            return;

        // The label order matches the pos cases 0 to 5 in the listener below.
        String[] items = {getActivity().getResources().getString(R.string.play), getActivity().getResources().getString(R.string.playnext), getActivity().getResources().getString(R.string.addtoqueue), getActivity().getResources().getString(R.string.addtoplaylist), getActivity().getResources().getString(R.string.send), getActivity().getResources().getString(R.string.delete)};

        // The popup is anchored to the img_menu view inside the clicked row.
        ItemPopupMenu popup = new ItemPopupMenu(getActivity(), v.findViewById(R.id.img_menu), items);
        popup.onPopupItemClickListener = new ItemPopupMenu.OnPopupItemClickListener() {
            @Override
            public void onPopupItemClick(View source, int pos) {
                switch (pos) {
                    // Play starts at index 0. The first four actions are posted to a Handler on
                    // the current thread's looper, so they run after this click returns. Send and
                    // delete run at once.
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
                                // Play next and add to queue differ only in the mode value passed
                                // to addToQueue, 2 here and 3 below.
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
