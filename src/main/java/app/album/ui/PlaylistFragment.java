/*
 * Shows playlists in a RecyclerView built from a final list that is always refilled in place,
 * never replaced. Taps send row 0 to the activity's bucket detail and other rows through
 * openPlaylist, and long presses on rows from 1 up go to showPlaylistMenu. Event bus strings,
 * delivered on the main thread, either reread the list through loadPlaylists or reapply the accent
 * color.
 */
package app.album.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.music.player.mp3player.white.MyApplication;
import com.music.player.mp3player.white.R;
import com.music.player.mp3player.white.activity.MainActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

import app.media.ItemClickSupport;
import app.model.Playlist;
import app.ui.adapter.PlaylistAdapter;
import app.util.MediaStoreUtils;
import app.util.PlaylistQuery;

/**
 * The playlists section. Row 0 is "recently added" (id 1000001, as MediaStoreUtils.getPlaylistTrackIds
 * reads it) and opens the recently added tracks; the other rows are the media store's playlists
 * and open PlaylistDetailFragment. A long press, or the row's menu icon, offers the playlist's
 * tracks to play, queue or send.
 */
public class PlaylistFragment extends BaseFragment {

    public static final long RECENTLY_ADDED_ID = 1000001L;

    /**
     * After loadPlaylists, index 0 always holds the recently added entry and the media store
     * playlists follow it. The click handlers index this list by adapter position, so the adapter
     * rows must keep its order.
     */
    public final ArrayList<Playlist> playlists = new ArrayList<>();
    public PlaylistAdapter adapter;
    public RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new PlaylistAdapter(getActivity(), playlists);
        adapter.tintColor = MyApplication.secondaryColor;
        recyclerView.setAdapter(adapter);

        ItemClickSupport.attach(recyclerView).itemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, int position, View v) {
                // Row 0 goes to showBucketDetail with its display name instead of to a detail
                // fragment, since that entry is not read from the media store query. A negative
                // position matches neither branch and is ignored.
                if (position == 0) {
                    ((MainActivity) getActivity()).showBucketDetail(playlists.get(0).name, 105, false);
                } else if (position > 0) {
                    openPlaylist(playlists.get(position).id);
                }
            }
        };
        ItemClickSupport.attach(recyclerView).itemLongClickListener = new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView parent, int position, View v) {
                // Row 0 gets no long-press menu, and returning false leaves the event unconsumed.
                if (position < 1) {
                    return false;
                }
                showPlaylistMenu(v, playlists.get(position).id);
                return true;
            }
        };
        // Runs on every view creation, after the adapter exists, so the adapter is told about the
        // fresh list.
        loadPlaylists();
        return recyclerView;
    }

    /**
     * Rereads the playlists. The track counts are cleared with them, so changed counts show.
     */
    public final void loadPlaylists() {
        // Clearing first means a reload never duplicates rows, and the recently added entry is put
        // back at index 0 ahead of the query results.
        playlists.clear();
        playlists.add(new Playlist(RECENTLY_ADDED_ID, getString(R.string.recently_added)));
        Cursor cursor = PlaylistQuery.queryPlaylists(getActivity().getContentResolver());
        // With a null cursor only the recently added row remains.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column 0 is read as the id and column 1 as the name, so this depends on the
                // column order returned by PlaylistQuery.queryPlaylists.
                playlists.add(new Playlist(cursor.getLong(0), cursor.getString(1)));
            }
            cursor.close();
        }
        if (adapter != null) {
            adapter.trackCountCache.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the playlist's tracks in place of the list. Back pops it and returns to the
     * playlists, as for recently added (section 8).
     */
    public final void openPlaylist(long playlistId) {
        // PlaylistDetailFragment gets the playlist only through the "playlistId" argument key.
        Bundle args = new Bundle();
        args.putLong("playlistId", playlistId);
        PlaylistDetailFragment fragment = new PlaylistDetailFragment();
        fragment.setArguments(args);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container_body, fragment, "frMn");
        transaction.addToBackStack("detailfrag");
        transaction.commit();
        ((MainActivity) getActivity()).currentSection = 8;
    }

    /**
     * Builds the four actions in code with orders 0 to 3, so no menu resource is involved, and the
     * chosen item is matched by its resource id rather than its position.
     */
    public final void showPlaylistMenu(View anchor, final long playlistId) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
        popupMenu.getMenu().add(0, R.id.action_play, 0, R.string.play);
        popupMenu.getMenu().add(0, R.id.action_playnext, 1, R.string.playnext);
        popupMenu.getMenu().add(0, R.id.action_addtoqueue, 2, R.string.addtoqueue);
        popupMenu.getMenu().add(0, R.id.action_send, 3, R.string.send);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The track ids are read when an item is chosen, not when the menu opens, so they
                // match the playlist at that moment. They are read even for send, which does not
                // use them.
                final long[] ids = MediaStoreUtils.getPlaylistTrackIds(getActivity(), playlistId);
                switch (item.getItemId()) {
                    case R.id.action_play:
                        // Posted so playback starts after the menu callback returns. The array is
                        // final so the runnable can capture it.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                MediaStoreUtils.playTracks(getActivity(), ids, 0, false);
                            }
                        });
                        return true;
                    case R.id.action_playnext:
                        MediaStoreUtils.addToQueue(getActivity(), ids, 2);
                        return true;
                    case R.id.action_addtoqueue:
                        MediaStoreUtils.addToQueue(getActivity(), ids, 3);
                        return true;
                    case R.id.action_send:
                        // Sharing works from the playlist id, not from the track ids read above.
                        MediaStoreUtils.shareSinglePlaylist(getActivity(), playlistId);
                        return true;
                }
                // Any other item is left unhandled.
                return false;
            }
        });
        popupMenu.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String message) {
        // Messages that arrive before onCreateView has built the adapter are ignored. The
        // loadPlaylists call in onCreateView picks up any change at that point.
        if (message == null || adapter == null) {
            return;
        }
        if (message.equals("playslschnged") || message.equals("filedel")) {
            loadPlaylists();
        } else if (message.equals("thmclr")) {
            // Only the tint changes, so the list is not reread, and a full rebind redraws every
            // visible row in the new color.
            adapter.tintColor = MyApplication.secondaryColor;
            adapter.notifyDataSetChanged();
        }
    }
}
