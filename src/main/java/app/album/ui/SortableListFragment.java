/*
 * Shows every song from the media store in a list, lets the user re-sort it from the options menu,
 * and offers a multi-select action mode plus a per-track popup menu. Data moves through loadData,
 * which cancels any running SortableLoadTask and starts a new one; the background query result is
 * swapped into the retained TrackCursorAdapter on the main thread. The adapter and the click
 * handlers share one selectedPositions list. Whether the actionMode field is null decides if a tap
 * plays tracks or toggles selection. EventBus string messages trigger a reload or a highlight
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
 * Besides hosting the list, the fragment is the adapter's track click listener, so onItemClick at
 * the bottom receives the row view it uses to anchor the per-track popup.
 */
public class SortableListFragment extends BaseFragment implements TrackCursorAdapter.OnTrackClickListener
{
    /**
     * Non-null exactly while the contextual action bar is showing: set by a long click or by
     * restoring state, and cleared in onDestroyActionMode.
     */
    public ActionMode actionMode;
    public TrackCursorAdapter adapter;
    /**
     * Adapter positions of the selected rows. The same list object is handed to the adapter in
     * onCreate, so toggles made here are what the adapter is given.
     */
    public ArrayList<Integer> selectedPositions;

    public ProgressBar progressBar;
    public RecyclerView recyclerView;
    /**
     * The current load, replaced by loadData and nulled by cancelLoad only if it had not finished;
     * a finished task stays referenced for onMessageEvent to check.
     */
    public SortableLoadTask loadTask;

    @Override
    public void onCreate(Bundle args)
    {
        super.onCreate(args);

        // Keeps the adapter, its cursor and the selection across configuration changes while the
        // views are rebuilt, which is why onViewCreated looks at adapter.cursor before reloading.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        selectedPositions = new ArrayList<>();

        // Starts with a null cursor; rows appear only after swapCursor in
        // SortableLoadTask.onPostExecute.
        adapter = new TrackCursorAdapter(getActivity(), null, selectedPositions);
        adapter.clickListener = this;
        adapter.setHighlightColor(MyApplication.secondaryColor);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.frg_songs, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.fragment_album, container, false);

