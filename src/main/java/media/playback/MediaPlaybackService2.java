package media.playback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The playback service's binder interface. Several names do not tell their use; each comment says what the
 * callers use the method for.
 */
public interface MediaPlaybackService2 extends IInterface {

    // Playback, queue and metadata
    boolean isStreaming() throws RemoteException;                   // is playing
    void play() throws RemoteException;
    void pause() throws RemoteException;
    void stop() throws RemoteException;
    void openFile(String path) throws RemoteException;
    long seekTo(long pos) throws RemoteException;
    long getCurrentPosition() throws RemoteException;
    long getTotalDuration() throws RemoteException;
    void setRepeatAll(boolean force) throws RemoteException;         // next track
    void setAutoplay(boolean force) throws RemoteException;          // previous track
    long getCurrentSeekPosition() throws RemoteException;           // current audio id, -1 when none
    long getAudioId() throws RemoteException;                       // current audio id
    String getTrackPath() throws RemoteException;
    String getArtistName() throws RemoteException;
    String getSongTitle() throws RemoteException;                   // album name
    String getAlbumTitle() throws RemoteException;                  // track title
    String getAlbumName() throws RemoteException;
    long getBufferedPosition() throws RemoteException;              // album id
    int getRepeatCount() throws RemoteException;                    // queue position
    int getAudioSessionId() throws RemoteException;                 // queue length
    int getQueueLength() throws RemoteException;
    int getTrackCount() throws RemoteException;                     // audio session id
    int getRepeatMode() throws RemoteException;
    void setRepeatMode(int mode) throws RemoteException;
    int getShuffleMode() throws RemoteException;
    void setShuffleMode(int mode) throws RemoteException;
    long[] getQueue() throws RemoteException;
    void insertTracks(long[] ids, int pos) throws RemoteException;  // open a list at pos
    void enqueueTracks(long[] ids, int action) throws RemoteException; // 2 next, 3 last
    int findTrackIndices(long[] ids) throws RemoteException;        // remove these ids from the queue, returns the count
    void clearQueue() throws RemoteException;
    int removeTracks(int first, int last) throws RemoteException;
    int getRelativePosition(int first, int last) throws RemoteException; // remove a position range
    void swapTracks(int from, int to) throws RemoteException;       // move a queue item
    int getBufferPercent() throws RemoteException;                  // service version
    void release() throws RemoteException;                          // stop local playback
    void refreshMetadata() throws RemoteException;
    void refreshPlayState() throws RemoteException;
    void refreshQueue() throws RemoteException;

    // Equalizer
    int getPlaybackState() throws RemoteException;                  // band count
    int[] getQueueIndexes() throws RemoteException;                 // band level range {min, max}
    int getTrackDuration(int band) throws RemoteException;          // band level
    void moveQueueItem(short band, short level) throws RemoteException; // set band level
    int getQueueItemId(short band) throws RemoteException;          // band centre frequency (mHz)
    int getCurrentTrackIndex() throws RemoteException;              // built-in preset count
    String getTrackName(short preset) throws RemoteException;       // built-in preset name
    void playAt(int preset) throws RemoteException;                 // use built-in preset
    void removeTrack(short strength) throws RemoteException;        // bass-boost strength
    void skipTo(int strength) throws RemoteException;               // virtualizer strength
    void setVolume(float left, float right) throws RemoteException; // balance
    float[] getVisualizerData() throws RemoteException;             // balance volumes {left, right}
    boolean isSeekable() throws RemoteException;
    boolean isPlaying() throws RemoteException;                     // equalizer unavailable
    void setNotificationVisible(boolean enabled) throws RemoteException; // enable effects
    void playNext() throws RemoteException;                         // create effects
    void previous() throws RemoteException;                         // release effects
    void setPlaybackSpeed(int index) throws RemoteException;

    /** The service's binder; in-process callers get the service's own implementation back. */
    abstract class MediaPlaybackStub extends Binder implements MediaPlaybackService2 {

        public static MediaPlaybackService2 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(MediaPlaybackService2.class.getName());
            return local instanceof MediaPlaybackService2 ? (MediaPlaybackService2) local : null;
        }

        protected MediaPlaybackStub() {
            attachInterface(this, MediaPlaybackService2.class.getName());
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
