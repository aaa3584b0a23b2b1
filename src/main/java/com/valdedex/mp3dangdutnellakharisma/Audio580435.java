package com.valdedex.mp3dangdutnellakharisma;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Audio580435 extends AndromoActivity implements AudioTrackAdapter.OnTrackSelectedListener,
        AudioTrackAdapter.OnCreateTrackContextMenuListener, View.OnClickListener {

    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabledFlag = true;

    /**
     * Created in onCreate and then used without null checks in several methods; layoutManager also
     * saves and restores the scroll position.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own playlist. It is replaced whole when the manager broadcasts a loaded or
     * expanded list, and by the service's object when the service already holds the same playlist
     * on connection.
     */
    private Playlist playlist;
    /**
     * Set by cacheServiceConnection on connect and cleared on disconnect or in onStop.
     */
    private boolean audioCacheBound;
    /**
     * Guards the cache service bind so each onStart binds it once; onStop unbinds and clears it.
     */
    private boolean cacheBindRequested;

    /**
     * Last toolbar swatch color other than -1, used as the music controls background.
     */
    private int toolbarColor;

    /**
     * Looked up lazily; updatePlayPauseButtons makes exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle; saved in instance state and compared with the no_track
     * string to decide when the title may be replaced.
     */
    private String statusText;
    /**
     * -1 means no track was asked for; a non-negative index from the launch intent is played once
     * both the playlist and the service are ready, by refreshList or the service connection,
     * whichever sees both first.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once both the playlist and the service are ready; onCreate
     * starts it false and it is cleared after use.
     */
    private boolean autoPlayPending;
    private boolean playlistExpandable; // Can we expand a playlist and save it?
    /**
     * Records that the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can show it.
     */
    private boolean startProgressOnReady;

    /**
     * The running cache reconciliation, started when the cache service connects and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Null until the options menu is built, or when the refresh item was removed;
     * needRefreshAction decides whether it is kept.
     */
    private MenuItem refreshItem;
    private boolean needRefreshAction;
    /**
     * Both keep their initial value until applyToolbarTheme sets them: accentColor marks the
     * controls and active modes, indicatorColor the inactive shuffle and repeat indicators.
     */
    private int accentColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    /**
     * serviceBound turns true in onServiceConnected; bindRequested is true from a bindService call
     * until onStop unbinds, so onStart binds only once per start.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set from the binder on connection; most methods check it for null because the bind completes
     * some time after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService audioCacheService;
    private AudioCacheListener cacheListener;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused for every short message, so a new message replaces the text of the previous
     * one.
     */
    private Toast toast = null;
    /**
     * Inflated when dialog 2 is created and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * -1 means not yet fetched; onCreate fills it from AppInfo, and the share fallbacks pass it to
     * AppInfo.getAppName.
     */
    int themeColor = -1;

    /**
     * Track info dialog state, kept in fields and saved in onSaveInstanceState so dialog 2 can be
     * refilled after the activity is recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; saved as the GettingTrackInfo parcelable across
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * The running track info loader, cancelled when the spinner is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoLoadTask;
    /**
     * A stream URL for which isNotLastBadHtml returns false, so no Shoutcast fetch is tried for
     * it; it is saved and restored under LastBad7Html, and volatile makes a write visible to other
     * threads.
     */
    volatile String lastBadHtml;

    // Variables for pending permissions
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * The visibility the next blink run applies to the elapsed time; each run flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared on each onPause.
     */
    private boolean pausedForRetain;

    /**
     * Created on the thread that builds the activity, so work posted from loader callbacks runs on
     * that thread whatever thread the callback came on.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate, -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Flips the elapsed-time text between visible and invisible on each run, so a paused track's
     * time blinks; startBlink and stopBlink schedule and cancel it through the BlinkTimer's
     * handler, running flag and interval.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service once a second. It reposts itself
     * only while the service reports playing, so a pause or stop ends the chain after one more
     * run, and it stops at once when onStop has cleared seekBar or audioService is null. A
     * position of -1 means the service has none, so the text falls back to 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormat.formatMillis(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title followed, in parentheses, by whichever of
     * album, artist and year are non-empty, joined by commas, then the URL for remote items. For
     * title Song, no album, artist Ann and year 1999 this gives Song (Ann, 1999). An item with no
     * title falls back to its URL alone, and a null item or one with neither gives an empty
     * string; either way the result is passed through the listening_to format string.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String trackTitle = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // Parentheses are added only when at least one of the three parts exists, so a bare
            // title stays bare.
            if (hasAlbum || hasArtist || hasYear) {
                trackTitle += " (";
                if (hasAlbum) {
                    trackTitle += album;
                    if (hasArtist) {
                        trackTitle += ", " + artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += ", " + year;
                    }
                } else if (hasArtist) {
                    trackTitle += artist;
                    if (hasYear) {
                        trackTitle += ", " + year;
                    }
                } else if (hasYear) {
                    trackTitle += year;
                }
                trackTitle += ")";
            }

            // Remote items also carry their URL after a space, so the shared text points at the
            // source.
            if (audioItem.isRemote()) {
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += audioItem.url;
            }
            nowPlayingText = trackTitle;
        } else if (audioItem != null && audioItem.url != null && audioItem.url.length() > 0) {
            nowPlayingText = audioItem.url;
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Second step of setting a sound, after the write-settings check in onContextItemSelected or
     * onActivityResult. When storage write permission is already granted it calls setAsRingtone at
     * once; otherwise it asks for the permission, first through a confirm dialog when Android
     * wants a rationale shown, and the answer arrives in onRequestPermissionsResult with
     * ringtoneType as the request code.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {
        // The menu code (1 ringtone, 2 notification, 3 alarm) doubles as the permission request
        // code, so onRequestPermissionsResult can tell which sound type was asked for. The track
        // index waits in pendingPermissionTrack until the answer arrives. Both go back to -1 once
        // they are used or declined.
        pendingPermissionRequest = ringtoneType;
        pendingPermissionTrack = trackIndex;

        // See if we have permission to write external storage
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the permission the sound is set only later, from onRequestPermissionsResult,
        // using the pending values stored above.
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // See if we should show a rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed and let the user decline
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // pendingPermissionRequest still holds ringtoneType here, so
                                    // the request code matches the one used by the direct request
                                    // branch.
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Audio580435.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: // fall through, same as default
                                    default: { // Cancel
                                        // Forget about last set ringtone options
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // A back press or a touch outside the dialog reaches only this
                            // listener, not the click listener, so the pending values are cleared
                            // here too.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Forget about last set ringtone options
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // We already have permission to set ringtone. Set it now
            // and forget about the pending permission.
            switch (ringtoneType) {
                // Menu codes map to RingtoneManager types; any other code sets nothing but still
                // clears the pending values below.
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks Audio580435_PlaylistManager to load the saved Audio580435_playlist.json, passing
     * loadInterval as the maximum age in milliseconds: onCreate and onRestart pass 86400000, one
     * day, and onCreate passes 0 when track info is showing or pending. PlaylistManagerReceiver
     * adopts the result on PLAYLIST_LOADED and falls back to expandPlaylist on
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long loadInterval) {
        Intent intent = new Intent("com.valdedex.mp3dangdutnellakharisma.Audio580435.PlaylistManager.action.LOAD", null,
                this, Audio580435_PlaylistManager.class);
        intent.putExtra("com.valdedex.mp3dangdutnellakharisma.PlaylistManager.extra.FILENAME",
                "Audio580435_playlist.json");
        intent.putExtra("com.valdedex.mp3dangdutnellakharisma.PlaylistManager.extra.MAX_AGE_MILLISECS", loadInterval);
        startService(intent);
    }

    /**
     * Final step of the track info flow, reached from the loader callbacks set up in
     * onPrepareDialog. It clears the task and pending item, then posts to handler: the posted work
     * closes progress dialog 3, fills the trackInfo fields and opens dialog 2, whose
     * onPrepareDialog copies them into the views.
     */
    private void showTrackInfo(final AudioItem theItem, final ShoutcastInfo theInfo) {
        {
            infoLoadTask = null;
            pendingItem = null;

            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                        String separator = System.getProperty("line.separator");
                        // The stream title is appended after a blank line only when theInfo is
                        // real and has a title; for item Radio and stream title Live Set the
                        // dialog title becomes Radio, a blank line, then Live Set.
                        trackInfoTitle = theInfo != null && theInfo != ShoutcastInfo.empty() && theInfo.getTitle().length() > 0 ?
                                theItem.title + separator + separator + theInfo.getTitle() : theItem.title;
                        trackInfoShoutcast = "";
                        // The listener block is built only for real stream info; a status of 0
                        // reads as offline and any other value as online, and each statistic goes
                        // on its own line.
                        if (theInfo != null && theInfo != ShoutcastInfo.empty()) {
                            String statusStr = getString(theInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                            statusStr += separator;
                            statusStr += getString(R.string.metadata_current_listeners, theInfo.currentListeners, theInfo.uniqueListeners);
                            statusStr += separator;
                            statusStr += getString(R.string.metadata_peak_listeners, theInfo.peakListeners);
                            statusStr += separator;
                            statusStr += getString(R.string.metadata_max_listeners, theInfo.maxListeners);
                            statusStr += separator;
                            statusStr += getString(R.string.metadata_bitrate, theInfo.bitrate);
                            trackInfoShoutcast = statusStr;
                        }
                        // Artist, album and year are emptied so onPrepareDialog hides those three
                        // sections, and the scroll offset restarts at the top for the new item.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = theItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);

                        isNotLastBadHtml(theItem.url);
                    }
                });
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with accentColor; every other mode restores the
     * shuffle icon with indicatorColor, so the tint shows whether shuffle is on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to two playlists that may be separate objects: the activity's own and the
     * one the service is playing. When shuffling, the service's list reuses a copy of the
     * activity's freshly made order if the sizes agree, so both show the same sequence; otherwise
     * it reshuffles on its own. For example, an activity order of 10 entries against 12 service
     * items makes the service shuffle independently. The mode is then drawn, saved under
     * PLAYLIST_MODE for getShuffleMode, and toasted when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // This local playlist is the service's; this.playlist below names the activity's own.
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service reshuffles when there is no activity order to copy or when the
                // order's length differs from a non-empty service item list.
                if (this.playlist == null || this.playlist.shuffleOrder == null ||
                        (playlist.items != null && playlist.items.size() != 0 && this.playlist.shuffleOrder.size() != playlist.items.size())) {
                    playlist.shuffle();
                } else {
                    // A new ArrayList is made so later changes to one playlist's order do not
                    // alter the other's.
                    playlist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getModePreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call straight after, such as in
                // onPrepareOptionsMenu, reads the new value.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK both use accentColor and differ by icon; OFF and any other value
     * show the plain repeat icon in indicatorColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The repeat mode is pushed to the service and the activity's playlist, drawn on the indicator
     * and saved under REPEAT_MODE, the key getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getModePreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument;
     * cancelListener covers dismissals by back press or outside touch, which fire no button click.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The pause button shows only when the caller says playing and the service holds this
     * activity's playlist; in every other case the play button shows, so while the service plays
     * some other playlist this screen still offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlaybackActive();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false for a null URL or one equal to lastBadHtml; onPrepareDialog uses it to decide
     * whether a stream's Shoutcast details are fetched or the item is shown alone.
     */
    private boolean isNotLastBadHtml(String theUrl) {
        return theUrl != null && !theUrl.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound on devices where canWriteSettings is false. After a confirm
     * dialog it opens the system write-settings screen for this package with request code 50;
     * onActivityResult then re-checks the grant and continues to requestRingtonePermission with
     * the values stored here.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionTrack = trackIndex;

        // Ask the user to grant the write settings permission
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.valdedex.mp3dangdutnellakharisma"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: // fall through, same as default
                            default: { // Cancel
                                // Forget about last set ringtone options
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Forget about last set ringtone options
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * The Toast is created lazily and then reused, so a new message replaces the previous one;
     * null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shuffle and repeat modes use this fixed-name file, kept apart from the activity's own
     * getPreferences file that holds the scroll position and player state.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.valdedex.mp3dangdutnellakharisma.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets accentColor and indicatorColor, then tints the controls. With -1 the accent is the
     * primary color of the toolbar_theme attribute, and keeps its previous value if that attribute
     * is missing; any other value becomes the accent directly. The indicator color is the theme's
     * secondary color derived from the accent, or the accent itself without a toolbar theme. Play,
     * pause, previous, next, the title and both time labels take the accent; the shuffle and
     * repeat indicators take indicatorColor until their update methods retint them.
     */
    private void applyToolbarTheme(int toolbarThemeColor) {
        int colorAccent;
        if (toolbarThemeColor == -1) {
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarThemeRes);
                colorAccent = ThemeUtils.getPrimaryColor(toolbarContext);
                accentColor = colorAccent;
            }
        } else {
            accentColor = toolbarThemeColor;
        }

        indicatorColor = accentColor;
        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarThemeRes);
            indicatorColor = ThemeUtils.getSecondaryColor(toolbarContext, accentColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for the ringtone type, that the device has a phone radio;
     * each failure shows its own long toast. When all pass, SetRingtoneService is started with the
     * item, the playlist's audio folder and the RingtoneManager type; SetRingtoneReceiver is
     * registered for that service's RINGTONE_SET and ERROR actions.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // Get selected item
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Call service request to set ringtone.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valdedex.mp3dangdutnellakharisma.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.valdedex.mp3dangdutnellakharisma.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.valdedex.mp3dangdutnellakharisma.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Can't set ringtone if external storage not available
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts a track by index. The activity playlist's cursor moves first and the item is looked
     * up through the adapter's playlist; only when that item exists and the service is connected
     * does the service get this playlist, a resource index of 0 and autoplay off, followed by a
     * play intent carrying TRACK_INDEX. With no service connected nothing is sent. recyclerView
     * must already be set up by onCreate.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ?
                (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Set Media resource index to 0
                audioService.resourceIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // The UI components have to be looked up again
                trackTitleView = null;
                // When not yet bound, the play intent doubles as the bind intent and
                // audioConnection redraws the UI once connected; a bound service is redrawn right
                // away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers must pass TYPE_ALARM, TYPE_NOTIFICATION or
     * TYPE_RINGTONE.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * statusText is stored even when the view is missing, because it is saved in instance state
     * and compared with the no_track string elsewhere.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions name no track and are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a track. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track position, and
     * onContextItemSelected decodes both. Nothing is added for an invalid position; the info entry
     * needs a non-null item, and the ringtone entry also needs a phone radio.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            // Set the context menu header based on the selected item
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Requests a fresh expansion of the playlist. A new Playlist with this activity's path,
     * automatic refresh, the saved modes and the class name as id becomes the manager's current
     * playlist, and the intent carries the resource ids of the four track arrays plus a request to
     * save once expanded. The refresh spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valdedex.mp3dangdutnellakharisma.Audio580435.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio580435_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio580435/playlist_1019987_612866_580435";
        builder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Playlist pList = builder.build();
        Audio580435_PlaylistManager.setCurrentPlaylist(pList);
        intent.putExtra("com.valdedex.mp3dangdutnellakharisma.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio580435_track_files);
        intent.putExtra("com.valdedex.mp3dangdutnellakharisma.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio580435_track_titles);
        intent.putExtra("com.valdedex.mp3dangdutnellakharisma.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio580435_track_descriptions);
        intent.putExtra("com.valdedex.mp3dangdutnellakharisma.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio580435_track_types);
        intent.putExtra("com.valdedex.mp3dangdutnellakharisma.PlaylistManager.extra.FILENAME",
                "Audio580435_playlist.json");
        intent.putExtra("com.valdedex.mp3dangdutnellakharisma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * Shows this.playlist in the list, creating the adapter on first use and swapping its playlist
     * afterwards, then scrolls to the listIndex saved by savePosition, 0 if none. It also settles
     * a pending auto-play once both the playlist and the service are there, starting playback only
     * when the service is stopped, or paused on a different playlist, so a track paused on this
     * playlist is not replaced.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioTrackAdapter(this, this, this, this.playlist));
        } else {
            AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Jump to the previously saved scroll position
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int index = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // If playlist is ready and we've been waiting to auto-play, set the playlist
        if (playlist != null && audioService != null) {
            // autoPlayTrack is cleared here whether or not it played, so a launch request is acted
            // on at most once.
            if (autoPlayTrack >= 0) {
                boolean sameAudio = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAudio)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameAudio = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAudio)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the reset of autoPlayPending below is skipped.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reads the saved repeat mode, OFF when none is stored; enum valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode name. The fallbacks to the
     * playlist or service are reached only when getModePreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getModePreferences();
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads the saved shuffle mode, SEQUENTIAL when none is stored, with the same valueOf rule and
     * the same fallbacks as getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getModePreferences();
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible list position, 0 when none is fully visible, and, with a
     * playlist, its player state and current index, in the activity's own preferences; refreshList
     * reads listIndex back, so the list reopens where it was after a pause or refresh.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            // Save the scroll position in preferences
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is connected, this activity has a playlist, and isSamePlaylist
     * matches it against the service's playlist; most controls and every AudioServiceReceiver
     * update depend on it.
     */
    private boolean isPlaybackActive() {
        return audioService != null && this.playlist != null &&
                this.playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23, so it is only asked there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        // Older devices always return true
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone, so the ringtone option stays; otherwise
     * any phone type other than PHONE_TYPE_NONE counts.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            return true; // Play it safe.
        }

        int phoneType = telephonyManager.getPhoneType();

        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the progress spinner in place of the refresh item; if the menu is not built yet,
     * startProgressOnReady records the request and onCreateOptionsMenu shows it then.
     */
    private void showRefreshItem() {

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressOnReady = false;
        } else {
            startProgressOnReady = true;
        }
    }

    /**
     * Restores the refresh item and drops any deferred spinner request.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressOnReady = false;
    }

    /**
     * Redraws the player controls from the service. When playback of this playlist is active, the
     * seek bar is enabled, sized to the duration once prepared, positioned, and given a listener
     * that seeks on user drags; the title comes from the service only when it is missing or still
     * reads no_track, and progressUpdater starts if playing. Otherwise everything resets to the
     * no-track state, blinking stops and the list redraws.
     */
    private void updatePlayerUi() {
        // The seek bar is looked up each time because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    // -1 means the service has no position yet, so the bar and text start at zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.formatMillis(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.formatMillis(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this activity's playlist; progress set
                        // by the code, such as by progressUpdater, does not seek.
                        if (fromUser && audioService != null) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.formatMillis(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the screen in order: inflate the music controls stub and wire the buttons, set up the
     * list, restore saved dialog and title state, read any auto-play request, then get a playlist.
     * A playlist already being loaded or expanded by the manager arrives later by broadcast, an
     * expandable playlist is loaded, and otherwise one is built here from resource arrays and
     * shown at once. Volume keys, the content ad, the display rotation and control colors come
     * last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio580435_activity_title);

        // The controls layout is inflated into the stub; if inflation yields no view the stub is
        // hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without null checks in several methods, so the layout must contain
        // R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }

        boolean needLoadTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); // Returns false if not found
            lastBadHtml = savedInstanceState.getString("LastBad7Html"); // Returns null if not found
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo"); // Returns null if not found
            // A pending item makes the playlist load below use a maximum age of 0 instead of one
            // day.
            needLoadTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if we were started with a request to auto-play.
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra defaults to -1, meaning no track was asked for.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is busy with this playlist no new load is started; its broadcast will
        // deliver the playlist.
        if (!Audio580435_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            // A dynamic playlist is loaded from its saved file; a static one is built right here.
            if (playlistExpandable) {
                needRefreshAction = true;
                // We have a dynamic playlist. Load the last version if it's new enough,
                // or right away when track info is showing or pending.
                loadPlaylist(showingTrackInfo || needLoadTrackInfo ? 0L : 86400000L);
            } else {
                // Create a new playlist object
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio580435/playlist_1019987_612866_580435";
                builder.state = Playlist.PlaylistExpander.State.EXPANDING;

                // Get arrays of track info
                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Audio580435_track_files);
                String[] titles = res.getStringArray(R.array.Audio580435_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio580435_track_descriptions);
                String[] trackTypeStrings = res.getStringArray(R.array.Audio580435_track_types);

                // Expand the simple playlist
                builder.items = null;
                builder.state = Playlist.PlaylistExpander.State.EXPANDING;
                // Items are built only when all four arrays exist and have equal lengths; with 12
                // files but 11 titles, items stays null.
                if (files != null && titles != null && descriptions != null && trackTypeStrings != null &&
                        files.length == titles.length &&
                        files.length == descriptions.length &&
                        files.length == trackTypeStrings.length) {
                    builder.items = new ArrayList<>(files.length);
                    for (int i = 0, arraySize = files.length; i < arraySize && builder.state != Playlist.PlaylistExpander.State.CANCELLED; i++) {
                        String file = files[i];
                        String title = titles[i];
                        String description = descriptions[i];
                        // Each type string must be an AudioItem.Type constant name, or valueOf
                        // throws IllegalArgumentException.
                        AudioItem.Type trackType = AudioItem.Type.valueOf(trackTypeStrings[i]);
                        AudioItem.Builder tBuilder = new AudioItem.Builder();
                        tBuilder.url = file;
                        tBuilder.title = title;
                        tBuilder.description = description;
                        tBuilder.type = trackType;
                        AudioItem audioItem = tBuilder.build();
                        builder.items.add(audioItem);
                    }
                }
                builder.timestamp = System.currentTimeMillis();
                builder.state = Playlist.PlaylistExpander.State.DONE;

                builder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                // Show the playlist now since user might need to choose which track
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed; after recreation they were already restored
            // from the bundle above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            // The spinner shows only while the manager is expanding, not while it is loading.
            if (Audio580435_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Let the volume buttons adjust the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take colors from the toolbar theme; onToolbarSwatchReady
        // later re-applies them with the swatch color.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the managed dialogs: 2 shows track info in the audio_track_info layout, 3 is the
     * spinner shown while that info loads. Activity calls this once per id and onPrepareDialog
     * before each display, and removeDialog discards a dialog so the next showDialog builds it
     * again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Clearing showingTrackInfo on OK or cancel makes onPrepareDialog
                                // skip filling the dialog, and it is the value saved in instance
                                // state.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the spinner cancels the loader task, forgets the
                                // pending item and removes dialog 3 so the next request builds it
                                // again.
                                if (infoLoadTask != null) {
                                    infoLoadTask.cancel(true);
                                    infoLoadTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu. The share item is forced into the toolbar while shareAsAction is
     * set, and the refresh item is kept only when needRefreshAction is set, showing the spinner at
     * once if one was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // needRefreshAction is set from Playlist.isExpandable in onCreate or restored from the
        // bundle, so a static list has no refresh item.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, adLayout);
    }

    /**
     * Stops any track info loader before the activity goes away and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Cases that set handled return true; the rest, including both
     * shuffle items and the repeat items when there is no playlist, are also passed to the
     * superclass, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    // Stop sends the service's stop action; without a service the item still
                    // counts as handled.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                savePosition(); // After restart, go to same visible position as before
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // The share text prefers the service's now-playing text when it is prepared, skipping
            // the no_track placeholder and adding the URL of a remote track; otherwise it
            // describes the playlist's current item.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackInfo = audioService.getCurrentItem();
                    if (trackInfo != null && trackInfo.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += trackInfo.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                }

                // Falls back to naming the app when neither the service nor the playlist gave
                // text.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Remember the scroll position if possible
        savePosition();

        // pausedForRetain is set when the instance is retained and reset here on every pause.
        pausedForRetain = false;
    }

    /**
     * Fills a managed dialog before it shows. For 2, each of the title, artist, album, year,
     * Shoutcast and description sections is shown with its text, or hidden with its heading and
     * divider line when empty. For 3, a loader for pendingItem starts: ShoutcastInfoTask for a
     * stream, AssetTrackInfoTask on an asset's file descriptor, or StreamTrackInfoTask on the URL
     * otherwise, and each listener ends in showTrackInfo or removes the spinner.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Nothing is filled when the dialog is shown without fresh info or its view was
                // never created.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Move the scroll view to the place it was before user rotated the screen
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case 3:
                if (pendingItem != null) {
                    final AudioItem theItem = pendingItem;
                    if (theItem.type.isStream()) {
                        // A stream whose URL equals lastBadHtml skips the fetch and shows the item
                        // with empty Shoutcast info.
                        boolean fetchStatus = isNotLastBadHtml(theItem.url);
                        if (fetchStatus) {
                            pendingItem = theItem;

                            final Audio580435 activity = Audio580435.this;

                            // The listener holds the activity only weakly, so the running task
                            // does not keep a closed activity alive; failures are posted to that
                            // activity's handler to close the spinner.
                            TrackInfoListener listener = new TrackInfoListener() {
                                WeakReference<Audio580435> audioActivityWeak = new WeakReference<Audio580435>(activity);

                                @Override
                                public void onTrackInfoFailed() {
                                    final Audio580435 theActivity = audioActivityWeak.get();
                                    if (theActivity != null && theActivity.handler != null) {
                                        theActivity.handler.post(new Runnable() {
                                            public void run() {
                                                theActivity.removeDialog(3);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onTrackInfoLoaded(ShoutcastInfo shoutcastInfo) {
                                    // A null result only closes the spinner; any other result,
                                    // including the empty info, opens the info dialog.
                                    if (shoutcastInfo != null) {
                                        showTrackInfo(theItem, shoutcastInfo);
                                    } else {
                                        removeDialog(3);
                                    }
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            infoLoadTask = task;
                            // The stream URL is the task's only argument, and infoLoadTask keeps
                            // the task so the spinner can cancel it.
                            task.execute(new String[]{theItem.url});
                        } else {
                            showTrackInfo(theItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = theItem;
                        final Audio580435 activity = Audio580435.this;
                        TrackInfoListener listener = new TrackInfoListener() {
                            WeakReference<Audio580435> audioActivityWeak = new WeakReference<Audio580435>(activity);

                            @Override
                            public void onTrackInfoFailed() {
                                Audio580435 theActivity = audioActivityWeak.get();
                                if (theActivity != null && theActivity.handler != null) {
                                    theActivity.handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(theItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onTrackInfoLoaded(ShoutcastInfo shoutcastInfo) {
                                // A null or empty result closes the spinner without showing info,
                                // unlike the stream listener above.
                                if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                                    showTrackInfo(theItem, shoutcastInfo);
                                } else {
                                    removeDialog(3);
                                }
                            }
                        };

                        // Assets are opened relative to the playlist's audio folder when one is
                        // set, so URL song.mp3 in folder music opens music/song.mp3. If openFd
                        // throws, the task never runs and the spinner is removed.
                        if (theItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            infoLoadTask = task;
                            try {
                                String trackUrl = theItem.url;
                                String audioDir = playlist.audioFolder;
                                if (audioDir != null && !"".equals(audioDir)) {
                                    trackUrl = audioDir + "/" + trackUrl;
                                }
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(trackUrl);
                                task.execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                infoLoadTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other non-stream items are read from their URL.
                            StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                            infoLoadTask = task;
                            task.execute(new String[]{theItem.url});
                        }
                    }
                } else {
                    // Dismiss the dialog since there is nothing to load
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
        }
    }

    /**
     * Ticks the shuffle and repeat submenu items that match the saved modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleOnItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleOnMenuItem = shuffleSubMenu.findItem(shuffleOnItem);
                if (shuffleOnMenuItem != null) {
                    shuffleOnMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeItem;
                // Any repeat mode other than ALL_TRACKS or ONE_TRACK ticks the off item.
                switch (repeatMode) {
                    default:
                    case OFF:
                        repeatModeItem = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        repeatModeItem = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        repeatModeItem = R.id.repeat_mode_single;
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(repeatModeItem);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission request made by requestRingtonePermission. Request codes 1,
     * 2 and 3 stand for ringtone, notification and alarm; a cancelled request gives empty
     * grantResults and sets nothing. The pending values are cleared afterwards for every code,
     * including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * On returning to a dynamic playlist, the manager's stored status picks the next step:
     * EXPANDED starts another expansion, SAVED loads the saved file with a one-day maximum age,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Audio580435_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxLoadAgeMillisecs = 86400000L;
                loadPlaylist(maxLoadAgeMillisecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being retained across a configuration change; onPause clears
        // the mark.
        pausedForRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state that onCreate reads back, under the same keys. The
     * description scroll offset is read from the live view only while the info dialog shows;
     * otherwise no TrackInfoScrollY is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Connects to the services each time the activity becomes visible: the audio service is bound
     * with player type 0, the cache service is bound, and the three local receivers are registered
     * if absent. updatePlayerUi runs immediately; until the service connects it shows the no-track
     * state, and audioConnection redraws afterwards.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stays true until onStop unbinds, so a second onStart does not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.valdedex.mp3dangdutnellakharisma.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register an audio service receiver if we don't already have one
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valdedex.mp3dangdutnellakharisma.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valdedex.mp3dangdutnellakharisma.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valdedex.mp3dangdutnellakharisma.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valdedex.mp3dangdutnellakharisma.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valdedex.mp3dangdutnellakharisma.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register a SetRingtoneService receiver if we don't already have one
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valdedex.mp3dangdutnellakharisma.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.valdedex.mp3dangdutnellakharisma.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register a Playlist Manager receiver if we don't already have one
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valdedex.mp3dangdutnellakharisma.Audio580435.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.valdedex.mp3dangdutnellakharisma.Audio580435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.valdedex.mp3dangdutnellakharisma.Audio580435.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.valdedex.mp3dangdutnellakharisma.Audio580435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.valdedex.mp3dangdutnellakharisma.Audio580435.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Releases what onStart acquired. A dynamic playlist is saved unless the manager is already
     * saving or expanding it, the cache sync is cancelled, both services are unbound and all three
     * receivers unregistered. Clearing seekBar ends progressUpdater at its next run, and the
     * refresh spinner is removed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the expanded playlist unless the playlist manager is busy with it
        if (playlistExpandable) {
            if (!Audio580435_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (bindRequested) {
            unbindService(audioConnection);
            // onServiceDisconnected is not called for an ordinary unbind, so the bound flag is
            // cleared here.
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBindRequested = false;
            audioCacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forget UI controls
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * -1 means no toolbar color, so the controls background is left unchanged; the button colors
     * are still re-applied from themeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
        // Recolor the music controller background color
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            // Change the background color.
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        // Change the button colors
        applyToolbarTheme(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returns audio_event: Audio lowercased with the _event suffix.
     */
    private static String eventName() {
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio580435_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static parentChecker with the material key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is not used; canWriteSettings is re-checked, and when granted with a pending
     * sound and track, the flow moves on to the storage permission step. Otherwise the pending
     * values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons. Previous and next go to the service only while it plays this
     * playlist; otherwise they just move the activity playlist's cursor and redraw the list, so a
     * later play starts from there. Play hands this playlist to the service with its current
     * index, or 0 without a playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        Intent intent;

        switch (view.getId()) {
            case R.id.prev:
                if (isPlaybackActive()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // Set Media resource index to 0
                    audioService.resourceIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.next:
                if (isPlaybackActive()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // The shuffle button toggles; any mode other than SHUFFLE turns shuffle on.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                switch (shuffleMode) {
                    case SHUFFLE:
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                        break;
                    default:
                    case SEQUENTIAL:
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                        break;
                }
                break;

            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting
            // each new mode.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Runs a context menu action. The item id is the track index and the group id is the action,
     * as set up by populateContextMenu; an item id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        // Figure out which menu item it is
        switch (item.getGroupId()) {
            // Info is loaded through the progress dialog: showDialog(3) leads to onPrepareDialog,
            // which starts the loader for pendingItem.
            case 6: {
                // Show track information
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Sound entries first make sure system settings may be written, then ask for storage
            // access; the menu code 1, 2 or 3 travels through both steps.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            }

            case 4: {
                if (shareEnabled) {
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlaying = describeNowPlaying(audioItem);
                            if (nowPlaying.length() == 0) {
                                // Get listening to text
                                nowPlaying = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    // intent stays null when the item is missing, so nothing is started after the
                    // error toast.
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Downloads a track and plays it when the download ends. The play request is wrapped
            // in a PendingIntent for AudioService carrying the track, playlist id, manager prefix,
            // an optional title and a nested PendingIntent that reloads the playlist file. Each
            // PendingIntent gets its own RequestCodes.next() code, since PendingIntents with the
            // same code and an equal intent would be shared.
            case 11: {
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Only cacheable tracks that are not live streams can be downloaded.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.valdedex.mp3dangdutnellakharisma.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.PLAYLIST_ID",
                                    currentPlaylist.playlistId);
                        }
                        playIntent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio580435_PlaylistManager.getPrefsPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio580435_PlaylistManager.createLoadIntent(this,
                                "Audio580435_playlist.json");
                        playIntent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent no download is started and an error toast shows.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same download
                        // with autoplay is requested by starting the service.
                        if (audioCacheService != null) {
                            audioCacheService.downloadAudio(audioItem.url, false, true, autoplayIntent);
                        } else {
                            Intent serviceIntent = new Intent("com.valdedex.mp3dangdutnellakharisma.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.FROM_URI",
                                    audioItem.url);
                            serviceIntent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(serviceIntent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            // The same download without autoplay, through the bound service or by starting it.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        } else {
                            Intent serviceIntent = new Intent("com.valdedex.mp3dangdutnellakharisma.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.FROM_URI",
                                    audioItem.url);
                            serviceIntent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }

            // Cancels only a download that is queued or running, by sending FileDownloader a
            // cancel for the URL through the cache service's context, with the current time and
            // the cache file name; it needs the cache service bound.
            case 13: {
                // Cancel a queued or running download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String url = audioItem.url;
                        // A null cache or an empty URL has no download to cancel.
                        if (audioCacheService.cache != null && url != null && url.length() > 0) {
                            CacheItem.CacheStatus status = audioCacheService.cache.getStatus(url);
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.valdedex.mp3dangdutnellakharisma.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFile);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }

            // Both groups play the track as a tap on it would.
            case 14:
            case 15:
                playTrack(trackIndex);
                eventName();
                getActivityTitleForAnalytics();
                break;

            // Pause applies only when the service is on this playlist and this track is its
            // current one.
            case 16: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        // This is the same playlist and same track that is playing
                        audioService.resourceIndex = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // Stop has the same same-track condition as pause.
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentTrack && playlist.isCurrentIndex(trackIndex)) {
                        // This is the same playlist and same track that is playing
                        audioService.resourceIndex = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // Resets a track's progress: the playing track is also seeked to 0, and the stored
            // progress is zeroed whenever the cache service is bound; the list redraws only when
            // something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentTrack && playlist.isCurrentIndex(trackIndex)) {
                        // This is the same playlist and same track that is playing
                        audioService.resourceIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUrl(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUrl(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached audio, through the bound service or by starting it with a delete
            // action.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteAudio(audioItem.url);
                        } else {
                            Intent serviceIntent = new Intent("com.valdedex.mp3dangdutnellakharisma.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.FROM_URI",
                                    audioItem.url);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called once the audio service binds. It stores the service from the binder's
     * serviceReference, redraws the controls, starts blinking if this playlist is paused, and then
     * reconciles playlists: a service with no or an empty playlist gets this activity's, one
     * holding the same playlist has its object adopted by the activity and adapter, and a
     * different one is left alone. Finally any pending auto-play runs and the shuffle and repeat
     * indicators are drawn.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updatePlayerUi();

            if (audioService != null && isPlaybackActive() &&
                    audioService.getState() == AudioService.State.Paused) {
                // Start blinking at current track time which is paused
                startBlink();
            }

            // This will only auto play if the playlist isn't empty
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();

                // An empty service takes this playlist but is not told to play.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio580435.this.playlist);
                    // Set Media resource index to 0
                    audioService.resourceIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Adopting the service's object means the activity and the service share one
                    // Playlist from here on.
                    if (Audio580435.this.playlist.isSamePlaylist(playlist)) {
                        // Same playlist
                        Audio580435.this.playlist = playlist;
                        // Set Media resource index to 0
                        audioService.resourceIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // Pending auto-play runs here when the playlist was ready before the service, and
                // plays whatever the service's state, unlike the check in refreshList.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update the state of the shuffle and repeat buttons
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Switches the service to the shared cache file. A different cache already loaded
            // under a name is saved and closed first, so its records are written out before the
            // switch. A cache held without a file name goes to switchCache with true instead.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;

            // Load the shared audio cache, saving any other cache that is loaded
            String sharedCacheName = "audio_cache.dat";
            if (sharedCacheName.length() > 0) {
                if (audioCacheService.cache != null) {
                    if (!sharedCacheName.equals(audioCacheService.currentFile)) {
                        if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
                            audioCacheService.switchCache(sharedCacheName, true);
                        } else {
                            audioCacheService.saveCache(audioCacheService.currentFile);
                            audioCacheService.closeCache(audioCacheService.currentFile);
                            audioCacheService.switchCache(sharedCacheName, false);
                        }
                    }
                } else {
                    audioCacheService.switchCache(sharedCacheName, false);
                }
            }

            // Merge the Audio580435 cache into the shared one if necessary
            // This activity's own cache file is merged into the shared one and then deleted, once.
            // This is skipped when isNotFound reports it done, or when it is the file currently
            // loaded.
            String activityCacheName = "Audio580435_cache.dat";
            if (activityCacheName.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, activityCacheName)
                    && !activityCacheName.equals(audioCacheService.currentFile)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.FILENAME", activityCacheName);
                intent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // Each connection starts a new CacheSyncTask; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio580435.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Reconciles the audio cache with disk and playback on a background thread, reading the
     * activity's fields through activity. For each playlist item with a cache entry, a flagged
     * entry loses its flag when its file is missing, a DOWNLOADED entry is flagged if its file
     * exists or set to NONE if not, a QUEUED entry is downloaded again while prefetch is active,
     * and a PLAYING or STREAMING entry that is not the playing track becomes STOPPED. The playing
     * track is then set to PLAYING, STREAMING or PAUSED, and the Boolean result says whether the
     * list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio580435 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or cache service there is nothing to reconcile and the result is
            // false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return new Boolean(changed);
            }
            String storageState = Environment.getExternalStorageState();
            // True when storage is mounted read-write or read-only, the states in which file
            // existence is checked; otherwise each file counts as missing.
            boolean writeable = Environment.MEDIA_MOUNTED.equals(storageState) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
            boolean prefetchActive = PrefetchState.isActive();
            if (activity.audioService != null) {
                boolean playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service plays another playlist the empty item is compared instead, and
                // playingCurrent keeps every track from being treated as playing.
                AudioItem currentItem = playingCurrent ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                for (int i = 0, arraySize = activity.playlist.size(); i < arraySize; i++) {
                    if (isCancelled()) break;
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String url = audioItem.url;
                        boolean trackPlaying = false;
                        if (currentItem != null && audioItem.url != null && currentItem.url != null) {
                            // URLs are normalized and compared ignoring case to find the playing
                            // track.
                            String audioUrl = AudioItem.normalizeUrl(audioItem.url);
                            String currentUrl = AudioItem.normalizeUrl(currentItem.url);
                            trackPlaying = audioUrl.equalsIgnoreCase(currentUrl);
                        }
                        if (activity.audioCacheService.hasEntry(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.flagged) {
                                boolean fileExists = false;
                                if (writeable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getFilePath(url));
                                    if (file.exists()) {
                                        fileExists = true;
                                    }
                                }
                                if (!fileExists) {
                                    // Flag is invalid
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                // See if the file exists if we can access the disk
                                boolean fileExists = false;
                                if (writeable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getFilePath(url));
                                    if (file.exists()) {
                                        fileExists = true;
                                    }
                                }

                                // Either outcome counts as a change, since a flag or a status was
                                // written.
                                if (fileExists) {
                                    // Flag the file that exists
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    // There is no cache file so mark as unused
                                    activity.audioCacheService.
                                            setItemStatus(url, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                            // origStatus is taken from the CacheItem fetched before the changes
                            // above.
                            CacheItem.CacheStatus origStatus = cacheItem.status;
                            // See if we were downloading when the service shut down
                            if (prefetchActive && origStatus == CacheItem.CacheStatus.QUEUED) {
                                // Queue pre-fetch (start downloading again)
                                if (audioItem.isCacheable() && !audioItem.type.isStream()) {
                                    activity.audioCacheService.download(audioItem.url);
                                }
                            }
                            // See if we were playing when the service shut down
                            else if (origStatus == CacheItem.CacheStatus.PLAYING ||
                                    origStatus == CacheItem.CacheStatus.STREAMING) {
                                // Only the entry for the playing track of this playlist keeps a
                                // playing status.
                                if (!playingCurrent || !trackPlaying) {
                                    // Mark it as no longer playing
                                    activity.audioCacheService.
                                            setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // If the track is playing or paused, update the cache status to reflect that
                        if (playingCurrent && trackPlaying) {
                            CacheItem.CacheStatus newStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newStatus = CacheItem.CacheStatus.STREAMING;
                                } else {
                                    newStatus = CacheItem.CacheStatus.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                newStatus = CacheItem.CacheStatus.PAUSED;
                            } else {
                                // A current track that is neither playing nor paused keeps its
                                // status.
                                continue;
                            }
                            activity.audioCacheService.setItemStatus(url, newStatus);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a service only the file checks run; playing statuses are left as they
                // are.
                for (int i = 0, arraySize = activity.playlist.size(); i < arraySize; i++) {
                    if (isCancelled()) break;
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String url = audioItem.url;
                        if (activity.audioCacheService.hasEntry(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.flagged) {
                                boolean fileExists = false;
                                if (writeable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getFilePath(url));
                                    if (file.exists()) {
                                        fileExists = true;
                                    }
                                }
                                if (!fileExists) {
                                    // Flag is invalid
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                // See if the file exists if we can access the disk
                                boolean fileExists = false;
                                if (writeable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getFilePath(url));
                                    if (file.exists()) {
                                        fileExists = true;
                                    }
                                }

                                if (fileExists) {
                                    // Flag the file that exists
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    // There is no cache file so mark as unused
                                    activity.audioCacheService.
                                            setItemStatus(url, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task finished uncancelled and changed an entry.
         */
        @Override
        protected final void onPostExecute(Object taskResult) {
            Boolean changed = (Boolean) taskResult;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

    }

    /**
     * Cancels the pending blink and leaves the time visible; nothing happens while currentTimeView
     * is null.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.blinkRunnable);
            blinker.running = false;

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first blink runs after the timer's interval; the running flag keeps a second start from
     * posting twice.
     */
    private void startBlink() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.blinkRunnable, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Publishes this playlist as the manager's current one, then asks the manager to save it to
     * Audio580435_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valdedex.mp3dangdutnellakharisma.Audio580435.PlaylistManager.action.SAVE", null,
                this, Audio580435_PlaylistManager.class);
        intent.putExtra("com.valdedex.mp3dangdutnellakharisma.PlaylistManager.extra.FILENAME",
                "Audio580435_playlist.json");
        Audio580435_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the audio service, keeping the playing track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service playlist the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // unchanged stays true when the activity and service share one object or every
                // compared field is equal, and then the playing track is not searched for.
                boolean unchanged = true;
                if (playlist != servicePlaylist) {
                    if (playlist != null) {
                        if (!ObjectUtils.equal(servicePlaylist.playlistName, playlist.playlistName)
                                || !ObjectUtils.equal(servicePlaylist.playlistId, playlist.playlistId)
                                || !ObjectUtils.equal(servicePlaylist.refreshMode, playlist.refreshMode)
                                || !ObjectUtils.equal(servicePlaylist.audioFolder, playlist.audioFolder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.timestamp, playlist.timestamp)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.source, playlist.source)
                                || !ObjectUtils.equal(servicePlaylist.items, playlist.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder)) {
                            unchanged = false;
                        }
                    } else {
                        unchanged = false;
                    }
                }
                if (!unchanged) {
                    // A service playing some other playlist is left untouched and does not receive
                    // the new list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept unless it is -1 or points at a track other
                    // than the one playing; then the playing item is searched in the new list,
                    // first by equals and then by URL ignoring case.
                    if (trackIndex == -1 ||
                            !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Look for the playing track in the new list
                        AudioItem audioItem = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (audioItem != null) {
                            if (newPlaylist.items != null) {
                                for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                    if (audioItem.equals(newPlaylist.items.get(i))) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (trackIndex == -1) {
                                // Try matching stream URLs
                                String url = audioItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only set the playlist index if it's valid
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's current state before being handed over.
                newPlaylist.playerState = audioService.getState();
            }
            // resourceIndex returns to 0 with each handover, as everywhere else a playlist is
            // given to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.resourceIndex = 0;
        }
    }

    /**
     * Updates the controls from the audio service's local broadcasts, but only while the service
     * plays this activity's playlist. STATE_CHANGED switches buttons, blinking, seek bar and title
     * by state and redraws the list; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED
     * and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }

            if ("com.valdedex.mp3dangdutnellakharisma.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.STATE");
                intent.getIntExtra("com.valdedex.mp3dangdutnellakharisma.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a State constant name; valueOf throws for null or any
                // other text.
                AudioService.State state = AudioService.State.valueOf(stateName);

                switch (state) {
                    // A pause keeps the position and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start blinking at current track time which is paused
                        startBlink();
                        break;

                    case Playing:
                        updatePlayerUi();

                        updatePlayPauseButtons(true);

                        // Stop blinking
                        stopBlink();
                        break;

                    // While preparing, the pause button already shows and the position returns to
                    // 0:00.
                    case Preparing:
                        // Update the display now to show something is happening
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // After a stop the title is cleared to empty text unless it already shows
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // The list redraws after every state change so its rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valdedex.mp3dangdutnellakharisma.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.valdedex.mp3dangdutnellakharisma.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.formatMillis(position));
                }
            } else if ("com.valdedex.mp3dangdutnellakharisma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; when the service is stopped and the title is not
                // no_track, the new text is replaced by an empty title, matching the Stopped case
                // above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.valdedex.mp3dangdutnellakharisma.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.valdedex.mp3dangdutnellakharisma.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.ERROR_MESSAGE");
                // An error message replaces the title; a missing one changes nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valdedex.mp3dangdutnellakharisma.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valdedex.mp3dangdutnellakharisma.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes over playlists from the manager's broadcasts. LOADED and EXPANDED both adopt the
     * manager's current playlist with the saved modes, sync it to the service and redraw; LOADED
     * also saves it and refreshes the player, while EXPANDED ends the spinner. NOT_LOADED starts
     * an expansion, and an ERROR hides the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valdedex.mp3dangdutnellakharisma.Audio580435.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so the check compares with the previous
                // playlist; it is true when the service has no playlist or the same one.
                boolean serviceHasThisPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    serviceHasThisPlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Take over the playlist the manager has loaded
                Playlist theList = Audio580435_PlaylistManager.getCurrentPlaylist();

                if (theList != null) {
                    playlist = theList;
                    // The saved modes override those stored with the loaded list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist hands the new list to the service when it plays the same
                    // playlist, keeping the playing track selected.
                    syncServicePlaylist(playlist);

                    // Update the UI
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Need to save expanded playlist
                    savePlaylist();

                    // serviceHasThisPlaylist can only be true with a service present, so
                    // audioService is not null here.
                    if (serviceHasThisPlaylist) {
                        // Update the audioService playlist if we changed the Playlist object
                        audioService.setPlaylist(playlist);

                        // And reset the audioService resource index
                        audioService.resourceIndex = 0;
                    }
                    updatePlayerUi();

                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.State.Paused) {
                        // Start blinking at current track time which is paused
                        startBlink();
                    }
                }
            } else if ("com.valdedex.mp3dangdutnellakharisma.Audio580435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is rebuilt by expansion.
                expandPlaylist();

            } else if ("com.valdedex.mp3dangdutnellakharisma.Audio580435.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasThisPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    serviceHasThisPlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Take over the playlist the manager has expanded
                Playlist theList = Audio580435_PlaylistManager.getCurrentPlaylist();

                if (theList != null) {
                    playlist = theList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the UI
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // As for LOADED, this flag can only be true with a service present, so
                    // audioService is not null here.
                    if (serviceHasThisPlaylist) {
                        // Update the audioService playlist if we changed the Playlist object
                        audioService.setPlaylist(playlist);

                        // And reset the audioService resource index
                        audioService.resourceIndex = 0;
                    }
                }

                // The spinner ends here even when no playlist was delivered.
                hideRefreshItem();
            } else if ("com.valdedex.mp3dangdutnellakharisma.Audio580435.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.valdedex.mp3dangdutnellakharisma.Audio580435.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get extra data from intent
                String errorType = intent.getStringExtra(
                        "com.valdedex.mp3dangdutnellakharisma.PlaylistManager.extra.STATUS");
                // An error without a STATUS extra is ignored; otherwise the extra must be a
                // PlaylistStatus name, or valueOf throws.
                if (errorType == null) {
                    return;
                }

                // Figure out which error it is
                PlaylistStatus status = PlaylistStatus.valueOf(errorType);

                // Only an expansion error affects the screen, by ending the spinner.
                switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
