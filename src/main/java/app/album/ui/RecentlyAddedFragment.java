/*
 * Shows recently added tracks from a cursor that RecentlyAddedLoadTask queries off the main thread
 * and hands to a TrackCursorAdapter kept across activity recreation. Outside selection mode, a row
 * tap plays the whole cursor from that row, and the adapter's callback into onItemClick opens a
 * popup of eleven per-track actions. In selection mode, taps and long presses toggle adapter
 * positions. onOptionsItemSelected turns those positions into track ids for a batch action, and
 * exitSelectionMode resets both the list and the toolbar menu. Each load cancels the one before
 * it, and teardown cancels as well, so only the newest unfinished task can deliver a cursor.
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
import androidx.appcompat.widget.Toolbar;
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
 * Lists the cursor from MediaStoreUtils.queryRecentlyAdded. A long press starts a multi-select
 * mode that runs through the activity toolbar, and selectionMode and selectedPositions hold its state
 * together.
 */
public class RecentlyAddedFragment extends BaseFragment implements TrackCursorAdapter.OnTrackClickListener
{
    /**
     * Built once in onCreate with a null cursor and attached to every new RecyclerView. Click
     * handlers read its cursor field directly, so they see whatever was last swapped in.
     */
    public TrackCursorAdapter adapter;
    /**
     * Holds adapter positions, not media ids. The same instance is passed to the adapter in
     * onCreate and is only ever changed in place.
     */
    public ArrayList<Integer> selectedPositions;

    /**
     * Replaced with each new view. onPreExecute shows it and onPostExecute hides it.
     */
    public ProgressBar progressBar;
    public RecyclerView recyclerView;
    /**
     * Null before the first load or after a cancel. A finished task stays referenced so
     * MediaUtils.isTaskFinished can judge it in onMessageEvent.
     */
    public RecentlyAddedLoadTask loadTask;

    /**
     * True while the toolbar shows the selection menu. The first long press sets it, and only
     * exitSelectionMode clears it.
     */
    public boolean selectionMode = false;

    @Override
    public void onCreate(Bundle args)
    {
        super.onCreate(args);

        // Retained, so onCreate runs once per instance. The adapter, the selection and
        // selectionMode survive activity recreation, and onCreateView attaches that same adapter
        // to each new RecyclerView.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        selectedPositions = new ArrayList<>();

        // The cursor stays null until the first load finishes, which is why the handlers that read
        // adapter.cursor check for null.
        adapter = new TrackCursorAdapter(getActivity(), null, selectedPositions);
        adapter.clickListener = this;
        // Takes the accent color as it is now. The "thmclr" event refreshes it later.
        adapter.setHighlightColor(MyApplication.secondaryColor);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Nothing is inflated here outside selection mode. While selecting, the toolbar menu is
        // replaced with the selection actions whenever the options menu is rebuilt.
        if (selectionMode)
        {
            updateToolbarMenu();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Uses the fragment_album layout, which supplies the rv list and the progressBar2 spinner.
        final View v = inflater.inflate(R.layout.fragment_album, container, false);

        recyclerView = v.findViewById(R.id.rv);
        progressBar = v.findViewById(R.id.progressBar2);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        ItemClickSupport.attach(recyclerView).itemClickListener = new ItemClickSupport.OnItemClickListener()
        {
            @Override
            public void onItemClick(RecyclerView parent, int position, View v)
            {
                if (selectionMode)
                {
                    // In selection mode a tap toggles the row instead of playing, and only that
                    // row is rebound.
                    RecentlyAddedFragment.this.toggleSelection(position);
                    ((TrackCursorAdapter) recyclerView.getAdapter()).notifyItemChanged(position);
                }
                else
                {
                    // Taken from the adapter at tap time, so playback uses the cursor from the
                    // most recent swap.
                    final Cursor cursor = ((TrackCursorAdapter) recyclerView.getAdapter()).cursor;

                    if (cursor != null)
                    {
                        // Posted so playback starts after this click dispatch returns. The id list
                        // is built from the whole cursor and position indexes into it, so adapter
                        // positions must match cursor rows.
                        new Handler().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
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
                // A long press enters selection mode and selects the pressed row. Inside the mode
                // it toggles instead, so long-pressing the only selected row deselects it and
                // leaves the mode.
                if (!selectionMode)
                {
                    selectionMode = true;
                    updateToolbarMenu();
                }

                // When the mode was just entered the list is empty, so the toggle adds the pressed
                // row. For example, a long press on row 4 gives selectedPositions [4].
                if (selectedPositions != null)
                {
                    RecentlyAddedFragment.this.toggleSelection(position);
                    ((TrackCursorAdapter) recyclerView.getAdapter()).notifyItemChanged(position);
                }

                return true;
            }
        };

        // The root must hold focus to receive key events. Only back key-down is consumed, and only
        // when handleBackPress closed selection mode; any other back press reaches the activity.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && handleBackPress();
            }
        });

        return v;
    }

