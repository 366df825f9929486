/*
 * Runs a media store query for tracks on a background task and shows the result in a retained
 * adapter, so a rotation rebuilds only the views. LoadCursorTask delivers its cursor to
 * TrackCursorAdapter, and startLoad and cancelLoad make sure only the newest live task can do so.
 * Row taps, long presses, the back key, state saving and the action-mode callback all branch on
 * whether actionMode is non-null. They also share selectedPositions with the adapter, so a toggle
 * shows up as a highlight. EventBus string events from elsewhere in the app trigger a reload or a
 * recolour.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.music.player.mp3player.white.MyApplication;
import com.music.player.mp3player.white.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.media.ItemClickSupport;
import app.media.ItemPopupMenu;
import app.ui.adapter.TrackCursorAdapter;
import app.util.MediaStoreUtils;
import app.util.MediaUtils;

/**
 * Lists the tracks returned by MediaStoreUtils.queryShortTracks. A row tap plays from that row, a
 * long press starts multi-select action mode, and the adapter's per-item callback opens a popup of
 * track actions.
 */
public class ShortTrackFragment extends BaseFragment implements TrackCursorAdapter.OnTrackClickListener {
    /**
     * Both view fields are set in onCreateView and point at the current view, so the retained
     * fragment gets new ones after each recreation.
     */
    public ProgressBar progressBar;
    public RecyclerView rv;
    /**
     * At most one task is tracked at a time: startLoad replaces it and cancelLoad clears it.
     */
    public ShortTrackFragment.LoadCursorTask loadCursorTask;
    public TrackCursorAdapter adapter;
    /**
     * Adapter positions of the selected rows, shared by reference with the adapter, and emptied
     * when action mode ends.
     */
    public ArrayList<Integer> selectedPositions;
    /**
     * Non-null while multi-select action mode is open. Taps, long presses, the back key and
     * onSaveInstanceState all test it.
     */
    public ActionMode actionMode;

    public ShortTrackFragment() {
    }

    /**
     * A raw AsyncTask whose result is the query's Cursor. The adapter receives the cursor on
     * success, and onCancelled receives it otherwise.
     */
    public class LoadCursorTask extends AsyncTask {
        @Override
        public Object doInBackground(Object[] params) {
            // Runs on a worker thread, so the media store query does not block the main thread.
            return MediaStoreUtils.queryShortTracks(ShortTrackFragment.this.getContext());
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);

            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }

            // The spinner is hidden before this check, so it clears whether or not the result is
            // applied. A cancelled task never hands its cursor to the adapter.
            if(isCancelled()){
                return;
            }

