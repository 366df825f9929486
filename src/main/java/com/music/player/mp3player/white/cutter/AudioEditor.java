package com.music.player.mp3player.white.cutter;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The cutter's editor, opened by MediaStoreUtils.editTrack with the extras "url", "title" and
 * "artist_img".
 */
public class AudioEditor extends AppCompatActivity {
}
