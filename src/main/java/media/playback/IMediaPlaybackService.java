/*
 * Declares the playback service's binder interface: transport, queue and metadata calls, then
 * equalizer and audio effect calls. MediaPlaybackStub is the Binder base the service extends; its
 * constructor attaches it under the interface's class name. asInterface looks a bound IBinder up
 * by that same name and returns the service object only when the binder comes from this process. A
 * binder from another process, or a null one, yields null, because no proxy is defined here;
 * callers such as wearser must therefore handle null.
 */
package media.playback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The playback service's binder interface.
 */
public interface IMediaPlaybackService extends IInterface {

    // Playback, queue and metadata
    boolean isPlaying() throws RemoteException;
    void play() throws RemoteException;
    void pause() throws RemoteException;
    void stop() throws RemoteException;
    void openFile(String path) throws RemoteException;
    long seekTo(long pos) throws RemoteException;
    long getCurrentPosition() throws RemoteException;
    long getTotalDuration() throws RemoteException;
    void next(boolean play) throws RemoteException;
    void previous(boolean play) throws RemoteException;
    long getAudioId() throws RemoteException;                       // -1 when none
    String getTrackPath() throws RemoteException;
    String getArtistName() throws RemoteException;
    String getAlbumName() throws RemoteException;
    String getTrackTitle() throws RemoteException;
    long getAlbumId() throws RemoteException;
    int getQueuePosition() throws RemoteException;
    int getQueueLength() throws RemoteException;
    int getAudioSessionId() throws RemoteException;
    int getRepeatMode() throws RemoteException;
    void setRepeatMode(int mode) throws RemoteException;
    int getShuffleMode() throws RemoteException;
    void setShuffleMode(int mode) throws RemoteException;
    long[] getQueue() throws RemoteException;
    void open(long[] ids, int pos) throws RemoteException;
    /**
     * Action codes other than 2 and 3 are not given a meaning here.
     */
    void enqueueTracks(long[] ids, int action) throws RemoteException; // 2 next, 3 last
    int removeAudioIds(long[] ids) throws RemoteException;          // returns the count
    void clearQueue() throws RemoteException;
    int removeTracks(int first, int last) throws RemoteException;
    void moveQueueItem(int from, int to) throws RemoteException;
    int getServiceVersion() throws RemoteException;
    void release() throws RemoteException;                          // stop local playback
    void refreshMetadata() throws RemoteException;
    void refreshPlayState() throws RemoteException;
    void refreshQueue() throws RemoteException;

    // Equalizer
    int getBandCount() throws RemoteException;
    int[] getBandLevelRange() throws RemoteException;               // {min, max}
    int getBandLevel(int band) throws RemoteException;
    /**
     * Band and level are shorts here, while getBandLevel takes an int band, so callers cast when
     * writing.
     */
    void setBandLevel(short band, short level) throws RemoteException;
    /**
     * The centre frequency comes in millihertz, so 1000 Hz is returned as 1000000.
     */
    int getCenterFreq(short band) throws RemoteException;           // mHz
    int getPresetCount() throws RemoteException;                    // built-in presets
    String getPresetName(short preset) throws RemoteException;
    void usePreset(int preset) throws RemoteException;
    void setBassBoostStrength(short strength) throws RemoteException;
    void setVirtualizerStrength(int strength) throws RemoteException;
    void setVolume(float left, float right) throws RemoteException; // balance
    float[] getVolume() throws RemoteException;                     // {left, right}
    boolean isCasting() throws RemoteException;
    boolean isEqualizerUnavailable() throws RemoteException;
    void setEffectsEnabled(boolean enabled) throws RemoteException;
    void createEffects() throws RemoteException;
    void releaseEffects() throws RemoteException;
    void setPlaybackSpeed(int index) throws RemoteException;

    /** The service's binder; in-process callers get the service's own implementation back. */
    abstract class MediaPlaybackStub extends Binder implements IMediaPlaybackService {

        /**
         * Returns null for a null binder, so callers need one null check for both cases.
         */
        public static IMediaPlaybackService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface finds the object attached in the constructor only when the
            // descriptor matches and the binder lives in this process.
            IInterface local = binder.queryLocalInterface(IMediaPlaybackService.class.getName());
            // The instanceof test also turns a null lookup into null.
            return local instanceof IMediaPlaybackService ? (IMediaPlaybackService) local : null;
        }

        protected MediaPlaybackStub() {
            // This descriptor must stay the same string asInterface queries, or every lookup
            // returns null.
            attachInterface(this, IMediaPlaybackService.class.getName());
        }

        @Override
        public IBinder asBinder() {
            // The stub is both the binder and the interface, so asBinder hands back itself.
            return this;
        }
    }
}