            ShortTrackFragment.this.adapter.swapCursor((Cursor) result);
        }

        @Override
        protected void onCancelled(Object result) {
            // Nothing else will close this cursor, so it is released here. A null result needs no
            // closing.
            if (result != null) ((Cursor) result).close();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the query starts and shows the spinner until
            // onPostExecute hides it.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public final void startLoad(){
        // An unfinished earlier task is cancelled so its older query cannot replace the cursor of
        // the newer one.
        if(loadCursorTask != null && loadCursorTask.getStatus() != AsyncTask.Status.FINISHED){
            // cancel(true) also interrupts the worker thread, and the cancelled task's cursor then
            // goes to onCancelled.
            loadCursorTask.cancel(true);
        }
        // A new task object is needed each time because an AsyncTask instance can execute only
        // once.
        loadCursorTask = new ShortTrackFragment.LoadCursorTask();
        loadCursorTask.execute();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only whether action mode was open is saved. The selected positions live in the retained
        // fragment instance and survive with it.
        outState.putBoolean("actnmd", actionMode != null);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained, so the adapter, its cursor, the selection list and the task
        // outlive a configuration change. This is why onViewCreated reloads only on a fresh start
        // or when no cursor has arrived yet.
        this.setRetainInstance(true);
        this.setHasOptionsMenu(true);
        this.selectedPositions = new ArrayList();
        // The adapter is built with no cursor until LoadCursorTask delivers one. It shares this
        // same list, so toggleSelection changes are what the adapter highlights.
        this.adapter = new TrackCursorAdapter(getActivity(), null, this.selectedPositions);
        // The adapter's per-item callback reaches onItemClick in this fragment, which opens that
        // row's popup.
        this.adapter.clickListener = this;
        // The same colour is applied again on the "thmclr" event, so highlights follow theme
        // changes.
        this.adapter.setHighlightColor(com.music.player.mp3player.white.MyApplication.secondaryColor);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds no menu items of its own.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The album layout is reused here and must contain both rv and progressBar2.
        View view = inflater.inflate(R.layout.fragment_album,
                container, false);
        rv = view.findViewById(R.id.rv);
        progressBar = view.findViewById(R.id.progressBar2);

        RecyclerView.LayoutManager layoutManager;
        layoutManager = new LinearLayoutManager(getActivity());

        rv.setLayoutManager(layoutManager);
        // The retained adapter is attached to each new RecyclerView, so a cursor that is already
        // loaded shows at once after rotation.
        rv.setAdapter(adapter);

        // Row taps go through ItemClickSupport, which is separate from the adapter's own per-item
        // callback that opens the popup.
        ItemClickSupport.attach(rv).itemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // In action mode a tap toggles the selection instead of playing
                if (ShortTrackFragment.this.actionMode != null) {
                    if (ShortTrackFragment.this.selectedPositions != null) {
                        // Only the tapped row is redrawn, to show its new selection state.
                        ShortTrackFragment.toggleSelection(ShortTrackFragment.this, position);
                        ((TrackCursorAdapter) rv.getAdapter()).notifyItemChanged(position);
                    }
                } else {
                    // A tap before the first load finishes finds no cursor and does nothing.
                    final Cursor cursor = ((TrackCursorAdapter) rv.getAdapter()).cursor;
                    if (cursor == null) {
                        return;
                    }
                    // Playback is posted to run after the click handling returns. It uses the
                    // cursor captured at tap time.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            // cursorToIds turns the whole list into ids, and position picks the
                            // starting track. For example, tapping row 2 of 10 starts at the third
                            // of the ten ids.
                            MediaStoreUtils.playTracks(ShortTrackFragment.this.getActivity(), MediaStoreUtils.cursorToIds(ShortTrackFragment.this.getActivity(), cursor), position, false);
                        }
                    });
                }

            }
        };
        ItemClickSupport.attach(rv).itemLongClickListener = new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
                // A long press during action mode is not consumed and does not toggle the row.
                if (ShortTrackFragment.this.actionMode != null) {
                    return false;
                } else {
                    // The host activity must be an AppCompatActivity, or this cast throws.
                    ShortTrackFragment.this.actionMode = ((AppCompatActivity) ShortTrackFragment.this.getActivity()).startSupportActionMode(ShortTrackFragment.this.actionModeCallback);
                    if (ShortTrackFragment.this.selectedPositions != null) {
                        // The pressed row becomes the first selected one, so a new mode never
                        // opens with an empty selection.
                        ShortTrackFragment.toggleSelection(ShortTrackFragment.this, position);
                        ((TrackCursorAdapter) rv.getAdapter()).notifyItemChanged(position);
                    }
                    MediaUtils.applyActionBarColor(ShortTrackFragment.this.getActivity());
                    // Returning true reports the long press as handled.
                    return true;
                }
            }
        };


        // Focus in touch mode is what lets this view receive the back key in the listener below.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consume the back key press while action mode is active
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && ShortTrackFragment.this.actionMode != null;
            }
        });

        return view;
    }

    /**
     * Stops a running load so that its result never arrives for a view that has been destroyed.
     */
    public final void cancelLoad() {
        if (loadCursorTask != null && loadCursorTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadCursorTask.cancel(true);
            // The field is cleared only when a running task was cancelled, so calling this from
            // both onDestroyView and onDestroy is harmless.
            loadCursorTask = null;
        }
    }

    @Override
    public void onDestroy() {
        cancelLoad();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        cancelLoad();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        }

        // Returning false leaves every menu item for other handlers.
        return false;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A first load cancelled with the old view (onDestroyView) has left the adapter without a
        // cursor, so it starts again.
        if(savedInstanceState == null || adapter.cursor == null) {
            startLoad();
        }

        // Action mode is reopened after recreation, and the retained selection carries over.
        if (savedInstanceState != null && savedInstanceState.getBoolean("actnmd", false)) {
            // The host must be an AppCompatActivity here as well, or this cast throws.
            actionMode = ((AppCompatActivity) this.getActivity()).startSupportActionMode(actionModeCallback);
            MediaUtils.applyActionBarColor(getActivity());
        }
    }

    @Override
    public void onItemClick(View view, final int position) {
        // The order of these labels must match the case numbers in the popup listener below. For
        // example, index 6 is delete and maps to deleteTracks.
        String[] arr = {getResources().getString(R.string.play),
                getResources().getString(R.string.playnext),
                getResources().getString(R.string.addtoqueue),
                getResources().getString(R.string.addtoqueueall),
                getResources().getString(R.string.addtoplaylist),
                getResources().getString(R.string.send),
                getResources().getString(R.string.delete),
                getResources().getString(R.string.cut),
                getResources().getString(R.string.setasringtone),
                getResources().getString(R.string.details),
                getResources().getString(R.string.search)
        };

        // The popup reads from the adapter's current cursor, and with no cursor or no rows there
        // is nothing to show.
        Cursor cursor = ((TrackCursorAdapter) rv.getAdapter()).cursor;
        if (cursor == null) {
            return;
        } else if (cursor.getCount() < 1) {
            return;
        }

        try {
            // The title and id are read once and captured as finals, so the popup acts on the
            // tapped row even if the shared cursor is moved later.
            cursor.moveToPosition(position);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // The cursor must include both the TITLE and _ID columns. getColumnIndex gives -1 for a
        // missing column, and the read then fails.
        final String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
        final long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));

        // The popup is anchored at the row's menu icon, found inside the clicked row view.
        ItemPopupMenu p = new ItemPopupMenu(getActivity(),view.findViewById(R.id.img_menu), arr);

        // pos is the array index of the chosen label, because ItemPopupMenu uses each label's
        // index as its item id.
        p.onPopupItemClickListener = new ItemPopupMenu.OnPopupItemClickListener() {
            @Override
            public void onPopupItemClick(View source, int pos) {
                switch (pos) {
                    case 0:
                        // Posted so that playback starts after the popup's click handling returns,
                        // as with a row tap.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Plays a one-track list made of this row only, starting at index
                                // 0, its only entry.
                                MediaStoreUtils.playTracks(ShortTrackFragment.this.getActivity(), new long[]{id}, 0, false);
                            }
                        });
                        break;
                    case 1:
                        MediaStoreUtils.addToQueue(getActivity(), new long[]{id}, 2);
                        break;
                    case 2:
                        MediaStoreUtils.addToQueue(getActivity(), new long[]{id}, 3);
                        break;
                    case 3:
                        // This queues every id in the whole cursor, read when the item is chosen
                        // rather than when the popup opened.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                MediaStoreUtils.addToQueue(getActivity(), MediaStoreUtils.cursorToIds(getActivity(), cursor), 3);
                            }
                        });
                        break;
                    case 4:
                        MediaStoreUtils.showPlaylistPicker(getActivity(), new long[]{id});
                        break;
                    case 5:
                        MediaStoreUtils.shareTracks(getActivity(), new long[]{id}, false);
                        break;
                    case 6:
                        MediaStoreUtils.deleteTracks(getActivity(), new long[]{id});
                        break;
                    case 7:
                        MediaStoreUtils.editTrack(getActivity(), id);
                        break;
                    case 8:
                        // Setting a ringtone is the only action that also needs the title captured
                        // above.
                        MediaStoreUtils.setAsRingtone(getActivity(), id, name);
                        break;
                    case 9:
                        MediaStoreUtils.showTrackInfo(getActivity(), id);
                        break;
                    case 10:
                        MediaStoreUtils.searchTrack(getActivity(), id, 103);
                        break;
                    default:
                        break;
                }
            }
        };
        p.show();
    }

    /**
     * Each position is kept at most once in the list.
     */
    public static void toggleSelection(ShortTrackFragment fragment, int position) {
        // contains and remove both box position to an Integer and compare by value.
        if (fragment.selectedPositions.contains(position)) {
            // Integer.valueOf removes by value, while remove(int) would remove by index. With a
            // list of [5, 3] and position 3, remove(3) would throw, but this removes the element
            // 3.
            fragment.selectedPositions.remove(Integer.valueOf(position));
        } else {
            // A new position is added at the end, so the list keeps the order in which rows were
            // selected.
            fragment.selectedPositions.add(position);
        }
    }

    /**
     * Drives multi-select mode. It inflates the mode's menu, passes each chosen action to
     * MediaStoreUtils with the selected ids, and clears the selection when the mode ends.
     */
    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Cursor cursor = ((TrackCursorAdapter) rv.getAdapter()).cursor;
            if (cursor != null) {
                // Selected positions such as [4, 1] are looked up in the current cursor to get the
                // ids of those rows.
                final long[] selected = MediaStoreUtils.getIdsForPositions(ShortTrackFragment.this.getActivity(), cursor, ShortTrackFragment.this.selectedPositions);
                MediaStoreUtils.performAction(ShortTrackFragment.this.getActivity(), selected, item.getItemId(), false, new MediaStoreUtils.ActionCallback() {
                    @Override
                    public void onComplete() {
                        // The mode is finished only once performAction reports completion. That in
                        // turn clears the selection in onDestroyActionMode.
                        if (mode != null) {
                            mode.finish();
                        }

                    }
                });
            }
            // Returns true even when there is no cursor, so the click counts as handled and the
            // mode stays open.
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.frg_action_mod, menu);
            // Returning true lets the mode start; returning false would abort it.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing actionMode here is what lets the next long press start a new mode. The full
            // refresh removes every highlight at once.
            ShortTrackFragment.this.actionMode = null;
            if (ShortTrackFragment.this.selectedPositions != null) {
                ShortTrackFragment.this.selectedPositions.clear();
                ((TrackCursorAdapter) rv.getAdapter()).notifyDataSetChanged();
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }
    };

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void onMessageEvent(String event) {
        // EventBus delivers plain String events here on the main thread, and a null event is
        // ignored.
        if (event != null) {
            // Events that arrive while a load is still running are dropped. A "filedel" during a
            // load does not queue another reload.
            if(!MediaUtils.isTaskFinished(loadCursorTask)){
                return;
            }
            if(event.equals("filedel")){
                // Reloads after a deletion so that removed tracks leave the list.
                startLoad();
            } else if(event.equals("thmclr")) {

                if(adapter != null) {
                    adapter.setHighlightColor(com.music.player.mp3player.white.MyApplication.secondaryColor);
                }

                // Redraws every row in the current highlight colour.
                adapter.notifyDataSetChanged();
            }
        }
    }
}
