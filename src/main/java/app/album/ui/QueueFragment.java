/*
 * Shows the player's current queue, read from the music service through a QueueCursor, in a
 * drag-sortable list where rows can be played, reordered, and selected for removal or other
 * actions. onCreate builds the adapter, and onCreateView wires the listeners and drag controller
 * into listView. onViewCreated starts a QueueLoadTask whose cursor is swapped into the adapter,
 * and the first delivered load scrolls to the service's queue position. The actionMode field is
 * shared by the click, long-press, back-key and save-state code, and event-bus strings and the
 * options menu trigger reloads, shuffling, saving and clearing of the queue.
 */
package app.album.ui;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import app.queue.cursor.QueueCursor;
import app.ui.adapter.QueueAdapter;
import app.util.MediaStoreUtils;
import app.util.MediaUtils;

import com.music.player.mp3player.white.MyApplication;
import com.music.player.mp3player.white.R;
import com.mobeta.android.dslv.DragSortListView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QueueFragment extends BaseFragment {

    /**
     * Empties the adapter's selection and redraws the rows. It does nothing before the adapter
     * exists.
     */
    public static void clearAdapterSelection(QueueFragment fragment) {
        QueueAdapter queueAdapter = fragment.adapter;
        if (queueAdapter != null) {
            queueAdapter.selection.clear();
            fragment.adapter.notifyDataSetChanged();
        }
    }

    /**
     * The entry point QueueLoadTask uses to build its cursor. It returns null when the
     * construction fails.
     */
    public static QueueCursor fetchQueue(QueueFragment fragment) {
        return fragment.createQueueCursor();
    }

    /**
     * Built in onCreate. The fragment is not retained, so a recreated fragment starts with a new
     * adapter that has no cursor.
     */
    public QueueAdapter adapter;
    /**
     * Moves an item inside the service's queue, refreshes the current cursor and redraws. It then
     * swaps in a newly built QueueCursor. Dropping a row back on its own position changes nothing.
     */
    public class ItemDropListener implements DragSortListView.DropListener {
        public ItemDropListener() {
        }

        @Override
        public void drop(int from, int to) {
            if (from != to) {
                QueueAdapter queueAdapter = QueueFragment.this.adapter;
                if (queueAdapter != null) {
                    QueueCursor queueCursor = (QueueCursor) queueAdapter.getCursor();
                    if (queueCursor == null) {
                        throw null;
                    }
                    try {
                        // After the move, getQueue re-reads the queue ids into the cursor and
                        // onMove re-syncs it at its current position. A RemoteException skips
                        // these steps, but the redraw below still happens.
                        queueCursor.service.moveQueueItem(from, to);
                        queueCursor.queueIds = queueCursor.service.getQueue();
                        queueCursor.onMove(-1, queueCursor.currentPosition);
                    } catch (RemoteException ignored) {
                    }
                    QueueFragment.this.adapter.notifyDataSetChanged();
                    QueueFragment.this.listView.invalidateViews();

                    QueueFragment queueFragment = QueueFragment.this;
                    // createQueueCursor returns null on failure, and the refreshed old cursor then
                    // stays in place.
                    QueueCursor newCursor = createQueueCursor();
                    if (newCursor != null && queueFragment.adapter != null) {
                        queueFragment.adapter.changeCursor(newCursor);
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
     * In action mode a tap toggles selection. Otherwise it plays the queue cursor from the tapped
     * row, and an empty cursor is ignored.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {
        public ItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            QueueFragment queueFragment = QueueFragment.this;
            QueueAdapter queueAdapter = queueFragment.adapter;
            if (queueAdapter != null) {
                if (queueFragment.actionMode != null) {
                    queueAdapter.toggleSelection(position);
                    return;
                }
                Cursor cursor = queueAdapter.getCursor();
                if (cursor.getCount() == 0) {
                    return;
                }
                MediaStoreUtils.playCursor(QueueFragment.this.getContext(), cursor, position);
            }
        }
    }

    /**
     * A long press outside action mode opens the mode and selects the pressed row. While the mode
     * is open it returns false, so the press is not consumed.
     */
    public class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
        public ItemLongClickListener() {
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (QueueFragment.this.actionMode != null) {
                return false;
            }
            QueueFragment queueFragment = QueueFragment.this;
            queueFragment.actionMode = ((AppCompatActivity) queueFragment.getActivity()).startSupportActionMode(queueFragment.actionModeCallback);
            QueueAdapter queueAdapter = QueueFragment.this.adapter;
            if (queueAdapter != null) {
                queueAdapter.toggleSelection(position);
            }
            MediaUtils.applyActionBarColor(QueueFragment.this.getActivity());
            return true;
        }
    }
    // Consumes the back key press while the action mode is active
    public class BackKeyListener implements View.OnKeyListener {
        public BackKeyListener() {
        }

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            return keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN && QueueFragment.this.actionMode != null;
        }
    }

    /**
     * Runs the queue's multi-select action mode. Ids come from the adapter's getSelectedIds in
     * every branch.
     */
    public class SelectionActionModeCallback implements ActionMode.Callback {
        public SelectionActionModeCallback() {
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.action_mod_m_queue, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            QueueFragment queueFragment = QueueFragment.this;
            queueFragment.actionMode = null;
            QueueFragment.clearAdapterSelection(queueFragment);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            int itemId = menuItem.getItemId();
            if (itemId != R.id.action_addtoplaylist && itemId != R.id.action_delete &&
                    itemId != R.id.action_shareslctd) {
                if (itemId == R.id.action_remove) {
                    MediaStoreUtils.removeFromQueue(QueueFragment.this.adapter.getSelectedIds());
                    QueueFragment.clearAdapterSelection(QueueFragment.this);
                }
            } else {
                MediaStoreUtils.performAction(QueueFragment.this.getContext(), QueueFragment.this.adapter.getSelectedIds(), menuItem.getItemId(), false,
                        new MediaStoreUtils.ActionCallback() {
                            @Override
                            public void onComplete() {
                                QueueFragment.clearAdapterSelection(QueueFragment.this);
                            }
                        });
            }
            return true;
        }
    }
    /**
     * Non-null only while the selection action mode is shown.
     */
    public ActionMode actionMode;

    public final ActionMode.Callback actionModeCallback = new SelectionActionModeCallback();

    /**
     * True until a delivered load has scrolled the list to the service's queue position. Later
     * reloads keep the current scroll.
     */
    public boolean firstLoad = true;

    /**
     * Kept so that the drop handler can invalidate the rows and the load task can scroll.
     */
    public DragSortListView listView;

    /**
     * Set in onPreExecute and cleared in onPostExecute of QueueLoadTask.
     */
    public boolean loading;

    public QueueLoadTask loadTask;

    /**
     * The columns QueueCursor is asked to expose for each queue entry.
     */
    public final String[] projection = {"_id", "title", "artist", "album_id", "duration"};

    /**
     * Only an unfinished task is cancelled and dropped, and its cursor is closed in onCancelled.
     */
    public final void cancelLoading() {
        QueueLoadTask queueLoadTask = this.loadTask;
        if (queueLoadTask != null && queueLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
    }

    /**
     * Builds a cursor over the queue of MediaStoreUtils.musicService. Any exception is printed and
     * turned into null, which the load task and the drop handler treat as no new cursor.
     */
    public final QueueCursor createQueueCursor() {
        try {
            return new QueueCursor(getContext(), MediaStoreUtils.musicService, this.projection);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Cancels an unfinished load before starting a fresh one, so only the newest result reaches
     * the adapter.
     */
    public final void startLoading() {
        QueueLoadTask queueLoadTask = this.loadTask;
        if (queueLoadTask != null && queueLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.loadTask.cancel(true);
        }
        this.loadTask = new QueueLoadTask();
        this.loadTask.execute();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        getArguments();

        // Built only when absent, with no cursor, and highlighted in the app's secondary color.
        if (this.adapter == null) {
            this.adapter = new QueueAdapter(getContext(), null, new String[0], new int[0]);
            QueueAdapter queueAdapter = this.adapter;
            int color = MyApplication.secondaryColor;
            if (queueAdapter.highlightColor != color) {
                queueAdapter.highlightColor = color;
            }
        }
    }

    /**
     * Adds the frg_queue menu, whose items onOptionsItemSelected handles.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.frg_queue, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Inflates the drag-sort list and keeps it in listView. It then attaches the adapter,
     * listeners and drag controller, and focuses the root view so the back key reaches
     * BackKeyListener.
     */
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_drapdrop, viewGroup, false);
        this.listView = view.findViewById(android.R.id.list);
        QueueAdapter queueAdapter = this.adapter;
        if (queueAdapter != null) {
            this.listView.setAdapter(queueAdapter);
        }
        this.listView.setOnItemClickListener(new ItemClickListener());
        this.listView.setOnItemLongClickListener(new ItemLongClickListener());
        this.listView.setDropListener(new ItemDropListener());
        this.listView.setRemoveListener(new ItemRemoveListener());
        com.mobeta.android.dslv.DragSortController dragSortController = new com.mobeta.android.dslv.DragSortController(this.listView, 0, 0, 1, 0, 0);
        // Drags start only from the row child whose id is icon, and swipe removal is switched off.
        dragSortController.setDragHandleId(androidx.media.R.id.icon);
        dragSortController.setRemoveEnabled(false);

        dragSortController.setSortEnabled(true);
        dragSortController.setDragInitMode(1);

        this.listView.setFloatViewManager(dragSortController);
        // The controller also acts as the touch listener, so it sees the gestures that begin
        // drags.
        this.listView.setOnTouchListener(dragSortController);
        this.listView.setDragEnabled(true);
        //disable divider line
        this.listView.setDivider(null);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new BackKeyListener());
        return view;
    }

    /**
     * An unfinished load is cancelled on both view and fragment teardown.
     */
    public void onDestroy() {
        cancelLoading();
        super.onDestroy();
    }

    public void onDestroyView() {
        cancelLoading();
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String str) {
        if (str != null) {

            if (MediaUtils.isTaskFinished(this.loadTask) || str.equals("filedel")
                    || str.equals("com.android.music.queuechanged")) {
                // Queue or file changes requery, also during a running load, which startLoading then
                // replaces. Metadata and play-state changes only redraw rows, and are ignored while
                // a load runs.
                if (str.equals("filedel") || str.equals("com.android.music.queuechanged")) {
                    startLoading(); /*refresh data*/
                } else if (str.equals("com.android.music.metachanged_aby") || str.equals("com.android.music.playstatechanged_aby")) {
                    if (this.adapter != null) {
                        this.adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Clear empties the queue through removeQueueItems, save opens a playlist picker, and shuffle
     * shuffles the queue through the service. Other ids return false so other handlers can take
     * them.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != R.id.action_clear_playlist) {
            if (itemId != R.id.action_save_playlist) {
                if (itemId != R.id.action_shuffle) {
                    return false;
                }
                MediaStoreUtils.shuffleQueue(getContext());
                return true;
            }
            // The ids offered to the picker are read from the cursor the adapter currently shows.
            MediaStoreUtils.showPlaylistPicker(this.getContext(), MediaStoreUtils.readIds(this.adapter.getCursor()));
            return true;
        }
        MediaStoreUtils.removeQueueItems();
        return true;
    }

    /**
     * Saves only whether the action mode is open, under "actnmd", for onViewCreated to restore.
     */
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
        // A restored view starts a load too when its adapter has no cursor, as after recreation.
        if (bundle == null || this.adapter.getCursor() == null) {
            startLoading();
        }
        // Reopening the mode rebuilds its menu through onCreateActionMode and recolors the action
        // bar as a long press does.
        if (bundle != null && bundle.getBoolean("actnmd", false)) {
            actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(actionModeCallback);
            MediaUtils.applyActionBarColor(getActivity());
        }
    }

    /**
     * Builds the QueueCursor off the main thread and hands it to the adapter on the main thread,
     * closing it when the task is cancelled.
     */
    public class QueueLoadTask extends AsyncTask {
        public QueueLoadTask() {
        }

        public Object doInBackground(Object... params) {
            // A task cancelled before it runs skips building the cursor.
            if (this.isCancelled()) {
                return null;
            } else {
                return QueueFragment.fetchQueue(QueueFragment.this);
            }
        }

        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            QueueFragment.this.loading = false;
            if (!this.isCancelled()) {

                // A null result means the cursor could not be built, and the rows already shown
                // stay in place.
                if (result == null) {
                    return;
                }

                // A finishing activity will not show the list, so the new cursor is closed instead
                // of being adopted.
                if (QueueFragment.this.getActivity().isFinishing()) {
                    ((Cursor) result).close();
                    return;
                }

                if (QueueFragment.this.adapter != null) {
                    QueueFragment.this.adapter.changeCursor((Cursor) result);
                    // On the first load, scroll the list to the position reported by the service
                    if (QueueFragment.this.firstLoad) {
                        try {
                            int dragSort = 0;
                            if (MediaStoreUtils.musicService != null) {
                                try {
                                    // Falls back to position 0 when the service is missing or the
                                    // call throws.
                                    dragSort = MediaStoreUtils.musicService.getQueuePosition();
                                } catch (Exception ignored) {
                                }
                            }
                            // setSelection brings the row at the service's queue position into
                            // view.
                            QueueFragment.this.listView.setSelection(dragSort);

                            // Cleared only after the scroll succeeds, so a failed attempt is tried
                            // again on the next load.
                            QueueFragment.this.firstLoad = false;
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }
            }
        }

        public void onPreExecute() {
            QueueFragment.this.loading = true;
            super.onPreExecute();
        }

        @Override
        protected void onCancelled(Object result) {
            // A cancelled task's cursor never reaches the adapter, so it is closed here.
            if (result != null) ((Cursor) result).close();
        }

    }
}
