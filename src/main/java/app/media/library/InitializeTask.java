/*
 * Runs the library scan on a background thread and reports the outcome on the main thread.
 * doInBackground moves the shared MediaLibrary state through INITIALIZING to INITIALIZED or
 * NON_INITIALIZED, and onPostExecute tells the listener whether the scan reached INITIALIZED.
 */
package app.media.library;

import android.os.AsyncTask;

import app.media.library.MediaLibrary.InitState;
import app.media.library.MediaLibrary.Listener;

import com.music.player.mp3player.white.audio.service.MediaPlaybackService;

public class InitializeTask extends AsyncTask<Void, Void, InitState> {
    public final MediaLibrary library;
    public final Listener listener;

    public InitializeTask(MediaLibrary library, Listener listener) {
        this.library = library;
        this.listener = listener;
    }

    @Override // android.os.AsyncTask
    public InitState doInBackground(Void... unused) {
        // An already scanned library returns at once, so a second task never runs scanSongs again
        // and never appends duplicates.
        if (this.library.state == InitState.INITIALIZED) {
            return this.library.state;
        }
        this.library.state = InitState.INITIALIZING;
        if (this.library.scanSongs()) {
            this.library.state = InitState.INITIALIZED;
        } else {
            this.library.state = InitState.NON_INITIALIZED;
        }
        return this.library.state;
    }

    @Override // android.os.AsyncTask
    public void onPostExecute(InitState finalState) {
        // A non-null listener must be a MediaPlaybackService.PlaybackListener, because it is cast
        // to that type before the call.
        if (this.listener != null) {
            ((MediaPlaybackService.PlaybackListener) this.listener).onInitialized(finalState == InitState.INITIALIZED);
        }
    }
}
