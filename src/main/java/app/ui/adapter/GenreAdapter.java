/*
 * Binds genre cursor rows to row_genres views, reading the name and id by column name and filling
 * each row's track count from a background GenreTrackCountTask. The task counts the genre's
 * members on the external volume and caches the result in trackCounts by row position. That array
 * is sized to the cursor's row count at construction and on each non-null swapCursor. Each count
 * view keeps its current task as its tag, so a rebind can cancel the previous task.
 */
package app.ui.adapter;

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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.music.player.mp3player.white.R;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import app.ui.tracklist.CursorRecyclerAdapter;
import app.util.MediaUtils;

import java.lang.ref.WeakReference;

public class GenreAdapter extends CursorRecyclerAdapter implements FastScrollRecyclerView.SectionedAdapter {
    public int tintColor = MediaUtils.whiteColor;
    /**
     * One count string per cursor position, null until fetched. If the adapter starts with a null
     * cursor and none is swapped in, this stays null, and the lookup in getSongCounts throws, is
     * caught, and leaves the count blank.
     */
    public String[] trackCounts;
    public final Context context;

    public GenreAdapter(Context context, Cursor cursor) {
        super(cursor);
        this.context = context;
        if (cursor != null)
            this.trackCounts = new String[cursor.getCount()];
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
        GenreViewHolder viewHolder = (GenreViewHolder) holder;
        if (cursor == null) return;

        viewHolder.menu.setOnClickListener(new GenreLongClickListener(this, viewHolder));

        viewHolder.cover.setColorFilter(tintColor);
        // Genre name.
        viewHolder.genreName.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME)));
        // The id is passed to the task as a string and parsed with Long.valueOf there; a
        // non-numeric id throws inside the task's try block and leaves the count blank.
        String genreId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres._ID));
        // Genre tracks count.
        String positionString = String.valueOf(position);
        // Cleared first so a recycled row does not show the previous genre's count while the new
        // task runs.
        viewHolder.trackCount.setText("");
        // The row's earlier task is cancelled, so it cannot write its genre's count here.
        Object earlierTask = viewHolder.trackCount.getTag();
        // cancel(false) does not stop a query that is already running; the task's isCancelled
        // checks drop its result instead.
        if (earlierTask instanceof GenreTrackCountTask) ((GenreTrackCountTask) earlierTask).cancel(false);
        GenreTrackCountTask trackCountTask = new GenreTrackCountTask(viewHolder.trackCount);
        viewHolder.trackCount.setTag(trackCountTask);
        trackCountTask.execute(new String[]{genreId, positionString});
        // Genre Id.
        viewHolder.genreId.setText(genreId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_genres, parent, false);
        return new GenreViewHolder(view);
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        String name = "";
        if (cursor != null && cursor.moveToPosition(position)) {
            try {
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME));
                if (title != null && title.length() > 0) name = String.valueOf(title.charAt(0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return name;
    }

    @Override
    public void swapCursor(Cursor cursor) {
        // Counts are cached by position, so each new cursor gets a fresh array of its size.
        if (cursor != null) {
            trackCounts = new String[cursor.getCount()];
        }
        super.swapCursor(cursor);
    }

    public static class GenreViewHolder extends RecyclerView.ViewHolder {
        public final TextView genreName;
        public final TextView trackCount;
        public final TextView genreId;
        public final ImageView cover;
        public final ImageView menu;

        public GenreViewHolder(View view) {
            super(view);
            genreName = view.findViewById(R.id.txt_genre);
            trackCount = view.findViewById(R.id.txt_trackno);
            genreId = view.findViewById(R.id.txt_genre_id);
            cover = view.findViewById(R.id.img_cover);
            menu = view.findViewById(R.id.img_menu);
        }
    }

    /**
     * Non-static so it can read the adapter's context and trackCounts; the count view is held
     * weakly so a pending task does not keep a discarded row alive.
     */
    public class GenreTrackCountTask extends AsyncTask {
        public final WeakReference<TextView> countViewRef;

        public GenreTrackCountTask(TextView countView) {
            this.countViewRef = new WeakReference<>(countView);
        }

        @Override
        public Object doInBackground(Object[] params) {
            if (isCancelled()) return null;
            return getSongCounts((String[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            // A null result, from a failed query, an empty genre or a caught exception, leaves the
            // text blank.
            if (!isCancelled() && result != null) {
                try {
                    if (countViewRef != null) {
                        TextView countView = countViewRef.get();
                        if (countView != null) {
                            // For a result of 12 the text becomes 12, a space, then the tracks
                            // string resource.
                            countView.setText(result + " " + context.getString(R.string.tracks));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private String getSongCounts(String[] params) {
            String result = null;
            try {
                String genreId = params[0];
                int position = Integer.parseInt(params[1]);
                // A cached value for this position skips the content query.
                if (trackCounts[position] != null) {
                    result = trackCounts[position];
                } else {
                    final String[] genreProjection = {MediaStore.Audio.Media.DISPLAY_NAME};
                    Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", Long.valueOf(genreId));
                    Cursor countCursor = context.getContentResolver().query(uri, genreProjection, null, null, null);
                    if (countCursor != null) {
                        // moveToFirst is false for zero rows, so an empty genre returns null,
                        // caches nothing, and is queried again on every bind.
                        if (countCursor.moveToFirst()) {
                            result = "" + countCursor.getCount();
                            trackCounts[position] = result;
                        }
                        countCursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }
}
