/*
 * Shows the tracks of one media bucket in a RecyclerView backed by a TrackCursorAdapter, queried
 * through MediaStoreUtils according to a numeric type and a bucket name kept in the fragment
 * arguments. A tap plays the list from the tapped row, a long press starts a contextual action
 * mode whose menu actions apply to the selected rows, and the adapter's track callback opens a
 * popup of per-track actions anchored to the row's img_menu view. selectedPositions is shared by
 * the adapter, both click listeners and the action mode callback. Event bus messages reload the
 * cursor or reapply the highlight colour.
 */
package app.album.ui;

import android.database.Cursor;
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media.ItemClickSupport;
import app.media.ItemPopupMenu;
import app.ui.adapter.TrackCursorAdapter;
import app.util.MediaStoreUtils;
import app.util.MediaUtils;

import com.music.player.mp3player.white.MyApplication;
import com.music.player.mp3player.white.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DetailsFragment extends BaseFragment implements TrackCursorAdapter.OnTrackClickListener {
    public RecyclerView recyclerView;

    public TrackCursorAdapter adapter;

    /**
     * Adapter positions currently selected in action mode; the same instance is handed to the
     * adapter in onCreate, so it is only cleared and toggled in place, never replaced.
     */
    public ArrayList<Integer> selectedPositions;

    /**
     * Non-null exactly while contextual selection is active; the tap listener uses it to choose
     * between toggling selection and playing.
     */
    public ActionMode actionMode;

    public String bucketName;

    /**
     * Type code that picks the query in loadCursor and decides how bucketName is read, e.g. as a
     * numeric genre id for 102.
     */
    public int mediaType;

    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.action_mod_m_details, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was left unchanged.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // delegate action to MediaStoreUtils
            if (recyclerView == null)
                return true;

            // Reads the cursor from whatever adapter is attached at the moment, so it matches the
            // rows the selected positions refer to.
            Cursor cursor = ((TrackCursorAdapter) recyclerView.getAdapter()).cursor;

            // Positions are turned into track ids against the current cursor before the action
            // runs, and the mode is finished only from onComplete, so the selection stays visible
            // until the action reports completion.
            if (cursor != null)
                MediaStoreUtils.performAction(getActivity(), MediaStoreUtils.getIdsForPositions(getActivity(), cursor, selectedPositions), item.getItemId(), false, new MediaStoreUtils.ActionCallback() {
                    @Override
                    public void onComplete() {
                        if (mode != null)
                            mode.finish();
                    }
                });

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the shared list in place and redrawing every row removes all highlights at
            // once, since any number of rows may have been selected.
            actionMode = null;
            if (selectedPositions != null) {
                selectedPositions.clear();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The retained instance keeps the adapter and selection list across configuration changes;
        // onCreate then runs once while onCreateView reattaches the same adapter to each new
        // RecyclerView.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        selectedPositions = new ArrayList<>();
        // Starts with no cursor; loadCursor swaps one in from onCreateView.
        adapter = new TrackCursorAdapter(getContext(), null, selectedPositions);
        adapter.clickListener = this;
        adapter.setHighlightColor(MyApplication.secondaryColor);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_details, container, false);

        recyclerView = root.findViewById(R.id.recyclerview_details);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);

        // Requires non-null arguments carrying "bucketname" and "type", which loadCursor also
        // writes back.
        bucketName = getArguments().getString("bucketname");
        mediaType = getArguments().getInt("type");

        // Item click
        ItemClickSupport.attach(recyclerView).itemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, final int position, View v) {
                // In action mode a tap toggles that row's selection and rebinds only that row
                // instead of playing.
                if (actionMode != null) {
                    if (selectedPositions != null) {
                        toggleSelection(DetailsFragment.this, position);
                        ((TrackCursorAdapter) DetailsFragment.this.recyclerView.getAdapter()).notifyItemChanged(position);
                    }
                } else {
                    // play track
                    final Cursor cursor = ((TrackCursorAdapter) DetailsFragment.this.recyclerView.getAdapter()).cursor;

                    if (cursor == null) return;

                    // Playback is posted to run after the click handler returns; every id in the
                    // cursor is passed with the tapped position as start index, so tapping the
                    // third row starts at index 2.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            MediaStoreUtils.playTracks(getContext(), MediaStoreUtils.cursorToIds(getContext(), cursor), position, false);
                        }

                    });
                }
            }
        };
        // Item press
        ItemClickSupport.attach(recyclerView).itemLongClickListener = new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
                // if action mode is already active
                if (actionMode != null)
                    return false;

                // A long press opens the action mode and selects the pressed row as its first
                // item; while a mode is already active it returns false and changes nothing.
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);

                if (selectedPositions != null) {
                    toggleSelection(DetailsFragment.this, position);
                    ((TrackCursorAdapter) DetailsFragment.this.recyclerView.getAdapter()).notifyItemChanged(position);
                }

                MediaUtils.applyActionBarColor(getActivity());

                return true;
            }
        };

        loadCursor(bucketName, mediaType);

        // The root must hold focus for the key listener below to receive the back key.
        root.setFocusableInTouchMode(true);
        root.requestFocus();

        root.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // While action mode is active the back key-down is consumed by this view;
                // otherwise it is left for normal handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && actionMode != null)
                    return true;
                else return false;

            }
        });

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restarts the action mode after recreation when onSaveInstanceState recorded one; the
        // retained selection list means the restored mode shows the same rows.
        if (savedInstanceState != null && savedInstanceState.getBoolean("actnmd", false)) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
            MediaUtils.applyActionBarColor(getActivity());
        }
    }

    /**
     * Uses contains and remove(Object) with a boxed Integer so the value is removed, not an index:
     * for position 3, remove(3) on an int would drop the fourth element instead.
     */
    public static void toggleSelection(DetailsFragment f, int position) {
        if (f.selectedPositions.contains(position))
            f.selectedPositions.remove(Integer.valueOf(position));
        else
            f.selectedPositions.add(Integer.valueOf(position));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("actnmd", actionMode != null);
        super.onSaveInstanceState(outState);
    }

    public void loadCursor(String bucketName, int type) {
        Cursor cursor = null;
        // Kept, also in the arguments, so "filedel" and a rebuilt view reload this bucket.
        this.bucketName = bucketName;
        this.mediaType = type;
        getArguments().putString("bucketname", bucketName);
        getArguments().putInt("type", type);

        // Types 96, 100, 101 and 110 all go to queryByType with the type passed through; 102
        // parses the trimmed bucket name as a long, which throws on non-numeric text; 105 ignores
        // the bucket name; any other type leaves the cursor null and null is swapped in.
        switch (type) {
            case 100:
            case 101:
                cursor = MediaStoreUtils.queryByType(getActivity(), bucketName, type);
                break;
            case 102: // genres
                cursor = MediaStoreUtils.queryGenreMembers(getActivity(), Long.valueOf(bucketName.trim()));
                break;
            case 105:
                cursor = MediaStoreUtils.queryRecentlyAdded(getContext());
                break;
            case 96:
                cursor = MediaStoreUtils.queryByType(getActivity(), bucketName, type);
                break;
            case 110:
                cursor = MediaStoreUtils.queryByType(getActivity(), bucketName, type);
                break;
        }

        // loadCursor can run before onCreate has built the adapter only if called externally,
        // hence the check.
        if (adapter != null)
            adapter.swapCursor(cursor);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves every options item for other handlers.
        return false;
    }

    /**
     * Delivered on the main thread, so the adapter and cursor are changed on the UI thread;
     * "filedel" reloads the stored bucket and type, "thmclr" reapplies the theme colour and
     * redraws all rows, and any other string is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String message) {
        if (message == null)
            return;

        if (message.equals("filedel")) {
            loadCursor(bucketName, mediaType);
        } else if (message.equals("thmclr")) {
            if (adapter != null) {
                adapter.setHighlightColor(MyApplication.secondaryColor);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemClick(View view, final int position) {
        // The order of these labels is the popup position used by the switch below, so inserting
        // or reordering a label shifts every action.
        String[] items = {getResources().getString(R.string.play), getResources().getString(R.string.playnext),
                getResources().getString(R.string.addtoqueue), getResources().getString(R.string.addtoqueueall),
                getResources().getString(R.string.addtoplaylist), getResources().getString(R.string.send),
                getResources().getString(R.string.delete), getResources().getString(R.string.cut),
                getResources().getString(R.string.setasringtone),
                getResources().getString(R.string.details)};

        final Cursor cursor = ((TrackCursorAdapter) DetailsFragment.this.recyclerView.getAdapter()).cursor;

        if (cursor == null) return;
        // An empty cursor has no row to describe, so no popup is shown.
        if (cursor.getCount() < 1) return;

        try {
            cursor.moveToPosition(position);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Title and id are read now and captured as finals, because the shared cursor may be moved
        // before a popup item is chosen.
        final String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
        final long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));

        ItemPopupMenu popupMenu = new ItemPopupMenu(getContext(), view.findViewById(R.id.img_menu), items);
        popupMenu.onPopupItemClickListener = new ItemPopupMenu.OnPopupItemClickListener() {
            @Override
            public void onPopupItemClick(View view, int position) {
                switch (position) {
                    case 0: // play

                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                MediaStoreUtils.playTracks(getContext(), new long[]{id}, 0, false);
                            }
                        });

                        break;
                    case 1: // play next

                        MediaStoreUtils.addToQueue(getContext(), new long[]{id}, 2);

                        break;
                    case 2: // play last

                        MediaStoreUtils.addToQueue(getContext(), new long[]{id}, 3);

                        break;
                    case 3: // play all

                        // Queues every id in the current cursor, not just the clicked track, after
                        // the popup callback returns.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                MediaStoreUtils.addToQueue(getContext(), MediaStoreUtils.cursorToIds(getContext(), cursor), 3);
                            }
                        });

                        break;
                    case 4: // add to playlist

                        MediaStoreUtils.showPlaylistPicker(getContext(), new long[]{id});

                        break;
                    case 5: // send

                        MediaStoreUtils.shareTracks(getContext(), new long[]{id}, false);

                        break;
                    case 6: // delete

                        MediaStoreUtils.deleteTracks(getActivity(), new long[]{id});

                        break;
                    case 7: // cut

                        MediaStoreUtils.editTrack(getContext(), id);

                        break;
                    case 8: // set as ringtone

                        MediaStoreUtils.setAsRingtone(getContext(), id, title);

                        break;
                    case 9: // details

                        MediaStoreUtils.showTrackInfo(getContext(), id);

                        break;
                }
            }
        };

        popupMenu.show();
    }
}