    /**
     * Only changes the list, so callers rebind the row themselves. Example: with [3, 7], toggling
     * 7 leaves [3]. Toggling 3 then empties the list, and exitSelectionMode clears the mode and
     * rebinds every row.
     */
    public void toggleSelection(int position)
    {
        if (selectedPositions.contains(position))
        {
            // The cast selects remove(Object). With remove(int), toggling position 0 in a list [5,
            // 0] would drop the element at index 0, which is the 5.
            selectedPositions.remove((Integer) position);

            // Deselecting the last row ends selection mode.
            if (selectedPositions.size() < 1)
            {
                exitSelectionMode();
            }
        }
        else
        {
            selectedPositions.add(position);
        }
    }

    /**
     * Does nothing if the activity has no view with the R.id.toolbar id. The menu is replaced
     * rather than merged, so the toolbar shows only the selection actions until the options menu
     * is rebuilt.
     */
    public final void updateToolbarMenu()
    {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);

        if (toolbar != null)
        {
            final Menu menu = toolbar.getMenu();
            // inflateMenu adds to the existing menu, so it is cleared first to keep repeated calls
            // from duplicating items.
            menu.clear();

            toolbar.inflateMenu(R.menu.frg_action_mod);
        }
    }

    /**
     * Clears the selection and rebinds every row so no highlight remains, then asks the activity
     * to rebuild its options menu. recyclerView is used without a null check, so this needs a
     * created view.
     */
    public final void exitSelectionMode()
    {
        // Must be false before the menu is invalidated. The rebuild goes through
        // onCreateOptionsMenu, which reinstalls the selection menu while the flag is still set.
        selectionMode = false;

        if (selectedPositions != null)
        {
            selectedPositions.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
    }

    public boolean handleBackPress()
    {
        // True only when selection mode was open and is now closed. An exception while closing is
        // printed and reported as not handled.
        boolean handled = false;

        try
        {
            if (selectionMode)
            {
                exitSelectionMode();

                handled = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return handled;
    }

    public final void cancelLoad()
    {
        // Only an unfinished task is cancelled and dropped, while a finished one stays referenced.
        // A cancelled AsyncTask never reaches onPostExecute, so its cursor is not swapped in.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            // Passing true lets AsyncTask interrupt the worker thread if the query is still
            // running.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_addtoplaylist:
            case R.id.action_addtoqueue:
            case R.id.action_delete:
            case R.id.action_playnextc:
            case R.id.action_playsel:
            case R.id.action_shareslctd:
                // All selection actions share one path. Selected positions are mapped to ids
                // against the current cursor, and selection mode ends only when performAction
                // calls onComplete. With no cursor, the item is still consumed and the selection
                // kept.
                Cursor cursor = ((TrackCursorAdapter) recyclerView.getAdapter()).cursor;

                if (cursor != null)
                {
                    // Positions are resolved against the adapter's current cursor when the action
                    // is chosen, so they must still index the rows that were selected.
                    MediaStoreUtils.performAction(getActivity(), MediaStoreUtils.getIdsForPositions(getActivity(), cursor, selectedPositions), item.getItemId(), false, new MediaStoreUtils.ActionCallback()
                    {
                        @Override
                        public void onComplete()
                        {
                            RecentlyAddedFragment.this.exitSelectionMode();
                        }
                    });
                }

                return true;
        }

        // Items this fragment does not handle are reported as unhandled, so the framework passes
        // them on.
        return false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Loads on every view creation, including when a retained instance gets a new view,
        // because onDestroyView cancels any load in flight.
        loadData();
    }

    /**
     * Cancelling before starting keeps only one task in flight, so an older query cannot swap its
     * cursor in after a newer one.
     */
    public final void loadData()
    {
        cancelLoad();

        loadTask = new RecentlyAddedLoadTask();
        loadTask.execute();
    }

    @Override
    public void onDestroy()
    {
        // onDestroyView normally cancels first. This covers a task still referenced when the
        // fragment itself is destroyed.
        cancelLoad();

        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        // A retained fragment loses its view without being destroyed. Cancelling here keeps a
        // running load from touching the old progressBar.
        cancelLoad();

        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String message)
    {
        // Acts only once MediaUtils.isTaskFinished accepts the current load, except for "thmclr".
        // "filedel" reloads the list, and "thmclr" reapplies the accent color to rows already
        // bound. Delivered on the main thread.
        if (message != null && (MediaUtils.isTaskFinished(loadTask) || message.equals("thmclr")))
        {
            if (message.equals("filedel"))
            {
                // Requeries the whole list through a fresh task, and loadData cancels any task
                // still running.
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
     * A raw AsyncTask, so parameters and result are Object. The result is whatever
     * queryRecentlyAdded returned, cast back to Cursor in the callbacks. As an inner class, it
     * writes the fragment's progressBar and adapter directly.
     */
    public class RecentlyAddedLoadTask extends AsyncTask
    {
        @Override
        public Object doInBackground(Object... args)
        {
            // The only step here that runs on the worker thread. Its result goes to onPostExecute,
            // or to onCancelled if the task was cancelled.
            return MediaStoreUtils.queryRecentlyAdded(getContext());
        }

        @Override
        public void onPostExecute(Object object)
        {
            super.onPostExecute(object);

            if (progressBar != null)
            {
                // INVISIBLE keeps the spinner's space in the layout, unlike GONE.
                progressBar.setVisibility(View.INVISIBLE);
            }

            if (isCancelled())
            {
                return;
            }

            // From here the adapter holds the cursor, and the click handlers and
            // onOptionsItemSelected read it back through adapter.cursor.
            adapter.swapCursor((Cursor) object);
        }

        @Override
        public void onCancelled(Object object)
        {
            // A cursor that reaches here was never given to the adapter, so this close is the only
            // release it gets.
            if (object != null)
            {
                ((Cursor) object).close();
            }
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            // Runs on the thread calling execute, and progressBar is not null-checked, so loadData
            // must only be called after onCreateView.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The adapter calls this through OnTrackClickListener with the row view and its position. The
     * row view must contain R.id.img_menu, which anchors the popup.
     */
    @Override
    public void onItemClick(View v, final int position)
    {
        // Order is fixed. The popup reports the choice by index, and the switch below maps 0 to 10
        // onto this array, so both must change together.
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

        // No popup for a missing or empty cursor.
        if (cursor == null || cursor.getCount() < 1)
            return;

        try
        {
            // Moves the adapter's shared cursor, so position must be a cursor row index. The catch
            // only returns early when moving throws.
            cursor.moveToPosition(position);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            return;
        }

        // Read now, while the cursor is on the clicked row. The listener captures them, so
        // single-track actions use this row even if the cursor moves before the user picks.
        final String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
        final long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID));

        // The popup is anchored to the row's menu icon, not to the whole row.
        final ItemPopupMenu dialog = new ItemPopupMenu(getActivity(), v.findViewById(R.id.img_menu), items);

        dialog.onPopupItemClickListener = new ItemPopupMenu.OnPopupItemClickListener()
        {
            @Override
            public void onPopupItemClick(View v, int which)
            {
                // The indexes follow the items array. Every case except 3 uses only the captured
                // id, and cases 0 and 3 post their work so it runs after the popup callback
                // returns.
                switch (which)
                {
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
                    case 3:
                    {
                        //add all to queue
                        new Handler().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Queues every row of the cursor, not only the clicked one.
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
                        // This fragment does not reload here. Its list refreshes on a "filedel"
                        // event or on a new view.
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
                        // Uses the title read when the popup opened, not whatever row the cursor
                        // is on now.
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

        dialog.show();
    }
}