        recyclerView = v.findViewById(R.id.rv);
        progressBar = v.findViewById(R.id.progressBar2);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // In action mode a tap toggles that row and redraws only it; otherwise it plays the whole
        // list starting at the tapped row.
        ItemClickSupport.attach(recyclerView).itemClickListener = new ItemClickSupport.OnItemClickListener()
        {
            @Override
            public void onItemClick(RecyclerView parent, int position, View v)
            {
                if (actionMode != null)
                {
                    if (selectedPositions != null)
                    {
                        SortableListFragment.this.toggleSelection(position);
                        ((TrackCursorAdapter) recyclerView.getAdapter()).notifyItemChanged(position);
                    }
                }
                else
                {
                    final Cursor cursor = ((TrackCursorAdapter) recyclerView.getAdapter()).cursor;

                    if (cursor != null)
                    {
                        new Handler().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // cursorToIds turns the whole cursor into one id array in display
                                // order, so the tapped position indexes into it directly; tapping
                                // the fifth of 20 rows passes all 20 ids with position 4.
                                MediaStoreUtils.playTracks(getActivity(), MediaStoreUtils.cursorToIds(getActivity(), cursor), position, false);
                            }
                        });
                    }
                }
            }
        };

        ItemClickSupport.attach(recyclerView).itemLongClickListener = new ItemClickSupport.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(RecyclerView parent, int position, View v)
            {
                // A long click while action mode is already open is ignored, so a second mode is
                // never started on top of it.
                if (actionMode != null)
                {
                    return false;
                }

                // The mode is started before toggling so the long-pressed row becomes the first
                // selected item.
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionCallback);

                if (selectedPositions != null)
                {
                    SortableListFragment.this.toggleSelection(position);
                    ((TrackCursorAdapter) recyclerView.getAdapter()).notifyItemChanged(position);
                }

                MediaUtils.applyActionBarColor(getActivity());

                return true;
            }
        };

        // Key events only reach a focused view, so the root is made focusable in touch mode and
        // given focus for the key listener below to work.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Consumes the event at this view only when it is a back key-down while action
                // mode is active; any other key, or back outside action mode, passes on.
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && actionMode != null;
            }
        });

        return v;
    }

    /**
     * Adds the position if absent and removes it if present, so two taps on one row leave the
     * selection unchanged.
     */
    public void toggleSelection(int position)
    {
        if (selectedPositions.contains(position))
        {
            // The Integer cast selects remove(Object) over remove(int index); without it, toggling
            // position 3 in the list [7, 3, 5, 9] would remove 9, the element at index 3, instead
            // of the value 3.
            selectedPositions.remove((Integer) position);
        }
        else
        {
            selectedPositions.add(position);
        }
    }

    public final void cancelLoad()
    {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Drives the contextual action bar. Its end state, reached through mode.finish(), resets
     * actionMode and clears the selection.
     */
    public final ActionMode.Callback actionCallback = new ActionMode.Callback()
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            mode.getMenuInflater().inflate(R.menu.frg_action_mod, menu);

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Cleared first so taps after leaving the mode play tracks again; the whole list is
            // refreshed because any number of rows may have been highlighted.
            actionMode = null;

            if (selectedPositions != null)
            {
                selectedPositions.clear();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Returning false tells the framework the menu was not changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item)
        {
            // Selected positions are converted to ids at the moment of the click. When the action
            // reports completion the mode is finished, which in turn runs onDestroyActionMode.
            Cursor cursor = ((TrackCursorAdapter) recyclerView.getAdapter()).cursor;

            if (cursor != null)
            {
                MediaStoreUtils.performAction(getActivity(), MediaStoreUtils.getIdsForPositions(getActivity(), cursor, selectedPositions), item.getItemId(), false, new MediaStoreUtils.ActionCallback()
                {
                    @Override
                    public void onComplete()
                    {
                        if (mode != null)
                        {
                            mode.finish();
                        }
                    }
                });
            }

            // Returns true even when there is no cursor, so the click counts as handled and the
            // mode stays open.
            return true;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each sort item saves one column and then reloads. action_defaulto and action_title both
        // save TITLE, and an unknown id falls through to return false so other handlers can take
        // it.
        switch (item.getItemId())
        {
            case R.id.action_defaulto:
            {
                MediaStoreUtils.saveSongSort(getActivity(), MediaStore.Audio.AudioColumns.TITLE);
                loadData();

                return true;
            }
            case R.id.action_album:
            {
                MediaStoreUtils.saveSongSort(getActivity(), MediaStore.Audio.AudioColumns.ALBUM);
                loadData();

                return true;
            }
            case R.id.action_artist:
            {
                MediaStoreUtils.saveSongSort(getActivity(), MediaStore.Audio.AudioColumns.ARTIST);
                loadData();

                return true;
            }
            case R.id.action_date:
            {
                MediaStoreUtils.saveSongSort(getActivity(), MediaStore.MediaColumns.DATE_ADDED);

                loadData();

                return true;
            }
            case R.id.action_duration:
            {
                MediaStoreUtils.saveSongSort(getActivity(), MediaStore.Audio.AudioColumns.DURATION);

                loadData();

                return true;
            }
            case R.id.action_title:
            {
                MediaStoreUtils.saveSongSort(getActivity(), MediaStore.Audio.AudioColumns.TITLE);

                loadData();

                return true;
            }
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Only whether action mode was open is saved; the selected positions themselves survive
        // because the instance is retained.
        outState.putBoolean("actnmd", actionMode != null);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Loads on first creation, and on recreation while the adapter has no cursor yet (the first
        // load was cancelled with the old view). Otherwise the retained adapter keeps whatever
        // cursor it last received.
        if (savedInstanceState == null || adapter.cursor == null)
        {
            loadData();
        }

        // Reopens the action bar after recreation. selectedPositions still holds the earlier
        // selection, so the restored mode acts on the same rows.
        if (savedInstanceState != null && savedInstanceState.getBoolean("actnmd", false))
        {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionCallback);
            MediaUtils.applyActionBarColor(getActivity());
        }
    }

    /**
     * Cancelling first keeps at most one load running. An older, slower query cannot replace a
     * newer one, because a cancelled task reports to onCancelled instead of onPostExecute.
     */
    public final void loadData()
    {
        cancelLoad();

        loadTask = new SortableLoadTask();
        loadTask.execute();
    }

    @Override
    public void onDestroy()
    {
        // Also cancelled here for the final teardown; onDestroyView covers the earlier point where
        // the views the task touches go away.
        cancelLoad();

        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        // onPostExecute writes to progressBar and the adapter, so a load still running when the
        // view is torn down is stopped here rather than finishing against the old view.
        cancelLoad();

        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String message)
    {
        // Messages are acted on only when MediaUtils.isTaskFinished reports the current load as
        // done. "filedel" reloads the list; "thmclr" reapplies MyApplication.secondaryColor and
        // redraws every row.
        if (message != null && MediaUtils.isTaskFinished(loadTask))
        {
            if (message.equals("filedel"))
            {
                loadData();
            }
            else if (message.equals("thmclr"))
            {
                if (adapter != null)
                {
                    adapter.setHighlightColor(MyApplication.secondaryColor);
                }

                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Raw AsyncTask: the query result travels as Object and is cast back to Cursor in both
     * onPostExecute and onCancelled.
     */
    public class SortableLoadTask extends AsyncTask
    {
        @Override
        public Object doInBackground(Object... args)
        {
            // Runs off the main thread. The result goes to onPostExecute, or to onCancelled if the
            // task was cancelled meanwhile.
            return MediaStoreUtils.queryAllSongs(getContext());
        }

        @Override
        public void onPostExecute(Object object)
        {
            super.onPostExecute(object);

            // The progress bar is hidden before the cancellation check, so it comes down on either
            // path through this method.
            if (progressBar != null)
            {
                progressBar.setVisibility(View.INVISIBLE);
            }

            if (isCancelled())
            {
                return;
            }

            // Hands the new cursor to the adapter, which replaces the list contents.
            adapter.swapCursor((Cursor) object);
        }

        @Override
        protected void onCancelled(Object object)
        {
            // A cursor from a cancelled query never reaches the adapter, so it is closed here.
            if (object != null)
            {
                ((Cursor) object).close();
            }
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            // Runs on the main thread before the query starts; it relies on onCreateView having
            // set progressBar.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(View v, final int position)
    {
        // The index of each label is the number handled by the matching case in the popup switch
        // below, so reordering this array means reordering those cases too.
        String[] items = {
                getResources().getString(R.string.play),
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

        final Cursor cursor = ((TrackCursorAdapter) recyclerView.getAdapter()).cursor;

        // No popup when there is no cursor or it has no rows.
        if (cursor == null || cursor.getCount() < 1)
            return;

        try
        {
            // Moves the shared cursor to the tapped row so title and id are read from it. Both are
            // captured as finals, so later moves of the cursor do not change what the popup acts
            // on.
            cursor.moveToPosition(position);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            return;
        }

        final String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
        final long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID));

        final ItemPopupMenu dialog = new ItemPopupMenu(getActivity(), v.findViewById(R.id.img_menu), items);

        dialog.onPopupItemClickListener = new ItemPopupMenu.OnPopupItemClickListener()
        {
            @Override
            public void onPopupItemClick(View v, int which)
            {
                switch (which)
                {
                    // Plays just this track: a one-element id array starting at index 0.
                    case 0:
                    {
                        //play
                        new Handler().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                MediaStoreUtils.playTracks(getActivity(), new long[]{id}, 0, false);
                            }
                        });

                        break;
                    }
                    case 1:
                    {
                        //play next
                        MediaStoreUtils.addToQueue(getActivity(), new long[]{id}, 2);

                        break;
                    }
                    case 2:
                    {
                        //add to queue
                        MediaStoreUtils.addToQueue(getActivity(), new long[]{id}, 3);

                        break;
                    }
                    // Queues every track in the list; the ids are read from the cursor when the
                    // posted runnable runs, not when the menu was opened.
                    case 3:
                    {
                        //add all to queue
                        new Handler().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                MediaStoreUtils.addToQueue(getActivity(), MediaStoreUtils.cursorToIds(getActivity(), cursor), 3);
                            }
                        });

                        break;
                    }
                    case 4:
                    {
                        //add to playlist
                        MediaStoreUtils.showPlaylistPicker(getActivity(), new long[]{id});

                        break;
                    }
                    case 5:
                    {
                        MediaStoreUtils.shareTracks(getActivity(), new long[]{id}, false);

                        break;
                    }
                    case 6:
                    {
                        MediaStoreUtils.deleteTracks(getActivity(), new long[]{id});

                        break;
                    }
                    case 7:
                    {
                        MediaStoreUtils.editTrack(getActivity(), id);

                        break;
                    }
                    case 8:
                    {
                        MediaStoreUtils.setAsRingtone(getActivity(), id, title);

                        break;
                    }
                    case 9:
                    {
                        MediaStoreUtils.showTrackInfo(getActivity(), id);

                        break;
                    }
                    case 10:
                    {
                        MediaStoreUtils.searchTrack(getActivity(), id, 103);

                        break;
                    }
                }
            }
        };

        // The popup is anchored to the row's img_menu view and handles its own choice through the
        // listener set above.
        dialog.show();
    }
}
