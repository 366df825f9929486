/*
 * Lists music grouped by year with a song count per year, computed by YearLoadTask from a
 * MediaStore query sorted by year. Outside action mode a tap opens the year's detail in
 * MainActivity and the adapter's summary callback shows a popup of play, queue, playlist, send and
 * delete actions; a long press starts a contextual action mode in which taps toggle rows in
 * selectedPositions. Every action turns years into track ids with
 * MediaStoreUtils.queryIdsByTypeNames and type code 110. The instance is retained, so loaded years
 * survive view recreation, and whether action mode was on is saved and restored.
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

import app.ui.adapter.YearAdapter;
import app.media.ItemClickSupport;
import app.media.ItemPopupMenu;
import app.model.YearItem;
import app.util.MediaStoreUtils;
import app.util.MediaUtils;

import com.music.player.mp3player.white.MyApplication;
import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.activity.MainActivity;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class YearFragment extends BaseFragment implements YearAdapter.OnSummaryClickListener {

    public RecyclerView recyclerView;
    public ProgressBar progressBar;

    public final String tag = YearFragment.class.getSimpleName();
    /**
     * Adapter positions of rows selected in action mode; toggleSelection adds and removes them and
     * onDestroyActionMode clears them.
     */
    public ArrayList<Integer> selectedPositions;
    /**
     * Year groups handed to the adapter; onPostExecute replaces their contents in place and then
     * notifies the adapter.
     */
    public ArrayList<YearItem> years;
    public YearAdapter adapter;
    public YearLoadTask loadTask;
    /**
     * Non-null while an action mode started here is active; taps, long presses, the Back key and
     * saved state all branch on it.
     */
    public ActionMode actionMode;
    /**
     * When set, the next deselection invalidates the action mode once and clears the flag.
     */
    public boolean needsInvalidate = false;

    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.frg_action_mod, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            // ids stays null when the adapter has no selection or year list, and that null is
            // passed on to queryIdsByTypeNames.
            String ids[] = null;
            YearAdapter adapter = (YearAdapter) recyclerView.getAdapter();
            ArrayList<Integer> selected = adapter.selectedPositions;
            ArrayList<YearItem> items = adapter.years;
            try {
                if (selected != null && items != null) {
                    // For example, selected positions [0, 2] yield the years of the first and
                    // third rows, as strings, in selection order.
                    String[] selectedIds = new String[selected.size()];
                    for (int i = 0; i < selected.size(); i++) {
                        // Each selected position maps to its year as a string. If the lookup
                        // throws, the error is logged and no action runs.
                        selectedIds[i] = String.valueOf(items.get(selected.get(i)).year);
                    }
                    ids = selectedIds;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }

            // The years are resolved to track ids with type code 110, and the menu item's id tells
            // performAction which action to run.
            MediaStoreUtils.performAction(getActivity(),
                    MediaStoreUtils.queryIdsByTypeNames(getActivity(), ids, 110),
                    menuItem.getItemId(),
                    false,
                    new MediaStoreUtils.ActionCallback() {
                        @Override
                        public void onComplete() {
                            // Here actionMode is the callback's parameter, not the field, so the
                            // mode that ran the action is finished, which leads to
                            // onDestroyActionMode.
                            if (actionMode != null) {
                                actionMode.finish();
                            }
                        }
                    }
            );
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // YearFragment.this is needed because the parameter shadows the field; clearing it
            // lets taps open details again and long presses start a new mode.
            YearFragment.this.actionMode = null;

            if (selectedPositions != null) {
                // Selections are dropped and all rows redrawn so no row stays highlighted.
                selectedPositions.clear();
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String msg) {
        if (msg != null) {
            // Events other than "thmclr" are dropped while a load is still running.
            if (!MediaUtils.isTaskFinished(loadTask) && !msg.equals("thmclr")) return;

            if (msg.equals("filedel")) {
                reloadYears();
            } else if (msg.equals("thmclr")) {
                if (adapter != null) {
                    if (adapter.highlightColor != MyApplication.secondaryColor)
                        adapter.highlightColor = MyApplication.secondaryColor;
                }
                adapter.notifyDataSetChanged();
            } else if (msg.equals("com.android.music.metachanged_aby")) {

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The retained instance keeps years, loaded and the adapter across configuration changes,
        // so a recreated view reuses them instead of querying again.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        selectedPositions = new ArrayList<>();
        years = new ArrayList<>();
        adapter = new YearAdapter(getActivity(), years, selectedPositions);
        // Clicks reported through OnSummaryClickListener arrive at onItemClick(View, int) below.
        adapter.clickListener = this;
        if (adapter.highlightColor != MyApplication.secondaryColor)
            adapter.highlightColor = MyApplication.secondaryColor;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album, container, false);
        recyclerView = view.findViewById(R.id.rv);
        recyclerView.setAdapter(adapter);
        progressBar = view.findViewById(R.id.progressBar2);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);

        ItemClickSupport.attach(recyclerView).itemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // In action mode a tap toggles that row's selection and redraws only that row.
                if (actionMode != null) {
                    toggleSelection(YearFragment.this, position);
                    final YearAdapter adapter = (YearAdapter) YearFragment.this.recyclerView.getAdapter();
                    adapter.notifyItemChanged(position);

                } else if (getActivity() instanceof MainActivity) {
                    // Outside action mode the tap opens the year's detail only when the host is
                    // MainActivity; the year is passed as a string with type code 110.
                    if (years == null) return;

                    long id = years.get(position).year;
                    ((MainActivity) getActivity()).showBucketDetail(String.valueOf(id), 110, true);
                }
            }
        };

        ItemClickSupport.attach(recyclerView).itemLongClickListener = new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
                // Returning false while a mode is already active leaves the long press unconsumed.
                if (YearFragment.this.actionMode != null) {
                    return false;
                }

                // Starting the mode and then toggling the pressed row makes that row the first
                // selection.
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                if (selectedPositions != null) {
                    toggleSelection(YearFragment.this, position);
                    final YearAdapter adapter = (YearAdapter) YearFragment.this.recyclerView.getAdapter();
                    adapter.notifyItemChanged(position);
                }

                MediaUtils.applyActionBarColor(getActivity());
                return true;
            }
        };

        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // A Back press is reported as handled while an action mode is active;
                    // otherwise it is passed on.
                    return actionMode != null;
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        // Both destroy callbacks cancel an unfinished load, so its result is never applied to a
        // torn-down view.
        cancelLoad();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        cancelLoad();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // Only whether action mode was on is saved, not which rows were selected.
            outState.putBoolean("actnmd", actionMode != null);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // loaded is set by a successful load, so a view recreated on the retained instance does
        // not query again; the first view always does.
        if (!loaded) {
            reloadYears();
        }

        if (savedInstanceState != null) {
            // A mode that was active when state was saved is started again with its colored action
            // bar.
            if (savedInstanceState.getBoolean("actnmd", false)) {
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                MediaUtils.applyActionBarColor(getActivity());
            }
        }
    }

    /**
     * The year is resolved once to track ids with type code 110, and every popup action then works
     * on those same ids.
     */
    @Override
    public void onItemClick(View view, int position) {
        if (years == null) return;

        int id = years.get(position).year;
        String selection = String.valueOf(id);
        final long[] ids = MediaStoreUtils.queryIdsByTypeNames(getActivity(), new String[]{selection}, 110);
        // No popup is shown when the id lookup returns null.
        if (ids == null) return;

        String[] popupMenuTitles = {
                getActivity().getResources().getString(R.string.play),
                getActivity().getResources().getString(R.string.playnext),
                getActivity().getResources().getString(R.string.addtoqueue),
                getActivity().getResources().getString(R.string.addtoplaylist),
                getActivity().getResources().getString(R.string.send),
                getActivity().getResources().getString(R.string.delete),
        };

        ItemPopupMenu popupMenu = new ItemPopupMenu(getActivity(), view.findViewById(R.id.img_menu), popupMenuTitles);
        popupMenu.onPopupItemClickListener = new ItemPopupMenu.OnPopupItemClickListener() {
            @Override
            public void onPopupItemClick(View view, int position) {
                // position is the chosen row in popupMenuTitles order: 0 play, 1 play next, 2
                // queue, 3 playlist, 4 send, 5 delete.
                switch (position) {
                    case 0:
                        // Play, queue and playlist actions are posted to run after the popup's
                        // click handling returns; send and delete run immediately.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                MediaStoreUtils.playTracks(getActivity(), ids, 0, false);
                            }
                        });
                        break;
                    case 1:
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                MediaStoreUtils.addToQueue(getActivity(), ids, 2);
                            }
                        });
                        break;
                    case 2:
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                MediaStoreUtils.addToQueue(getActivity(), ids, 3);
                            }
                        });
                        break;
                    case 3:
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                MediaStoreUtils.showPlaylistPicker(getActivity(), ids);
                            }
                        });
                        break;
                    case 4:
                        MediaStoreUtils.shareTracks(getActivity(), ids, false);
                        break;
                    case 5:
                        MediaStoreUtils.deleteTracks(getActivity(), ids);
                        break;
                }
            }
        };
        popupMenu.show();
    }

    /**
     * Adds the position if absent and removes it if present; only a removal can trigger the
     * one-time invalidate.
     */
    public static void toggleSelection(YearFragment frag, int position) {
        if (frag.selectedPositions.contains(position)) {
            // The Integer cast selects remove(Object), deleting the value: with [1, 3] and
            // position 3 it removes 3, whereas remove(int) would look for index 3 and throw.
            frag.selectedPositions.remove((Integer) position);
            if (frag.needsInvalidate && frag.actionMode != null) {
                frag.needsInvalidate = false;
                frag.actionMode.invalidate();
            }
        } else {
            frag.selectedPositions.add(position);
        }
    }

    /**
     * An unfinished task is cancelled before a new one is executed, so only the newest result is
     * applied.
     */
    public final void reloadYears() {
        if (loadTask != null) {
            if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
            }
        }
        loadTask = new YearLoadTask();
        loadTask.execute();
    }

    public final void cancelLoad() {
        if (loadTask != null) {
            if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
                loadTask = null;
            }
        }
    }

    /**
     * Counts songs per year on a background thread and returns one YearItem per distinct non-zero
     * year, or null when safeQuery returns no cursor.
     */
    public class YearLoadTask extends AsyncTask<Void, Void, ArrayList<YearItem>> {

        @Override
        public ArrayList<YearItem> doInBackground(Void... params) {
            ArrayList<YearItem> loadedYears = null;
            FragmentActivity activity = getActivity();
            String[] mCursorCols = new String[]{
                    MediaStore.Audio.AudioColumns.YEAR
            };

            StringBuilder where = new StringBuilder();
            // The IS_MUSIC test always applies; songs not longer than the excluded duration are
            // left out only when that duration is positive.
            int minSongDuration = MediaStoreUtils.getExcludedDuration(activity);
            if (minSongDuration > 0) {
                where.append(MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0 AND " + MediaStore.Audio.Media.DURATION + " > " + minSongDuration);
            } else {
                where.append(MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0");
            }
            MediaStoreUtils.appendExcludeFilter(activity, where);

            Cursor cursor = MediaStoreUtils.safeQuery(activity,
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    mCursorCols,
                    where.toString(),
                    null,
                    MediaStore.Audio.AudioColumns.YEAR + " DESC");

            loadedYears = new ArrayList<>();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // current_year starts at the first row's year and count at 0, so the first row
                    // matches and counts as 1.
                    int current_year = 0, count = 0;
                    // set while a counted year group is still waiting to be added
                    boolean flag = false;
                    final int _year = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.YEAR);
                    current_year = cursor.getInt(_year);
                    do {
                        int year = cursor.getInt(_year);
                        // continue in a do-while jumps to the moveToNext test, so rows with year 0
                        // are skipped without being counted.
                        if (year == 0) continue;

                        if (current_year == year) {
                            count++;
                            flag = true;
                        } else {
                            // A new year closes the previous group. Trace for rows A, A, B, 0: A
                            // counts 1, A counts 2, B adds (A, 2) and restarts at B with 1, 0 is
                            // skipped, and the final add below gives (B, 1).
                            loadedYears.add(new YearItem(current_year, count));
                            flag = true;
                            count = 1;
                            current_year = year;
                        }
                    } while (cursor.moveToNext());

                    // flag stays false only when every row has year 0, in which case no group is
                    // added and the list is empty.
                    if (flag) {
                        loadedYears.add(new YearItem(current_year, count));
                    }
                }
                cursor.close();
            } else {
                loadedYears = null;
            }

            return loadedYears;
        }

        @Override
        public void onPostExecute(ArrayList<YearItem> result) {
            super.onPostExecute(result);

            if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);

            if (!isCancelled() && result != null) {
                if (years != null) years.clear();
                // Contents are replaced in place, then the adapter is notified and loaded is set
                // so later views skip the query.
                years.addAll(result);
                adapter.notifyDataSetChanged();
                loaded = true;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread inside execute(), so progressBar must already
            // be set by onCreateView before a load starts.
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
