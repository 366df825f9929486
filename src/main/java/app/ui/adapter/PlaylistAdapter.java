/*
 * Lists playlists by name and fills in each row's track count in the background. Binding clears
 * the count and cancels any count task still tagged on that row's text view. For every row except
 * the first, it then starts a new PlaylistTrackCountTask, which queries the playlist's members or
 * reads the per-adapter cache. The task writes the count back only if it was not cancelled and the
 * view still exists. The first row shows no menu and no count.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.music.player.mp3player.white.R;

import app.model.Playlist;
import app.util.MediaUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class PlaylistAdapter extends RecyclerView.Adapter {
    public final Context context;
    public int tintColor = MediaUtils.whiteColor;
    public final ArrayList<Playlist> playlists;
    /**
     * Maps playlist id strings to count strings; it is created only when a playlist list is given,
     * and without it every count lookup returns null.
     */
    public LinkedHashMap trackCountCache;

    public PlaylistAdapter(Activity context, ArrayList<Playlist> playlists) {
        this.context = context;
        this.playlists = playlists;

        if (playlists != null)
            trackCountCache = new LinkedHashMap();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_playlist, parent, false);
        return new PlaylistViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PlaylistViewHolder h = (PlaylistViewHolder) holder;
        h.playlistName.setText(playlists.get(position).name);
        h.coverView.setColorFilter(tintColor);

        // Cleared first so a recycled row does not show the previous playlist's count while the
        // new one loads.
        h.trackCountView.setText("");
        // The row's earlier task is cancelled, so it cannot write its playlist's count here.
        Object earlierTask = h.trackCountView.getTag();
        if (earlierTask instanceof PlaylistTrackCountTask) ((PlaylistTrackCountTask) earlierTask).cancel(false);
        if (position > 0) {
            h.menuView.setVisibility(View.VISIBLE);
            PlaylistTrackCountTask trackCountTask = new PlaylistTrackCountTask(h.trackCountView);
            h.trackCountView.setTag(trackCountTask);
            // AsyncTask.execute runs tasks one at a time on the default serial executor, so counts
            // for a long list arrive in bind order.
            trackCountTask.execute(new String[]{String.valueOf(playlists.get(position).id)});
        } else {
            h.menuView.setVisibility(View.INVISIBLE);
        }
        h.menuView.setOnClickListener(new PlaylistLongClickListener(this, h));
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    public class PlaylistTrackCountTask extends AsyncTask {
        /**
         * Held weakly so a pending task does not keep the row's view from being collected.
         */
        public final WeakReference<TextView> countViewRef;

        public PlaylistTrackCountTask(TextView countView) {
            this.countViewRef = new WeakReference<>(countView);
        }

        @Override
        public Object doInBackground(Object[] params) {
            String[] pl = (String[]) params;
            // Only the first id in the array is used.
            return getSongCounts(pl);
        }

        @Override
        public void onPostExecute(Object result) {
            try {
                // A null result, as for an empty or unreadable playlist, leaves the text blank.
                if (!isCancelled() && result != null && countViewRef != null) {
                    TextView countView = countViewRef.get();
                    // For a count of 7 this shows "7 " followed by the tracks string.
                    if (countView != null)
                        countView.setText(result + " " + context.getString(R.string.tracks));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private String getSongCounts(String[] params) {
            String result = null;
            try {
                String playlistId = params[0];
                if (trackCountCache != null) {
                    // A cached count is reused without querying, and ids are compared as strings.
                    if (trackCountCache.containsKey(playlistId)) {
                        result = (String) trackCountCache.get(playlistId);
                    } else {
                        final String[] projection = new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID};
                        // Long.valueOf throws on a non-numeric id, and the catch below then
                        // returns null.
                        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.valueOf(playlistId));
                        Cursor countCursor = context.getContentResolver().query(uri, projection, null, null, null);
                        if (countCursor != null) {
                            // An empty playlist has no first row, so nothing is cached and its
                            // count is queried again on every bind; otherwise the row count is
                            // stored as text, for example 7 as "7".
                            if (countCursor.moveToFirst()) {
                                result = "" + countCursor.getCount();
                                trackCountCache.put(playlistId, result);
                            }
                            countCursor.close();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return (result);
        }
    }

    public static class PlaylistViewHolder extends RecyclerView.ViewHolder {
        public final ImageView coverView;
        public final ImageView menuView;
        public final TextView playlistName;
        public final TextView trackCountView;

        public PlaylistViewHolder(View view) {
            super(view);
            playlistName = view.findViewById(R.id.txt_playlist);
            trackCountView = itemView.findViewById(R.id.txt_trackno);
            menuView = view.findViewById(R.id.img_menu);
            coverView = view.findViewById(R.id.img_cover);
        }
    }
}
