/*
 * Shows one audio playlist with transport controls, a seek bar, shuffle and repeat indicators and
 * per-track context actions, and drives a bound playback service and a bound cache service. The
 * playlist is either built in onCreate from four parallel string-array resources or requested from
 * Audio154567_PlaylistManager. That manager's LOADED, NOT_LOADED and EXPANDED broadcasts reach
 * PlaylistManagerReceiver, which installs the result, syncs it with the playback service and
 * redraws the list. onStart binds both services and registers three receivers, and onStop unbinds
 * and unregisters them again. Playback commands travel to AudioService as startService intents,
 * and its state, position and title broadcasts come back through AudioServiceReceiver into the
 * buttons, seek bar and title. Shuffle and repeat modes are persisted in shared preferences and
 * copied onto both the local and the service playlist whenever they change.
 */
package com.garvevo.chtrasschilat;

import android.Manifest;
import android.app.Dialog;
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
import android.support.v4.view.MenuItemCompat;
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
import java.util.ArrayList;

/**
 * The activity is its own click listener for the transport buttons and also the adapter's item and
 * menu listener, so row taps arrive in onItemSelected and long-press menus are built in
 * onCreateItemContextMenu.
 */
public class Audio154567 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistMenuListener {
    /**
     * The list shown in the RecyclerView and handed to the service. It is replaced wholesale when
     * the manager reports LOADED or EXPANDED, or by the service's own instance on connect when
     * isSameAs matches. It stays null until one of those paths runs, which is why most handlers
     * test it first.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected from the binder's serviceRef. onServiceDisconnected only clears
     * serviceBound, and onStop unbinds without clearing this field; only onDestroy sets it back to
     * null.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. The cache context-menu actions call it directly when it
     * is set and otherwise fall back to startService intents aimed at AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    public Audio154567() {
    }

    //region Activity Lifecycle Methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // recyclerView is dereferenced below without a null check, so the layout holding
        // R.id.recycler must already be in place when super.onCreate returns.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio154567_activity_title);

        // setInflatedId(View.NO_ID) lets the inflated controls keep the id from their own layout
        // instead of taking the stub's id. If inflation yields nothing, the stub is hidden so it
        // takes no space.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility often. Each lookup is null-checked so a layout without them still
        // works.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Prev, next, shuffle and repeat are only wired to onClick here and are not kept in
        // fields. The indicators are looked up again whenever their tint changes.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // No adapter is attached here. refreshList creates the PlaylistAdapter once a playlist
        // exists, either at the end of the resource path below or when the manager broadcasts a
        // result.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the theme index as not yet known. It is looked up once, and the share actions
        // use it to fetch the app name for their fallback text.
        if(themeIndex == -1) {
            themeIndex = AppNameHelper.getIndex(this);
        }

        // Becomes true when the saved state shows the track-info dialog open or a metadata fetch
        // in progress. It forces the playlist load below to pass a max age of 0 instead of a day.
        boolean gettingTrackInfo = false;
        if(savedInstanceState != null) {
            // These keys must match onSaveInstanceState exactly. The restored track-info fields
            // let onPrepareDialog refill the dialog the framework reshows after recreation.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if(showingTrackInfo) {
                gettingTrackInfo = true;
            }
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means a fetch was running. When the framework reshows the
            // progress dialog, onPrepareDialog starts the fetch again for this item.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last title text is pushed back into the title view. setTrackTitle also stores it
            // in statusText, so a later save round-trips it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every create, so playTrack(0) only runs from refreshList or
        // onServiceConnected if something sets the flag after this point.
        refreshPending = false;
        // When the manager is already busy with a load for this playlist, no new request is made.
        // Its result arrives through PlaylistManagerReceiver once onStart registers it.
        if(!Audio154567_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if(playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, so normally a saved copy up to a day old is requested.
                // When the track-info dialog or a fetch is being restored, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable path: the playlist is built synchronously from four parallel
                // resource arrays, with no manager service involved. If any array is missing or
                // the lengths differ (e.g. 5 files but 4 titles), items stays null and the
                // playlist is built without items.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio154567/playlist_623390_550641_154567";
                expander.state = Playlist.PlaylistExpander.ExpanderState.STARTED;
                Resources res = getResources();
                String[] trackFiles = res.getStringArray(R.array.Audio154567_track_files);
                String[] trackTitles = res.getStringArray(R.array.Audio154567_track_titles);
                String[] trackDescriptions = res.getStringArray(R.array.Audio154567_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Audio154567_track_types);
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpanderState.STARTED;
                boolean cancelled = false;
                if(trackFiles != null && trackTitles != null && trackDescriptions != null && trackTypes != null && trackFiles.length == trackTitles.length && trackFiles.length == trackDescriptions.length && trackFiles.length == trackTypes.length) {
                    expander.items = new ArrayList<>(trackFiles.length);
                    for(int i = 0; i < trackFiles.length; ++i) {
                        // The loop stops early if the expander's state becomes CANCELLED. In that
                        // case the timestamp and the COMPLETE state below are not set.
                        if(expander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
                            cancelled = true;
                            break;
                        }
                        String trackFile = trackFiles[i];
                        // Enum.valueOf throws IllegalArgumentException when a string in the
                        // track-types array is not the exact name of an AudioItem.Type constant.
                        AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i]);
                        AudioItem.Builder builder = new AudioItem.Builder();
                        builder.file = trackFile;
                        builder.title = trackTitles[i];
                        builder.description = trackDescriptions[i];
                        builder.type = type;
                        AudioItem item = builder.build();
                        expander.items.add(item);
                    }
                }
                if(!cancelled) {
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpanderState.COMPLETE;
                }
                // The built playlist takes the persisted shuffle and repeat modes so it agrees
                // with the indicators, and records this activity's class name alongside the path.
                expander.expansion = Playlist.Expansion.AUTOMATIC;
                expander.playlistMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                // Installs or updates the adapter and scrolls back to the row position saved by
                // saveListPosition.
                refreshList();
            }
        } else {
            // On a fresh launch while a load is running, the expandable flag is computed now. On
            // recreation the flags restored from the bundle above are kept.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // showRefreshProgress only flags the spinner when the menu is not built yet, and
            // onCreateOptionsMenu shows it later.
            boolean isExpanding = Audio154567_PlaylistManager.isExpanding(this);
            if(isExpanding) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front, matching
        // the stream the service plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the primary color from the toolbar theme.
        // onToolbarSwatchReady calls it again with a real color when one is ready.
        applyThemeColors(-1);
    }

    /**
     * Reads PLAYLIST_MODE from the named preferences file shared with getRepeatMode and both
     * setters, defaulting to SEQUENTIAL. Only when the preferences cannot be read does it fall
     * back to the local playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.garvevo.chtrasschilat.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist, then to the
     * indicator, preferences and an optional toast. Passing null or an empty toast text applies
     * the mode silently, as the options-menu items do.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                // A fresh shuffle order is drawn every time SHUFFLE is chosen, so toggling shuffle
                // off and on reorders the tracks.
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                boolean restored = false;
                if (playlist != null) {
                    // The service copies the local shuffle order when the sizes agree, or when the
                    // service list is empty, so both lists step through the same order. E.g. a
                    // 10-entry order onto a 10-item service list is copied, but a 12-item service
                    // list reshuffles on its own. When both fields hold the same instance, this
                    // copies the order onto itself.
                    if (playlist.shuffleOrder != null && (serviceList.items == null || serviceList.items.size() == 0 || playlist.shuffleOrder.size() == serviceList.items.size())) {
                        // The order is copied into a new list so a later reshuffle of one playlist
                        // does not change the other's order.
                        serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        restored = true;
                    }
                }
                if (!restored) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.garvevo.chtrasschilat.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously before returning, so getShuffleMode reads the new
                // value immediately, e.g. from onPrepareOptionsMenu.
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE gets the primary tint and leaves the current drawable in place. SEQUENTIAL and any
     * other mode reset the shuffle drawable and use the accent tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Mirrors getShuffleMode for REPEAT_MODE in the same preferences file, with OFF as the default
     * and final fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.garvevo.chtrasschilat.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Unlike shuffle, repeat needs no reordering: the service is told through setRepeatMode and
     * the local playlist through its field, then the indicator and preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.garvevo.chtrasschilat.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon
     * and differ only in tint, accent versus primary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Re-reads both modes from preferences. It runs after a playlist swap and after the service
     * connects, so the indicators follow the persisted state rather than whatever the new playlist
     * carried.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Sets primaryColor from the argument or, when it is -1, from the toolbar theme. If no toolbar
     * theme resource exists, primaryColor keeps its previous value. accentColor starts equal to
     * primary and becomes the theme's secondary color when a toolbar theme exists.
     */
    private void applyThemeColors(int themePrimaryColor) {
        if (themePrimaryColor == -1) {
            int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, toolbarThemeId));
            }
        } else {
            this.primaryColor = themePrimaryColor;
        }
        this.accentColor = this.primaryColor;
        int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, toolbarThemeId), this.primaryColor);
        }
        // Transport buttons, title and time texts take the primary color. Shuffle and repeat take
        // the accent color whatever their mode, so whichever of this and updateModeIndicators runs
        // last decides those two tints.
        ImageView buttonPlay = (ImageView) findViewById(R.id.play);
        if (buttonPlay != null) {
            buttonPlay.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView buttonPause = (ImageView) findViewById(R.id.pause);
        if (buttonPause != null) {
            buttonPause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textTrackTitle = (TextView) findViewById(R.id.track_title);
        if (textTrackTitle != null) {
            textTrackTitle.setTextColor(this.primaryColor);
        }
        TextView textCurrent = (TextView) findViewById(R.id.time_current);
        if (textCurrent != null) {
            textCurrent.setTextColor(this.primaryColor);
        }
        ImageView buttonPrev = (ImageView) findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView buttonNext = (ImageView) findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textTotal = (TextView) findViewById(R.id.time_total);
        if (textTotal != null) {
            textTotal.setTextColor(this.primaryColor);
        }
    }

    /**
     * One Toast instance is reused and only its text is replaced, so rapid shuffle or repeat taps
     * update a single toast instead of queuing several.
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

    @Override
    protected void onRestart() {
        // Only expandable playlists react on restart. The manager's stored status picks the
        // action: EXPANDED rebuilds through expandPlaylist, SAVED reloads with a one-day max age,
        // and any other status does nothing.
        super.onRestart();
        if(playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio154567_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only when a fetch is running. onCreate treats a non-null
        // restored item as a fetch to resume.
        if(pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll offset is captured only while the info dialog is showing and its
        // view exists. Otherwise the key is omitted and onCreate restores the default 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is keeping the activity's state across a configuration change.
        // onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here, before the activity can be stopped or destroyed, lets refreshList in the
        // next instance scroll back to the same row.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on every start, though the bind intent below always passes 0
        // as its PLAYER_TYPE extra.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested stops a second bind while the first is still connecting. Both flags
        // are reset in onStop so the next start binds again.
        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.garvevo.chtrasschilat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garvevo.chtrasschilat.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // The receiver fields are null after onStop, so each start cycle registers fresh receivers
        // exactly once. The audio receiver ignores every event unless the service is playing this
        // playlist.
        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvevo.chtrasschilat.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garvevo.chtrasschilat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garvevo.chtrasschilat.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garvevo.chtrasschilat.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garvevo.chtrasschilat.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvevo.chtrasschilat.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garvevo.chtrasschilat.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // Loads and expansions started from onCreate, onRestart or the refresh action report back
        // through these five actions.
        if(playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvevo.chtrasschilat.Audio154567.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.garvevo.chtrasschilat.Audio154567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.garvevo.chtrasschilat.Audio154567.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.garvevo.chtrasschilat.Audio154567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garvevo.chtrasschilat.Audio154567.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Before the service connects, this only disables the seek bar. onServiceConnected calls
        // it again with a live service.
        refreshControls();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // No save is queued while the manager is already saving, so two saves of the same file are
        // not requested at once.
        if(playlistExpandable && !Audio154567_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // cancel(true) sets the task's cancelled flag, which stops the background loop between
        // items and suppresses the list refresh in onPostExecute.
        if(cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // A requested binding is undone, connected or not. Both flags are reset so onStart binds
        // again. onStart binds the cache service every time, so it is unbound every time.
        if(serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing trackTitleView makes the next refreshControls rewrite the title from the
        // service. Clearing seekBar stops progressUpdater's one-second chain at its next run.
        trackTitleView = null;
        seekBar = null;
        // Removes a visible spinner and resets showProgress, so a spinner does not reappear on the
        // next start.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running is cancelled and the service reference dropped, so late callbacks
        // find no pending item.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }
    //endregion

    //region AndromoActivity
    @Override
    protected boolean isDetailActivity() {
        // These overrides answer fixed questions from the base activity: not a detail screen,
        // toolbar enabled, window color not handled here.
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is delegated to the static helper shared by all
        // instances of this class.
        return sParentHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themePrimaryColor) {
        // -1 means no toolbar color was produced, and the controls' background is left alone in
        // that case. The theme colors are reapplied either way, deriving the primary color again
        // when themePrimaryColor is -1.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(themePrimaryColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activity classes treated as parents, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    //endregion

    //region Navigation
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    //endregion

    //region Controls
    @Override
    public void onClick(View view) {
        if (view != null) {
            // Play hands the local playlist to the service, clears the resume position and starts
            // the current index, or index 0 when there is no playlist. Pause and stop are
            // forwarded only when the service is set.
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.garvevo.chtrasschilat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garvevo.chtrasschilat.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is already on this playlist, prev and next go to the service so
                // playback moves. Otherwise only the local cursor moves and the list is redrawn,
                // with no playback started. isPlayingThisPlaylist guarantees audioService is
                // non-null in the first branch.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two states. Any mode other than SEQUENTIAL counts as on,
                // so the next tap turns shuffle off.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    //endregion

    //region Options Menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entry that matches the persisted mode before the menu shows. If the
        // mode matches no case, the initial itemId (shuffle on, repeat off) is ticked.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null) {
                Playlist.PlaylistMode mode = getShuffleMode();
                int itemId = R.id.shuffle_mode_on;
                switch (mode) {
                    case SEQUENTIAL:
                        itemId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        itemId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh item exists only for expandable playlists. refreshMenuItem is kept so
        // showRefreshProgress can put a spinner on it, and set to null when the item is removed so
        // the spinner calls fall back to the showProgress flag.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // showRefreshProgress may have run before the menu existed and left showProgress true.
            // The spinner is applied now that the item is available.
            if (showProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes menu creation and gives the return
        // value.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share builds its text in three steps. A prepared service gives "listening to" its
        // now-playing title plus a shareable URL. Otherwise a local current item gives its
        // buildTrackLabel text. If the text is still empty, the app name is used.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is excluded, so the shared text never claims the
                    // placeholder is playing.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem trackInfo = audioService.getCurrentItem();
                    if (trackInfo != null && trackInfo.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + trackInfo.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackLabel(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String showTitle = AppNameHelper.getName(this, themeIndex);
                    text = getString(R.string.listening_to, showTitle);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
            }
            break;
            case R.id.stop: {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case R.id.refresh: {
                // The scroll position is saved first, so the refreshList that follows the
                // expansion returns to the same row.
                saveListPosition();
                expandPlaylist();
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                // The shuffle entries return false after applying the mode, so the final
                // expression also passes them to super.onOptionsItemSelected.
                handled = false;
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
            }
            break;
            case R.id.repeat_mode_off: {
                // Repeat choices are applied only when a playlist exists. Without one they are
                // left to the base class.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            default: {
                handled = false;
            }
            break;
        }

        // super is consulted only for items this switch did not handle, or marked as unhandled.
        return handled || super.onOptionsItemSelected(item);
    }
    //endregion

    //region Context Menu
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each added entry's item id is the row position and its group id names the action: 6
        // track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
        // onContextItemSelected decodes the group and uses the item id as the row. A row whose
        // item is null gets a generic header and no track-info entry.
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as the flag, so devices reporting no
            // phone type do not get it.
            if(ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // An item id of -1 carries no row, so it goes straight to the base class.
        int itemId = item.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch(item.getGroupId()) {
            // Groups 1 to 3 equal the three permission request codes. With write-settings access
            // the storage-permission step runs next; without it the user is first sent to the
            // write-settings screen, and onActivityResult resumes the chain.
            case 1: {
                if(ringtoneMenuEnabled) {
                    if(canWriteSettings()) {
                        ensureStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE, itemId);
                    }
                }
            }
            break;
            case 2: {
                if(notificationMenuEnabled) {
                    if(canWriteSettings()) {
                        ensureStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND, itemId);
                    }
                }
            }
            break;
            case 3: {
                if(alarmMenuEnabled) {
                    if(canWriteSettings()) {
                        ensureStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND, itemId);
                    }
                }
            }
            break;
            case 4: {
                if(shareMenuEnabled) {
                    // Shares the selected row's buildTrackLabel text, or the app-name fallback
                    // when that label is empty. A missing item or playlist shows an error toast
                    // and starts nothing.
                    Intent intent = null;
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if(selectedItem != null) {
                            String text = buildTrackLabel(selectedItem);
                            if(text.length() == 0) {
                                String showTitle = AppNameHelper.getName(this, themeIndex);
                                text = getString(R.string.listening_to, showTitle);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;
            case 6: {
                // The item is only recorded here. showDialog calls onPrepareDialog for the
                // progress dialog, and that is where the metadata fetch actually starts.
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if(selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingTrackInfoItem = selectedItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
            }
            break;
            case 11: {
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if(selectedItem != null) {
                        // Only cacheable, non-live items are downloaded. Group 11 asks for
                        // autoplay after the download and group 12 does not; without a bound cache
                        // service the same request goes out as a DOWNLOAD intent with FROM_URI and
                        // AUTOPLAY extras.
                        if(selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.download(selectedItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.garvevo.chtrasschilat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvevo.chtrasschilat.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.garvevo.chtrasschilat.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                }
            }
            break;
            case 12: {
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if(selectedItem != null) {
                        if(selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.download(selectedItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.garvevo.chtrasschilat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvevo.chtrasschilat.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.garvevo.chtrasschilat.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
            }
            break;
            case 13: {
                // Cancelling needs the bound cache service, and it is sent only while the entry's
                // status is DOWNLOADING. The cancel intent goes to FileDownloader through the
                // cache service's own context.
                if(playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if(selectedItem != null) {
                        String url = selectedItem.url;
                        if(audioCacheService.cacheMap != null && url != null && url.length() > 0) {
                            CacheItem.Status status = audioCacheService.cacheMap.getStatus(url);
                            if(status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING) {
                                Intent intent = new Intent("com.garvevo.chtrasschilat.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.garvevo.chtrasschilat.extra.FROM_URI", url);
                                audioCacheService.startService(intent);
                            }
                        }
                    }
                }
            }
            break;
            case 14: {
                // Groups 14 and 15 both play the chosen row through playTrack.
                playTrack(itemId);
            }
            break;
            case 15: {
                playTrack(itemId);
            }
            break;
            case 16: {
                // Pause and stop are honoured only when the row is the service's current track in
                // this same playlist. The resume position and resume-on-start are cleared first,
                // so a later start begins fresh.
                if(audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                    audioService.resumePosition = 0;
                    audioService.setResumeOnStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case 17: {
                if(audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                    audioService.resumePosition = 0;
                    audioService.setResumeOnStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case 18: {
                if(audioService != null && playlist != null) {
                    boolean refresh;
                    // For the live track, restart seeks the service to 0 and zeroes the cached
                    // progress. For any other row, only the cached progress is zeroed, and only
                    // when the cache service is bound. The list is redrawn only when something
                    // changed.
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeOnStart(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getCacheKey(itemId), 0);
                        }
                        refresh = true;
                    } else if(audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getCacheKey(itemId), 0);
                        refresh = true;
                    } else {
                        refresh = false;
                    }
                    if(refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 19: {
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if(selectedItem != null) {
                        // Deletion goes to the bound cache service directly, or as a DELETE intent
                        // carrying FROM_URI when it is not bound.
                        if(audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.url);
                        } else {
                            Intent intent = new Intent("com.garvevo.chtrasschilat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvevo.chtrasschilat.extra.FROM_URI", selectedItem.url);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            default: {
                handled = super.onContextItemSelected(item);
            }
            break;
        }
        return handled;
    }
    //endregion

    //region Broadcast Receivers
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this playlist, so another
            // activity's playback cannot move these controls.
            if (isPlayingThisPlaylist()) {
                if ("com.garvevo.chtrasschilat.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.garvevo.chtrasschilat.extra.STATE");
                    intent.getIntExtra("com.garvevo.chtrasschilat.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or is not the name of an
                    // AudioService.State constant.
                    AudioService.State state = AudioService.State.valueOf(stateName);
                    switch (state) {
                        case Preparing: {
                            if (audioService != null) {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }
                            // updatePlayPauseButtons re-checks the playlist match before showing
                            // pause. Preparing also resets the seek bar and time to 0:00, and
                            // blinking is stopped.
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        }
                        break;
                        case Playing: {
                            refreshControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                        }
                        break;
                        case Paused: {
                            // Paused keeps the current position and blinks the time text until
                            // another state stops it.
                            updatePlayPauseButtons(false);
                            startBlinking();
                        }
                        break;
                        case Stopped: {
                            // seekBar is null after onStop and is looked up again so the reset
                            // still shows.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // Stopped blanks the title only when it holds real text. The no_track
                            // placeholder is left in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                        default:
                            break;
                    }
                    // Redrawn after every state change so the rows show the new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.garvevo.chtrasschilat.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Positions are applied only while the seek bar is known. A missing
                        // SEEK_POSITION extra reads as 0 and shows 0:00.
                        int seekPosition = intent.getIntExtra("com.garvevo.chtrasschilat.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String text = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(text);
                    }
                } else if ("com.garvevo.chtrasschilat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.garvevo.chtrasschilat.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track placeholder. A real text that
                    // arrives while the service is Stopped and a real title is already showing is
                    // blanked instead, e.g. "Song A" over "Song B" becomes "".
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.State serviceState = audioService.getState();
                            if (serviceState == AudioService.State.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.garvevo.chtrasschilat.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.garvevo.chtrasschilat.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title text. A missing message leaves the title
                    // unchanged.
                    String errorMessage = intent.getStringExtra("com.garvevo.chtrasschilat.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevo.chtrasschilat.Audio154567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean restartPlayback = true;
                // && binds tighter than ||, so this reads as: no service, or a service holding a
                // different playlist. E.g. a service playing another activity's list gives false,
                // and the loaded playlist is not pushed to it here.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    restartPlayback = false;
                }
                // The persisted modes overwrite whatever the saved playlist carried, so the list
                // matches the indicators.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio154567_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio154567.this.playlist = loadedPlaylist;
                    Audio154567.this.playlist.repeatMode = repeatMode;
                    Audio154567.this.playlist.playlistMode = shuffleMode;
                    // syncPlaylist moves the service's current track onto the new list and hands
                    // the list to the service when both describe the same playlist.
                    syncPlaylist(Audio154567.this.playlist);
                    refreshList();
                    updateModeIndicators();
                    // Writes the list back with the updated modes. savePlaylist first makes it the
                    // manager's current playlist.
                    savePlaylist();
                    if (restartPlayback) {
                        audioService.setPlaylist(Audio154567.this.playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshControls();
                    // A paused service restarts the time blink for the newly installed list.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.garvevo.chtrasschilat.Audio154567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved copy could not be used, so the playlist is rebuilt from resources.
                // That expansion reports back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.garvevo.chtrasschilat.Audio154567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restartPlayback = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    restartPlayback = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio154567_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // Same installation steps as LOADED, but no save follows here because
                    // expandPlaylist asked the manager to save after expanding.
                    Audio154567.this.playlist = expandedPlaylist;
                    Audio154567.this.playlist.repeatMode = repeatMode;
                    Audio154567.this.playlist.playlistMode = shuffleMode;
                    syncPlaylist(Audio154567.this.playlist);
                    refreshList();
                    updateModeIndicators();
                    if (restartPlayback) {
                        audioService.setPlaylist(Audio154567.this.playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner is hidden whether or not a playlist arrived.
                hideRefreshProgress();
            } else if ("com.garvevo.chtrasschilat.Audio154567.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.garvevo.chtrasschilat.Audio154567.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the screen, by hiding the spinner. valueOf throws
                // when the STATUS extra names no PlaylistStatus constant.
                String statusValue = intent.getStringExtra("com.garvevo.chtrasschilat.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevo.chtrasschilat.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.garvevo.chtrasschilat.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    //endregion

    //region Audio Service
    private boolean isPlayingThisPlaylist() {
        // Central guard used by the receivers, controls and buttons. Whether two playlists count
        // as the same is decided by Playlist.isSameAs.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A request to show the playing state is downgraded when the service is on another
        // playlist, so play stays visible. Exactly one of play and pause is shown whenever both
        // views exist.
        if(isPlaying) {
            isPlaying = isPlayingThisPlaylist();
        }
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, then adds the URL when
     * shareable. E.g. title Song, artist A, no album, year 1999 gives "Song (A, 1999)". With no
     * title only the URL is used, without metadata. A null item gives an empty label. The result
     * is always wrapped in the listening_to format.
     */
    private String buildTrackLabel(AudioItem item) {
        String text = "";
        if(item != null) {
            text = item.title;
            if(text == null || text.length() <= 0) {
                text = item.url;
                if(text == null || text.length() <= 0) {
                    text = "";
                } else {
                    text = item.url;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist;
                if(artist != null && artist.length() > 0) {
                    showArtist = true;
                } else {
                    showArtist = false;
                }
                boolean showAlbum;
                if(album != null && album.length() > 0) {
                    showAlbum = true;
                } else {
                    showAlbum = false;
                }
                boolean showYear;
                if(year != null && year.length() > 0) {
                    showYear = true;
                } else {
                    showYear = false;
                }
                if(showArtist || showAlbum || showYear) {
                    text = text + " (";
                    if(showArtist) {
                        text = text + artist;
                        if(showAlbum) {
                            text = text + ", " + album;
                        }
                        if(showYear) {
                            text = text + ", " + year;
                        }
                    } else {
                        if(showAlbum) {
                            text = text + album;
                            if(showYear) {
                                text = text + ", " + year;
                            }
                        } else {
                            if(showYear) {
                                text = text + year;
                            }
                        }
                    }
                    text = text + ")";
                }
                if(item.hasShareableUrl()) {
                    if(text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void refreshControls() {
        // The seek bar is looked up again on every refresh because onStop nulls it. It stays
        // disabled unless the service is playing this playlist; the null check on audioService is
        // also covered by that call.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The seek bar's max is set to the duration, so progress values from the
                    // service and from progressUpdater map straight onto it.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when trackTitleView was cleared,
                    // which onStop and playTrack do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 means the position is unknown and is shown as 0:00. The duration below is
                    // treated the same way.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String text = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(text);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String text = TimeFormatter.format(duration);
                        setTotalTimeText(text);
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // progressUpdater runs one second later and keeps re-posting itself while
                        // the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A SeekBar holds one change listener, so each refresh replaces the previous one.
                // Only user drags seek, only while this playlist is playing, though the time text
                // follows the thumb whenever the service is set.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String text = TimeFormatter.format(progress);
                                setCurrentTimeText(text);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow the service's actual playing flag, not the broadcast that led
                // here.
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    private void setCurrentTimeText(String currentTime) {
        // The time views are looked up lazily and cached, because position updates arrive every
        // second.
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when no view exists, so onSaveInstanceState and the Stopped
        // and now-playing checks see the latest text.
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    //endregion

    //region Audio Cache Service
    private boolean hasCachedFile(String url) {
        // True only when the cache service is bound, the URL is non-empty and a file exists at the
        // path the cache service derives from the URL.
        return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getFilePath(url)).exists();
    }
    //endregion

    //region Ringtone
    private String getSoundTypeName(int ringtoneType) {
        String typeName;
        // Gives the user-facing name for the three RingtoneManager types. Any other value throws
        // IllegalArgumentException; setItemAsSound is only called with these three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
            }
            break;
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
            }
            break;
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
            }
            break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return typeName;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
        // makes this false.
        return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        boolean hasPermission;
        // Settings.System.canWrite exists from API 23 (M). Below that, write-settings access is
        // treated as granted.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        // onActivityResult and onRequestPermissionsResult read the request code (1 to 3) and the
        // playlist position back.
        pendingPosition = position;
        // The dialog's OK opens the system write-settings screen for this package. Cancel, any
        // other button or dismissing clears both pending values, which ends the chain.
        DialogInterface.OnClickListener onDialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garvevo.chtrasschilat"));
                        // 50 is the request code onActivityResult matches to resume the chain.
                        startActivityForResult(intent, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                    break;
                    default: {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener onDialogCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onDialogClickListener, onDialogCancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onDialogClickListener, DialogInterface.OnCancelListener onDialogCancelListener) {
        // One click listener serves both buttons and switches on which button was pressed. The
        // cancel listener covers back-press and outside taps.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onDialogClickListener).setNegativeButton(android.R.string.cancel, onDialogClickListener).setOnCancelListener(onDialogCancelListener).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The decision comes from canWriteSettings rather than resultCode. With access now granted
        // and both pending values intact, the storage-permission step continues. Without access
        // both are cleared.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingPosition != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setItemAsSound(int position, int soundType) {
        // Needs mounted external storage. A live stream is refused with a message naming the sound
        // type, and a ringtone is refused on devices without telephony. Otherwise
        // SetRingtoneService gets the item, the playlist folder and the type, and its outcome
        // comes back to SetRingtoneReceiver.
        String storage = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storage)) {
            AudioItem chosenItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    chosenItem = playlist.getItem(position);
                }
                if (chosenItem != null) {
                    if (chosenItem.type.isLiveStream()) {
                        String typeName = getSoundTypeName(soundType);
                        String text = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garvevo.chtrasschilat.SetRingtoneService.AUDIO_ITEM", chosenItem);
                        intent.putExtra("com.garvevo.chtrasschilat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garvevo.chtrasschilat.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String cannotSet = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, cannotSet, Toast.LENGTH_LONG).show();
        }
    }
    //endregion

    //region Permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 map to ringtone, notification and alarm, and act on pendingPosition only
        // when the first result is granted. The pending values are cleared afterwards whatever the
        // outcome.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    private void ensureStoragePermission(final int requestCode, final int position) {
        // The pending values are recorded first so onRequestPermissionsResult knows which row and
        // sound type to act on. E.g. group 2 on row 4 gives code 2 and later setItemAsSound(4,
        // TYPE_NOTIFICATION).
        pendingRequestCode = requestCode;
        pendingPosition = position;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, a confirm dialog comes before the request.
            // Otherwise the request is made directly with the same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onDialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode was set to requestCode at the top of
                                // ensureStoragePermission. Reusing it keeps the request code equal
                                // to the menu group unless the dialog was cancelled first.
                                ActivityCompat.requestPermissions(Audio154567.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                            break;
                            default: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onDialogCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onDialogClickListener, onDialogCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // With permission already granted the action runs at once, and the pending values are
            // cleared since no callback will follow.
            switch (requestCode) {
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE: {
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND: {
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND: {
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                }
                break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }
    //endregion

    //region Resources
    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll offset. OK and cancel both clear
        // showingTrackInfo so a recreation does not reopen it.
        Dialog dialog = null;
        android.support.v7.app.AlertDialog.Builder builder = null;
        switch(id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            break;
            case TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the fetch only when one is running.
                // removeDialog makes the next showDialog build a fresh dialog through
                // onCreateDialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio154567.this.trackInfoTask != null) {
                            Audio154567.this.trackInfoTask.cancel(true);
                            Audio154567.this.trackInfoTask = null;
                            Audio154567.this.pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
            }
            break;
            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every show, so the info dialog is refilled from the trackInfo
        // fields each time. Every empty field hides its heading, line and text together.
        if(id == TRACK_INFO_DIALOG) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        // A missing title shows a fixed placeholder instead of a blank.
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out. An
                            // immediate scrollTo would act on the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == TRACK_INFO_PROGRESS_DIALOG) {
            final AudioItem pendingItem = pendingTrackInfoItem;
            if(pendingItem != null) {
                // A live stream's metadata is fetched only when its URL differs from the last one
                // that failed. A known-failing URL goes straight to an info dialog with empty
                // stream data.
                if (pendingItem.type.isLiveStream()) {
                    if (isNewBadHtml(pendingItem.url)) {
                        pendingTrackInfoItem = pendingItem;
                        StreamMetadataTask streamTask = new StreamMetadataTask(new ShoutcastInfoListener() {
                            @Override
                            public void onShoutcastInfoLoaded(ShoutcastInfo shoutcastInfo) {
                                showTrackInfoAsync(pendingItem, shoutcastInfo);
                            }

                            @Override
                            public void onShoutcastInfoError(Throwable error) {
                                // The failing URL is remembered so the next request for the same
                                // stream skips the fetch.
                                lastBadHtml = pendingItem.url;
                                showTrackInfoAsync(pendingItem, ShoutcastInfo.empty());
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{pendingItem.url});
                    } else {
                        showTrackInfoAsync(pendingItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = pendingItem;
                    TrackInfoFetchListener listener = new TrackInfoFetchListener() {
                        @Override
                        public void onTrackInfoAvailable(final String title, final String album, final String artist, final String year) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // Fetch callbacks post the UI work through handler, which belongs to
                            // the thread that created the activity.
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                        // An empty fetched title falls back to the playlist item's
                                        // own title. The stream-metadata text is cleared because
                                        // this is not a live stream.
                                        trackInfoTitle = (title != null && title.length() > 0) ? title : pendingItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = pendingItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onTrackInfoError(Throwable error) {
                            showTrackInfoAsync(pendingItem, ShoutcastInfo.empty());
                        }
                    };
                    if (pendingItem.isAsset()) {
                        AssetFetchTask assetTask = new AssetFetchTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String filename = pendingItem.url;
                            String folder = playlist.folder;
                            // Assets are opened relative to the playlist folder when one is set,
                            // e.g. folder "audio" and url "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                        showTrackInfo(pendingItem, ShoutcastInfo.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live nor assets are fetched from their URL. Both
                        // tasks report through the same listener.
                        UrlFetchTask urlTask = new UrlFetchTask(listener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{pendingItem.url});
                    }
                }
            } else {
                // With no pending item, e.g. after cancellation, the progress dialog is simply
                // removed.
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }

    void showTrackInfoAsync(final AudioItem pendingItem, final ShoutcastInfo shoutcastInfo) {
        // The task and pending item are cleared right away, so a recreation in between will not
        // restart the fetch. The dialog work itself is posted to the handler.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    showTrackInfo(pendingItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(pendingItem.url);
                }
            });
        }
    }

    private boolean isNewBadHtml(String url) {
        // True only for a non-null URL that differs from the last failing one. A null URL gives
        // false.
        boolean newItem = false;
        if(url != null) {
            if(!url.equals(lastBadHtml)) {
                newItem = true;
            }
        }
        return newItem;
    }

    private void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        // Stream details are used only for an info object other than the one ShoutcastInfo.empty()
        // returns. The title becomes the item title, two line breaks, then the stream title. The
        // text lists status, current and unique listeners, peak, maximum and bitrate, one per
        // line.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            StringBuilder builder = new StringBuilder();
            String nl = System.getProperty("line.separator");
            if (shoutcastInfo.getTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + shoutcastInfo.getTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status reads as online and zero as offline.
            if(shoutcastInfo.status != 0) {
                shoutcastText = getString(R.string.metadata_status_online);
            } else {
                shoutcastText = getString(R.string.metadata_status_offline);
            }
            shoutcastText = builder.append(shoutcastText).append(nl).append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(nl).append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)).append(nl).append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)).append(nl).append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Live-stream info has no tag data, so artist, album and year are cleared and their
        // sections hide in onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    //endregion

    //region Services and Connections
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's serviceRef. serviceBound is set only now, and
            // playTrack uses it to decide between binding and refreshing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshControls();
            if(audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            if(playlist != null && audioService != null) {
                Playlist plService = audioService.getPlaylist();
                if(plService != null && plService.size() != 0) {
                    // If the service already holds the same playlist, its instance is adopted, so
                    // the list and the service share one object and one cursor. If the service has
                    // no or an empty playlist, this activity's list is handed over. Either way the
                    // resume position is cleared.
                    if(playlist.isSameAs(plService)) {
                        playlist = plService;
                        audioService.resumePosition = 0;
                        audioService.setResumeOnStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(plService);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeOnStart(false);
                }
                // A pending refresh starts the first track once the service is available.
                if(refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes. audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // The cache service keeps one index file loaded at a time. If another file is loaded,
            // this activity's file is queued as pendingLoadFileName and the current one is saved
            // first. If this file is already loaded, the queue is cleared. If none is loaded, this
            // file is loaded directly.
            if("Audio154567_cache.dat".length() > 0) {
                if(audioCacheService.currentFileName != null && audioCacheService.currentFileName.length() != 0) {
                    if(!"Audio154567_cache.dat".equals(audioCacheService.currentFileName)) {
                        audioCacheService.pendingLoadFileName = "Audio154567_cache.dat";
                        audioCacheService.startSave(audioCacheService.currentFileName);
                    } else {
                        audioCacheService.pendingLoadFileName = "";
                    }
                } else {
                    audioCacheService.startLoad("Audio154567_cache.dat");
                }
            }
            // The activity is assigned before execute because doInBackground reads everything
            // through that field.
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio154567.this;
            cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // Drops the cache observer together with the binding flag.
            cacheObserver = null;
        }
    };
    //endregion

    //region Inner Classes
    final class CacheStatusTask extends AsyncTask {
        @Override
        protected final void onCancelled() {
        }

        Audio154567 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            if(activity.playlist != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Cached files count as readable when storage is mounted read-write or read-only.
                boolean filesAccessible = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);

                boolean isConnected = ConnectivityChecker.isConnected();
                if(activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceStreamItem;
                    if(isPlayingThisPlaylist) {
                        serviceStreamItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, URLs are compared against
                        // AudioItem.empty() instead of a real track.
                        serviceStreamItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String streamUrl = item.url;
                            boolean isSameUrl;
                            if(serviceStreamItem != null && item.url != null && serviceStreamItem.url != null) {
                                // URLs are normalized and compared without case, so two spellings
                                // of one stream count as the current track.
                                isSameUrl = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(serviceStreamItem.url));
                            } else {
                                isSameUrl = false;
                            }
                            if(activity.audioCacheService.isDownloading(streamUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(streamUrl);
                                // A downloaded flag is cleared when its file is missing or storage
                                // is unreadable.
                                if(cacheItem.downloaded && !(filesAccessible && activity.hasCachedFile(streamUrl))) {
                                    activity.audioCacheService.setDownloaded(streamUrl, false);
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued entries restart their download once a connection is
                                // available, limited to cacheable, non-live items.
                                if(isConnected && status == CacheItem.Status.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else if((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isPlayingThisPlaylist || !isSameUrl)) {
                                    activity.audioCacheService.setStatus(streamUrl, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status is set from the service on every pass:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if(isPlayingThisPlaylist && isSameUrl) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(streamUrl, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(streamUrl, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(streamUrl, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded-flag check runs.
                    int count = activity.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String streamUrl = item.url;
                            if(activity.audioCacheService.isDownloading(streamUrl) && activity.audioCacheService.getItem(streamUrl).downloaded && !(filesAccessible && activity.hasCachedFile(streamUrl))) {
                                activity.audioCacheService.setDownloaded(streamUrl, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The redraw is skipped after cancellation, so a late result does not touch a stopped
            // activity's list.
            Boolean changed = (Boolean)o;
            if(!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    //endregion

    //region PlaylistItemListener
    @Override
    public void onItemSelected(int position) {
        // Negative positions, such as -1 for a row no longer in the adapter, are ignored.
        if(position >= 0) {
            playTrack(position);
        }
    }

    private void playTrack(final int position) {
        if (playlist != null) {
            // The local cursor moves first, so the service receives the playlist already pointing
            // at the chosen track.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem startItem;
        if (adapter != null) {
            // The item is read from the adapter's playlist. Nothing plays unless that list has an
            // item at this position and the service is set.
            startItem = adapter.playlist != null ? adapter.playlist.getItem(position) : null;
        } else {
            startItem = null;
        }
        if (startItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeOnStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garvevo.chtrasschilat.extra.TRACK_INDEX", position);
            startService(intent);
            // trackTitleView is cleared so the next refreshControls rewrites the title from the
            // service.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the controls. Otherwise they are refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }
    //endregion

    //region Playlist Management
    private void showRefreshProgress() {
        // With the refresh item present, the spinner is shown as its action view. Without it,
        // showProgress records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            showProgress = false;
        } else {
            showProgress = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            // Clears the flag even when no menu item exists, so a deferred request is dropped too.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        showProgress = false;
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the manager to read the saved JSON if it is not older than the given age. The
        // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.garvevo.chtrasschilat.Audio154567.PlaylistManager.action.LOAD", null, this, Audio154567_PlaylistManager.class);
        intent.putExtra("com.garvevo.chtrasschilat.PlaylistManager.extra.FILENAME", "Audio154567_playlist.json");
        intent.putExtra("com.garvevo.chtrasschilat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.garvevo.chtrasschilat.Audio154567.PlaylistManager.action.SAVE", null, this, Audio154567_PlaylistManager.class);
        intent.putExtra("com.garvevo.chtrasschilat.PlaylistManager.extra.FILENAME", "Audio154567_playlist.json");
        // The playlist reaches the manager through its static current-playlist slot, not through
        // the intent. That slot must be set before startService.
        Audio154567_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.garvevo.chtrasschilat.Audio154567.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio154567_PlaylistManager.class);
        // The manager's current playlist is seeded with an expander-built shell carrying the path,
        // modes and class name. The manager fills it from the four resource arrays whose ids go in
        // the extras, then saves because SAVE_AFTER_EXPANDING is true.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio154567/playlist_623390_550641_154567";
        expander.expansion = Playlist.Expansion.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio154567_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.garvevo.chtrasschilat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio154567_track_files);
        intent.putExtra("com.garvevo.chtrasschilat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio154567_track_titles);
        intent.putExtra("com.garvevo.chtrasschilat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio154567_track_descriptions);
        intent.putExtra("com.garvevo.chtrasschilat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio154567_track_types);
        intent.putExtra("com.garvevo.chtrasschilat.PlaylistManager.extra.FILENAME", "Audio154567_playlist.json");
        intent.putExtra("com.garvevo.chtrasschilat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void refreshList() {
        if(recyclerView != null) {
            // The adapter is created once and given the new playlist on later calls, so the
            // RecyclerView keeps its adapter instance.
            if(recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                // Scrolls to the row stored by saveListPosition, or 0 when none was saved.
                int index = prefs.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if(refreshPending && playlist != null && audioService != null) {
                Playlist plService = audioService.getPlaylist();
                boolean isPlayingThisPlaylist = playlist.isSameAs(plService);
                // Reads as: stopped, or (paused and on another playlist). In either case a pending
                // refresh starts the first track, and the flag is cleared whether or not it
                // played.
                if(audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    private void saveListPosition() {
        if(layoutManager != null) {
            // The first fully visible row is stored. When no row is fully visible, -1 is stored as
            // 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }
            // getPreferences is private to this activity. The shuffle and repeat modes live in the
            // separately named preferences file.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if(edit != null) {
                    edit.putInt("listIndex", index);
                    if(playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    // Carries the service's current track over to a freshly loaded playlist and hands it to the service.
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            // Nothing is synced while the service has no playlist, but the list is still handed to
            // the service below.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // current reads the field, not the parameter. Both callers pass the field, so it
                // is the same object.
                Playlist current = this.playlist;
                boolean same;
                if (current == servicePlaylist) {
                    same = true;
                } else if (current != null) {
                    // Counts as the same when it is the identical instance or when every listed
                    // field is equal through ObjectHelper.equal.
                    same = ObjectHelper.equal(servicePlaylist.path, current.path) && ObjectHelper.equal(servicePlaylist.className, current.className)
                            && ObjectHelper.equal(servicePlaylist.expansion, current.expansion) && ObjectHelper.equal(servicePlaylist.folder, current.folder)
                            && ObjectHelper.equal(servicePlaylist.playlistMode, current.playlistMode) && ObjectHelper.equal(servicePlaylist.lastModified, current.lastModified)
                            && ObjectHelper.equal(servicePlaylist.repeatMode, current.repeatMode) && ObjectHelper.equal(servicePlaylist.currentIndex, current.currentIndex)
                            && ObjectHelper.equal(servicePlaylist.items, current.items) && ObjectHelper.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                } else {
                    same = false;
                }
                if (!same) {
                    // A service on a different playlist is left untouched. Returning here also
                    // skips setPlaylist at the end.
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's cursor is kept when it still points at the service's current
                    // item. Otherwise the new list is searched by equals and then by URL ignoring
                    // case. E.g. a track that moved from row 3 to row 5 after expansion ends at 5.
                    if (index == -1 || !AudioItem.matches(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (playlist.items != null) {
                                int size = playlist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(playlist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = currentItem.url;
                                if (playlist.items != null && url != null) {
                                    int size = playlist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(playlist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index outside the new list, e.g. 7 in a 5-item list, leaves the cursor
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list reports what the service is doing.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
        }
    }
    //endregion

    //region Handlers and Runnables
    private void startBlinking() {
        // The running flag keeps a second chain from starting. The first toggle comes one interval
        // after this call.
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    private void stopBlinking() {
        // Needs the time view as well as the blinker. It leaves the time visible so a stop never
        // freezes it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run flips the time text between visible and invisible. blinkVisible holds which state
     * comes next.
     */
    private BlinkRunnable blinker = new BlinkRunnable(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run () {
            // Polls the position once a second while the service plays. The chain stops when
            // playback stops or when onStop nulls seekBar.
            if(audioService != null) {
                if(seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // An unknown position of -1 shows 0:00.
                    if(seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String text = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(text);
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    //endregion

    //region Permissions
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE = 1;
    /**
     * The three request codes 1 to 3 equal the context-menu groups, so onContextItemSelected
     * passes the group number straight through as the code.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND = 3;
    //endregion

    //region Activity Dialogs
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids for showDialog and onCreateDialog. They share values with the permission codes but are
     * separate number spaces.
     */
    static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    //endregion

    //region Member Variables
    private static boolean sFirstRun = true;
    /**
     * Static, so every instance of this activity uses the same helper.
     */
    private static AndromoActivity.ParentHelper sParentHelper = new AndromoActivity.ParentHelper();
    private int toolbarColor;
    /**
     * Last text put in the title slot. It is saved and restored, and compared against the no_track
     * placeholder.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The reconciliation pass started on cache connection. onStop cancels it and clears the field.
     */
    private CacheStatusTask cacheStatusTask;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, applied after layout in onPrepareDialog and reset to 0 for
     * each new fetch.
     */
    int trackInfoScrollY;
    /**
     * The track-info fields are written by fetch callbacks and showTrackInfo, read by
     * onPrepareDialog and carried across recreation in the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a metadata fetch is pending. It is saved as a parcelable so a recreated
     * activity can restart the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The fetch in progress, which the progress dialog's cancel and onDestroy abort.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last live-stream URL whose metadata fetch failed, which isNewBadHtml compares against.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist goes through the manager service. It controls saving in onStop, the
     * restart reload and the refresh action.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null when the refresh item was removed or the menu is not built yet. The spinner calls then
     * fall back to showProgress.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request waiting for the menu. It is saved across recreation and applied in
     * onCreateOptionsMenu.
     */
    private boolean showProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It follows playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be shown. It is saved so onCreate treats the dialog
     * as still open.
     */
    boolean showingTrackInfo;
    private CacheObserver cacheObserver;
    /**
     * The seek bar and title views are nulled in onStop and looked up again lazily on the next
     * use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int themeIndex = -1;
    /**
     * -1 in both pending fields means no ringtone or sound request is in progress.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Initial tints only, overwritten by applyThemeColors during onCreate when a toolbar theme
     * exists.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBindRequested turns true when bindService is called and serviceBound when the
     * connection arrives. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the context-menu entries and their handlers.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Which visibility the next blink applies. It starts false, so the first blink hides the time.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it, and the
     * fetch callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    //endregion
}
