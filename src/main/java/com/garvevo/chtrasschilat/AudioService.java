package com.garvevo.chtrasschilat;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Clients bind for queries and send the
 * play, pause, stop, previous and next actions with startService; every change is broadcast
 * (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED, ERROR).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * Where a track starts once prepared, used only while resume-on-start is set.
     */
    int resumePosition = 0;
    private boolean resumeOnStart = false;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private boolean prepared = false;
    private State state = State.Stopped;
    /**
     * The item the player was last given. It can differ from the playlist's current item when a
     * client moves the playlist's cursor without playing.
     */
    private AudioItem currentItem;
    private int playerType = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra("com.garvevo.chtrasschilat.extra.PLAYER_TYPE", playerType);
            if (getPlayAction().equals(action)) {
                play(intent.getIntExtra("com.garvevo.chtrasschilat.extra.TRACK_INDEX", -1));
            } else if (getPauseAction().equals(action)) {
                pause();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                if (playlist != null && playlist.previous()) {
                    changeTrack();
                }
            } else if (getNextAction().equals(action)) {
                if (playlist != null && playlist.next(Playlist.Advance.MANUAL)) {
                    changeTrack();
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        state = State.Stopped;
        super.onDestroy();
    }

    //region Actions
    public String getPlayAction() {
        return "com.garvevo.chtrasschilat.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.garvevo.chtrasschilat.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.garvevo.chtrasschilat.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.garvevo.chtrasschilat.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.garvevo.chtrasschilat.audio.action.NEXT";
    }

    /**
     * Plays the item at index (the playlist's current item when index is not valid). Play on the
     * paused item resumes it; play on the item already playing changes nothing.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = playlist.getCurrentItem();
        if (prepared && item != null && item.equals(currentItem) && (state == State.Paused || state == State.Playing)) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        startCurrentItem();
    }

    private void pause() {
        if (state == State.Playing && prepared) {
            player.pause();
            resumePosition = player.getCurrentPosition();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    /**
     * After previous or next moved the playlist: a stopped service only announces the new track,
     * otherwise the new track is played.
     */
    private void changeTrack() {
        resumePosition = 0;
        if (state == State.Stopped) {
            currentItem = playlist.getCurrentItem();
            sendTrackChanged();
        } else {
            startCurrentItem();
        }
    }

    /**
     * Prepares the playlist's current item: an asset from the playlist's folder, anything else
     * from its URL. onPrepared starts it.
     */
    private void startCurrentItem() {
        releasePlayer();
        currentItem = playlist != null ? playlist.getCurrentItem() : null;
        if (currentItem == null) {
            setState(State.Stopped);
            return;
        }
        // Preparing goes first: the screen blanks a new title that arrives while stopped.
        setState(State.Preparing);
        sendTrackChanged();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? currentItem.url : folder + "/" + currentItem.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(currentItem.url);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * Stopped is sent before ERROR, so the screen's Stopped handling clears the title first and
     * the error message then stays shown.
     */
    private void fail() {
        releasePlayer();
        setState(State.Stopped);
        Intent intent = new Intent("com.garvevo.chtrasschilat.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevo.chtrasschilat.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, getNowPlayingText()));
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }
    //endregion

    //region MediaPlayer listeners
    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (resumeOnStart && resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        mp.start();
        setState(State.Playing);
    }

    /**
     * ONE_TRACK plays the track again, ALL_TRACKS wraps after the last, OFF stops after the last
     * (the playlist's automatic advance decides).
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        resumePosition = 0;
        if (playlist != null && playlist.next(Playlist.Advance.AUTOMATIC)) {
            startCurrentItem();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }
    //endregion

    //region Broadcasts
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.garvevo.chtrasschilat.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevo.chtrasschilat.extra.STATE", newState.name());
        intent.putExtra("com.garvevo.chtrasschilat.extra.PLAYER_TYPE", playerType);
        sendBroadcast(intent);
    }

    private void sendTrackChanged() {
        Intent intent = new Intent("com.garvevo.chtrasschilat.broadcast.TRACK_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
        intent = new Intent("com.garvevo.chtrasschilat.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevo.chtrasschilat.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(intent);
    }
    //endregion

    //region Queries
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist is kept as given; its repeat mode becomes the service's.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null && playlist.repeatMode != null) {
            repeatMode = playlist.repeatMode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public void setResumeOnStart(boolean resumeOnStart) {
        this.resumeOnStart = resumeOnStart;
    }

    /**
     * Seeks a prepared track and broadcasts the position; before that, records where the next
     * started track begins.
     */
    public void seekTo(int position) {
        if (!prepared) {
            resumePosition = position;
            return;
        }
        player.seekTo(position);
        Intent intent = new Intent("com.garvevo.chtrasschilat.broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevo.chtrasschilat.extra.SEEK_POSITION", position);
        sendBroadcast(intent);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public boolean isPrepared() {
        return prepared;
    }

    public State getState() {
        return state;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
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

    /**
     * True while the current item is a live stream.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.type != null && currentItem.type.isLiveStream();
    }
    //endregion
}
