/*
 * Owns one MediaPlayer at a time and the playlist it plays from. Commands arrive as start intents
 * on the main thread. Each play() releases the old player, builds a new one and prepares it
 * asynchronously; the callbacks then start it, move to the next track on completion, or stop with
 * an ERROR broadcast. A PLAY for another playlist is parked in waitingPlaylistId until the static
 * hand-over hooks reach this service through instance. Changes of state, track, text and position
 * go out as local broadcasts.
 */
package com.valdedex.mp3dangdutnellakharisma;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: an asset from the playlist's audio folder, a
 * remote file (its downloaded copy when the audio cache records one) or a stream by its URL.
 * Clients bind it for its state and send the actions below; it tells them of changes through
 * local broadcasts.
 */
public class AudioService extends Service {

    public enum State {Preparing, Playing, Paused, Stopped}

    private static final String ACTION = "com.valdedex.mp3dangdutnellakharisma.audio.action.";
    private static final String EXTRA = "com.valdedex.mp3dangdutnellakharisma.extra.";
    private static final String BROADCAST = "com.valdedex.mp3dangdutnellakharisma.broadcast.";

    /**
     * The running instance, to which a playlist the manager loads or expands is handed.
     */
    private static AudioService instance;

    int resourceIndex;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release(); it guards every call that reads from
     * the player.
     */
    private boolean prepared;
    /**
     * True while a remote track plays straight from its URL because the cache holds no copy.
     */
    private boolean streaming;
    private State state = State.Stopped;
    private String nowPlayingText = "";
    /**
     * The track the player holds; a PLAY of it while paused resumes it.
     */
    private AudioItem loadedItem;
    /**
     * A PLAY for a playlist this service does not hold waits here until that playlist is loaded.
     */
    private String waitingPlaylistId;
    /**
     * The index to play once the awaited playlist arrives; -1 when the PLAY carried no
     * TRACK_INDEX.
     */
    private int waitingTrackIndex;
    private LocalBroadcastManager broadcaster;

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Runs on the main thread: a playlist that a PLAY waits for is taken and its track played.
     */
    private static void handOver(final Playlist playlist) {
        // Posting to the main looper runs the hand-over on the same thread as onStartCommand, so
        // the waiting fields are read and written on that one thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && playlist != null && service.waitingPlaylistId != null
                        && service.waitingPlaylistId.equals(playlist.playlistId)) {
                    // Cleared before playing, so when onPlaylistLoaded and onPlaylistExpanded both
                    // deliver the same playlist, only the first starts playback.
                    service.waitingPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.play(service.waitingTrackIndex);
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Turning auto-play off drops a PLAY that waits for its playlist.
     */
    public void setAutoPlay(boolean autoPlay) {
        if (!autoPlay) {
            waitingPlaylistId = null;
        }
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * -1 while nothing is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", millis);
            broadcast(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onDestroy clears instance only while it still points at this object, so an older
        // instance's teardown never unsets a newer one.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        release();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves action null, which matches no branch, so the command does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int trackIndex = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A PLAY that names a playlist other than the one held is deferred; a PLAY with no
            // PLAYLIST_ID always plays from the held playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // Play once the manager has loaded that playlist.
                waitingPlaylistId = playlistId;
                waitingTrackIndex = trackIndex;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                try {
                    if (loadIntent != null) {
                        // Without a load intent the PLAY still waits, until a hand-over delivers
                        // the playlist or auto-play is turned off.
                        loadIntent.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent cannot produce the playlist, so the wait is dropped.
                    waitingPlaylistId = null;
                }
            } else if (state == State.Paused && playlist != null && playlist.getItem(trackIndex) == loadedItem) {
                // The comparison above is by reference: a PLAY resumes only when the index names
                // the very object play() loaded; any other PLAY restarts through play().
                player.start();
                setState(State.Playing);
            } else {
                // A missing TRACK_INDEX (-1) starts from the first track.
                play(trackIndex < 0 ? 0 : trackIndex);
            }
        } else if (getPauseAction().equals(action)) {
            // A PAUSE during Preparing, or while already paused, is ignored.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) || getPreviousAction().equals(action)) {
            // While stopped this only moves the current track.
            if (playlist != null) {
                int trackIndex = getNextAction().equals(action) ?
                        playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous();
                if (state == State.Stopped) {
                    // Re-sending Stopped gives clients a STATE_CHANGED on which to re-read the
                    // moved current track.
                    setState(State.Stopped);
                } else {
                    play(trackIndex);
                }
            }
        }
        // With START_NOT_STICKY, a service whose process is killed is not recreated until a new
        // command arrives.
        return START_NOT_STICKY;
    }

    private void play(int trackIndex) {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        // When no playlist is held, or getItem yields null, nothing changes and the old player
        // keeps running.
        if (item == null) {
            return;
        }
        // The previous player is released before the new one is built, so at most one MediaPlayer
        // exists.
        release();
        loadedItem = item;
        playlist.setCurrentIndex(trackIndex);
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.url;
        streaming = false;
        player = new MediaPlayer();
        // State turns to Preparing before TRACK_CHANGED and the text broadcast, so receivers see
        // the new track already in Preparing.
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        Intent textIntent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(textIntent);
        try {
            if (item.isAsset()) {
                // Assets sit under the playlist's audio folder when one is set: folder "audio"
                // with url "a.mp3" opens "audio/a.mp3", and an empty folder opens "a.mp3".
                String path = playlist.audioFolder != null && playlist.audioFolder.length() > 0 ?
                        playlist.audioFolder + "/" + item.url : item.url;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                String cachedPath = AudioCacheService.getCachedCopy(item.url);
                // A null cached path means there is no downloaded copy, so the remote URL is
                // streamed.
                streaming = cachedPath == null;
                player.setDataSource(streaming ? item.url : cachedPath);
            }
            // All three listeners are attached before prepareAsync, so no callback can fire before
            // its listener is in place.
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    prepared = true;
                    mediaPlayer.start();
                    setState(State.Playing);
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // -1 from next() means no track follows, so playback stops.
                    int next = playlist.next(Playlist.AdvanceReason.COMPLETED);
                    if (next == -1) {
                        stop();
                    } else {
                        play(next);
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    fail(getString(R.string.error_playing, nowPlayingText));
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // onCompletion and advance to the next track.
                    return true;
                }
            });
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Catches the IOException from openFd and the runtime exceptions that setDataSource or
            // prepareAsync throw on bad input or bad state.
            fail(getString(R.string.error_playing, nowPlayingText));
        }
    }

    private void fail(String message) {
        release();
        setState(State.Stopped);
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void stop() {
        release();
        setState(State.Stopped);
    }

    private void release() {
        // prepared is cleared even when no player exists, which keeps the getters from calling
        // into a released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The state is also stored on the playlist object, so code holding only the playlist
            // reads the same state.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Receivers must list CATEGORY_DEFAULT in their intent filters, because an intent matches
        // only filters that include all of its categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }
}
