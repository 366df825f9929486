package com.music.player.mp3player.white.activity;

import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.music.player.mp3player.white.R;

import java.util.ArrayList;
import java.util.List;

import app.album.ui.DetailsFragment;
import app.model.AlbumItem;
import app.model.ArtistItem;
import app.model.SongItem;
import app.ui.tracklist.TrackAdapter;
import app.util.MediaStoreUtils;

/**
 * Searches the media store as the user types in the bar: matching songs, artists and albums are
 * listed under their headers by TrackAdapter. An artist or album opens its tracks in a details
 * list over the results; back returns to them.
 */
public class Activity_search extends AppCompatActivity {

    public TrackAdapter adapter;
    public RecyclerView recyclerView;
    public EditText searchField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The bar takes the chosen theme colour, as the other screens' bars do.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(PreferenceManager.getDefaultSharedPreferences(this)
                .getInt(getString(R.string.key_primarycolor), ContextCompat.getColor(this, R.color.colortheme))));

        recyclerView = findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TrackAdapter(this);
        recyclerView.setAdapter(adapter);

        // The results are hidden while an artist's or album's tracks are shown.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                recyclerView.setVisibility(getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });

        searchField = findViewById(R.id.edt_search);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                getSupportFragmentManager().popBackStack();
                adapter.items = search(s.toString().trim());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Songs whose title, artists whose name and albums whose name contain the text, each group
     * under its header. An empty text finds nothing.
     */
    public final List search(String text) {
        List items = new ArrayList();
        if (text.length() == 0) {
            return items;
        }
        String[] args = new String[]{"%" + text + "%"};

        Cursor cursor = MediaStoreUtils.safeQuery(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "title", "artist", "album", "album_id"}, "is_music != 0 AND title LIKE ?", args, "title");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                items.add(getString(R.string.songs));
            }
            while (cursor.moveToNext()) {
                items.add(new SongItem(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4)));
            }
            cursor.close();
        }

        cursor = MediaStoreUtils.safeQuery(this, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "artist", "number_of_albums", "number_of_tracks"}, "artist LIKE ?", args, "artist");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                items.add(getString(R.string.artist));
            }
            while (cursor.moveToNext()) {
                items.add(new ArtistItem(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3)));
            }
            cursor.close();
        }

        cursor = MediaStoreUtils.safeQuery(this, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "album", "artist"}, "album LIKE ?", args, "album");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                items.add(getString(R.string.album));
            }
            while (cursor.moveToNext()) {
                items.add(new AlbumItem(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
            }
            cursor.close();
        }
        return items;
    }

    /**
     * Shows the tracks of an artist (type 100) or album (type 101) in the details list.
     */
    public void showSubFragment(String id, int type) {
        Bundle args = new Bundle();
        args.putString("bucketname", id);
        args.putInt("type", type);
        Fragment fragment = new DetailsFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_body, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
