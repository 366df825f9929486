/*
 * Lists every composer in the media store together with how many music tracks carry that name, and
 * offers the same popup and multi-select actions as the album list. ComposerLoadTask reads only
 * the composer column, sorted by composer, and collapses each run of equal names into one
 * ComposerItem. The result then replaces the contents of the composers list that the adapter was
 * given. Taps open the composer detail through MainActivity, and long presses start an action mode
 * whose callback maps selected positions to names and names to track ids. The instance is
 * retained, and the inherited loaded flag together with the saved "actnmd" flag decide what
 * onViewCreated reloads or restores.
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

import app.media.ItemClickSupport;
import app.media.ItemPopupMenu;
import app.model.ComposerItem;
import app.ui.adapter.ComposerAdapter;
import app.util.MediaStoreUtils;
import app.util.MediaUtils;

import com.music.player.mp3player.white.MyApplication;
import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ComposerFragment extends BaseFragment implements ComposerAdapter.ComposerListener {

    public final String TAG = ComposerFragment.class.getSimpleName();
    public RecyclerView recyclerView;
    public ComposerAdapter adapter;
    public ProgressBar progressBar;
    /**
     * Holds adapter positions in the order they were toggled; this instance is the one given to
     * the adapter in onCreate.
     */
    public ArrayList<Integer> selectedPositions;

    /**
     * This instance is handed to the adapter in onCreate and refilled in place by
     * ComposerLoadTask, which is why onPostExecute clears and adds rather than assigning a new
     * list.
     */
    public ArrayList<ComposerItem> composers;
    public ComposerLoadTask loadTask;
    public ActionMode actionMode;
    /**
     * This flag is read and reset only by toggleSelection.
     */
    public boolean needsInvalidate = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps composers, the selection and the adapter across
        // configuration changes, so onCreate builds them once.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // 初始化列表
        this.selectedPositions = new ArrayList<>();
        this.composers = new ArrayList<>();
        // The adapter is built over the still-empty composers list and shows rows once
        // onPostExecute fills it.
        this.adapter = new ComposerAdapter(getActivity(), composers, selectedPositions);
        adapter.listener = this;
        // The adapter takes the app-wide secondary color; onMessageEvent applies the same check on
        // "thmclr".
        int color = MyApplication.secondaryColor;
        if (adapter.tintColor != color) {
            adapter.tintColor = color;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album, root, false);
        recyclerView = view.findViewById(R.id.rv);
        recyclerView.setAdapter(adapter);
        progressBar = view.findViewById(R.id.progressBar2);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // 列表单击监听
        ItemClickSupport.attach(recyclerView).itemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // In action mode a tap toggles selection instead of opening the detail screen.
                if (actionMode != null) {
                    toggleSelection(ComposerFragment.this, position);
                    ((ComposerAdapter)
                            ComposerFragment.this.recyclerView.getAdapter()).notifyItemChanged(position);
                } else if (getActivity() instanceof MainActivity && composers != null) {
                    // The composer name is the key passed to showBucketDetail, together with 96,
                    // the value this file also uses when looking up track ids by name.
                    String name = composers.get(position).name;
                    ((MainActivity)
                            getActivity()).showBucketDetail(name, 96, true);
                }
            }
        };

        // 列表长按监听
        // 长按开启 ActionMode
        ItemClickSupport.attach(recyclerView).itemLongClickListener = new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {

                // Returning false while a mode is active leaves the long press unconsumed instead
                // of starting a second mode.
                if (ComposerFragment.this.actionMode != null) {
                    return false;
                } else {
                    // startSupportActionMode runs onCreateActionMode to inflate the bulk menu;
                    // storing the result switches taps to toggling.
                    actionMode = ((AppCompatActivity) (getActivity())).
                            startSupportActionMode(actionModeCallback);
                    // The pressed item becomes the first selection of the new mode.
                    if (selectedPositions != null) {
                        toggleSelection(ComposerFragment.this, position);
                        ((ComposerAdapter)
                                ComposerFragment.this.recyclerView.getAdapter()).notifyItemChanged(position);
                    }
                    // The action bar is recolored for the new mode, as onViewCreated does when it
                    // restores one.
                    MediaUtils.applyActionBarColor(getActivity());
                    return true;
                }
            }
        };

        // ActionMode 模式下屏蔽返回键
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the back key's down event is consumed, and only while a selection mode is
                // open; every other key falls through.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN &&
                        actionMode != null) {
                    return true;
                }
                return false;
            }
        });


        return view;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle args) {
        super.onViewCreated(v, args);
        // A retained fragment that already has its data only rebinds the new view and skips a
        // reload.
        if (!loaded) {
            loadComposers();
        }
        // 数据恢复
        if (args != null) {
            // The flag saved in onSaveInstanceState restarts the action mode. The selected
            // positions live on in the retained instance.
            if (args.getBoolean("actnmd", false)) { // 恢复 ActionMode
                actionMode = ((AppCompatActivity) (getActivity()))
                        .startSupportActionMode(actionModeCallback);
                MediaUtils.applyActionBarColor(getActivity());
            }
        }

    }

    @Override
    public void onDestroyView() {
        // Any unfinished load is cancelled with the view, so it never sets loaded and the next
        // onViewCreated loads again.
        cancelLoading();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The cancel is repeated here so that a task started after onDestroyView, for example by
        // an event, is also stopped before the fragment goes away.
        cancelLoading();
        super.onDestroy();
    }


    public final void loadComposers() {
        // A running task is cancelled first, so an older result cannot overwrite a newer one. A
        // cancelled AsyncTask does not call onPostExecute.
        if (loadTask != null
                && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        // The new task is stored before execute, so onMessageEvent sees an unfinished task until
        // the result arrives.
        loadTask = new ComposerLoadTask();
        loadTask.execute();
    }

    public final void cancelLoading() {
        if (loadTask != null
                && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            // The reference is cleared only for an unfinished task. A finished one stays so
            // MediaUtils.isTaskFinished can still inspect it.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    public class ComposerLoadTask extends AsyncTask<Void, Void, ArrayList<ComposerItem>> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The bar is shown as soon as the task starts and is hidden again in onPostExecute.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public ArrayList<ComposerItem> doInBackground(Void... args) {
            FragmentActivity activity = getActivity();
            String selectCol = MediaStore.Audio.Media.COMPOSER;
            String sortOrder = MediaStore.Audio.Media.COMPOSER;
            StringBuilder where = new StringBuilder();
            // When a positive minimum is configured, shorter tracks are left out; for example,
            // 30000 gives the clause "is_music != 0 AND duration > 30000".
            int minDuration = MediaStoreUtils.getExcludedDuration(activity);
            if (minDuration > 0) {
                where.append(MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0"
                        + " AND " + MediaStore.Audio.AudioColumns.DURATION
                        + " > " + minDuration);
            } else {
                where.append(MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0");
            }

            // The builder is passed on so that MediaStoreUtils can add its exclusion condition
            // after the base clause.
            MediaStoreUtils.appendExcludeFilter(activity, where);
            // Only the composer column is requested; sorting by it places equal names next to each
            // other, which the counting loop below relies on.
            Cursor cursor = MediaStoreUtils.safeQuery(
                    activity,
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{selectCol},
                    where.toString(),
                    null,
                    sortOrder);


            // 将 cursor 中的数据放入到 list 中
            // 结果按 composer 排序，统计相邻相同值的数量
            ArrayList<ComposerItem> list = new ArrayList<>();
            // needAdd records whether at least one non-null composer was seen; last and count
            // describe the run that is still open.
            boolean needAdd = false;
            String last = null;
            int count = 0;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int colIndex = cursor.getColumnIndexOrThrow(selectCol);
                    // The first row may be null, since a null composer can sort first. In that
                    // case last is set from the first non-null row below.
                    last = cursor.getString(colIndex);
                    do {
                        String composer = cursor.getString(colIndex);
                        // Rows with a null composer are skipped and are not counted in any group.
                        if (composer != null) {
                            if (last == null) {
                                last = composer;
                            }
                            // For example, rows null, "A", "A", "B" skip the null, count A to 2,
                            // emit (A, 2) when B arrives, then emit (B, 1) after the loop.
                            if (last.equals(composer)) {
                                needAdd = true;
                                count++;
                            } else {
                                list.add(new ComposerItem(last, count));
                                count = 1;
                                needAdd = true;
                                last = composer;
                            }
                        }
                    } while (cursor.moveToNext());

                    // needAdd is set only once a non-null row is seen. If every row is null, the
                    // list stays empty rather than gaining an entry with a null name.
                    if (needAdd) {
                        list.add(new ComposerItem(last, count));
                    }
                }

                // The cursor is closed inside the task, so only the plain list leaves the
                // background thread.
                cursor.close();
            } else {
                // A null list stands for a failed query, and onPostExecute then keeps the old
                // contents; an empty list instead clears the display.
                list = null;
            }

            return list;
        }

        @Override
        public void onPostExecute(ArrayList<ComposerItem> list) {
            super.onPostExecute(list);
            // The bar is hidden even when the result is discarded, so a failed query does not
            // leave it spinning.
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            // 显示数据
            if (!isCancelled() && list != null) {
                // The list is refilled in place, so the instance passed to the adapter in onCreate
                // is kept.
                if (composers != null) {
                    composers.clear();
                }
                // Refilling in place keeps the adapter pointing at the same list it was given in
                // onCreate.
                composers.addAll(list);
                adapter.notifyDataSetChanged();
                // loaded is set only after a successful load, so onViewCreated retries after a
                // cancel or a failed query.
                loaded = true;
            }
        }
    }

    @Override
    public void onItemClick(final View v, int position) {
        if (composers == null) {
            return;
        }

        // The popup acts on all track ids of this composer. When the lookup returns null, no popup
        // is shown.
        String name = composers.get(position).name;
        // The name is wrapped in a one-element array because queryIdsByTypeNames takes a list of
        // names, as the action mode callback does for many composers.
        final long[] ids = MediaStoreUtils.queryIdsByTypeNames(getActivity(),
                new String[]{String.valueOf(name)}, 96);
        if (ids == null) {
            return;
        }

        // The order of these labels must match the itemId cases in the switch below.
        String[] items = new String[]{getActivity().getResources().getString(R.string.play),
                getActivity().getResources().getString(R.string.playnext),
                getActivity().getResources().getString(R.string.addtoqueue),
                getActivity().getResources().getString(R.string.addtoplaylist),
                getActivity().getResources().getString(R.string.send),
                getActivity().getResources().getString(R.string.delete)};
        // The popup is anchored to the row's img_menu view inside the clicked row view v.
        ItemPopupMenu popupMenu = new ItemPopupMenu(getActivity(),
                v.findViewById(R.id.img_menu), items);
        popupMenu.onPopupItemClickListener = new ItemPopupMenu.OnPopupItemClickListener() {
            @Override
            public void onPopupItemClick(View v, int itemId) {
                switch (itemId) {
                    case 0: { // 播放
                        // A Handler made here uses the current thread's looper, so the action runs
                        // after the popup click has returned.
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                MediaStoreUtils.playTracks(getActivity(), ids, 0, false);
                            }
                        });
                        break;
                    }

                    case 1: { // 下一首播放
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                MediaStoreUtils.addToQueue(getActivity(), ids, 2);
                            }
                        });
                        break;
                    }

                    case 2: { // 添加到正在播放
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                MediaStoreUtils.addToQueue(getActivity(), ids, 3);
                            }
                        });
                        break;
                    }
                    case 3: { // 添加到播放列表
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                MediaStoreUtils.showPlaylistPicker(getActivity(), ids);
                            }
                        });
                        break;
                    }

                    case 4: { // 分享
                        // Send and delete run at once inside the popup callback, without a Handler
                        // post.
                        MediaStoreUtils.shareTracks(getActivity(), ids, false);
                        break;
                    }

                    case 5: { // 删除
                        MediaStoreUtils.deleteTracks(getActivity(), ids);
                        break;
                    }


                }
            }
        };
        popupMenu.show();
    }

    // ActionMode 相关
    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.frg_action_mod, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode,
                                           MenuItem item) {
            // Selected positions index into the adapter's items. If collecting the names throws,
            // the item is consumed and no action runs.
            ComposerAdapter selectionAdapter = (ComposerAdapter) recyclerView.getAdapter();
            String[] names = null;
            // The selection and items are read through the adapter's fields rather than the
            // fragment's own fields.
            List<Integer> selected = selectionAdapter.selectedPositions;
            List<ComposerItem> items = selectionAdapter.composers;
            try {
                if (selected != null && items != null) {
                    String[] selectedNames = new String[selected.size()];
                    for (int i = 0; i < selected.size(); i++) {
                        // For example, items [A, B, C] with selection [2, 0] give names {C, A},
                        // following the order of selection.
                        selectedNames[i] = items.get(selected.get(i)).name;
                    }
                    names = selectedNames;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
            // The names are resolved to track ids with the same lookup and 96 value used by the
            // single-composer popup.
            long[] list = MediaStoreUtils.queryIdsByTypeNames(getActivity(), names, 96);

            // The menu item id picks the action, and the callback finishes the mode, which leads
            // to onDestroyActionMode clearing the selection.
            MediaStoreUtils.performAction(getActivity(), list, item.getItemId(),
                    false, new MediaStoreUtils.ActionCallback() {
                        @Override
                        public void onComplete() {
                            // The mode ends only when performAction reports completion.
                            if (mode != null) {
                                mode.finish();
                            }
                        }
                    });
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the selection and redrawing the whole list removes every highlight, because
            // any number of rows may have been selected.
            actionMode = null;
            if (selectedPositions != null) {
                selectedPositions.clear();
                adapter.notifyDataSetChanged();
            }
        }
    };

    public static void toggleSelection(ComposerFragment f, int position) {
        // For example, with [1, 4] selected, toggling 4 leaves [1] and toggling 6 then gives [1,
        // 6].
        if (f.selectedPositions.contains(position)) {
            // The cast makes this call remove(Object), which removes the value. Without it,
            // remove(int) would remove by index.
            f.selectedPositions.remove((Integer) position);
            // needsInvalidate makes one deselection refresh the action mode menu and then resets
            // itself.
            if (f.needsInvalidate && f.actionMode != null) {
                f.needsInvalidate = false;
                f.actionMode.invalidate();
            }
        } else {
            f.selectedPositions.add(position);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String action) {
        // Events other than "thmclr" are handled only when MediaUtils.isTaskFinished accepts
        // loadTask. EventBus delivers them on the main thread.
        if (action != null && (MediaUtils.isTaskFinished(loadTask) || action.equals("thmclr"))) {
            // A deletion changes track counts, so the whole composer list is rebuilt.
            if (action.equals("filedel")) {
                // A file deletion reloads the composer counts.
                loadComposers();
            } else if (action.equals("thmclr")) {
                // The adapter takes on the current secondary color and redraws.
                if (adapter != null) {
                    int color = MyApplication.secondaryColor;
                    if (adapter.tintColor != color) {
                        adapter.tintColor = color;
                    }
                }
                adapter.notifyDataSetChanged();
            } else if (action.equals("com.android.music.metachanged_aby")) {
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The flag records only whether a mode was open; the positions themselves survive in the
        // retained instance.
        if (outState != null) {
            // This is read back in onViewCreated to restore the action mode.
            outState.putBoolean("actnmd", actionMode != null);
        }
        super.onSaveInstanceState(outState);
    }
}
