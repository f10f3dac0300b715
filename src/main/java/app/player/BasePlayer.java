package app.player;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvivan.ott_play.MainActivity;
import com.fenvivan.ott_play.PlayerManager;

/**
 * Shared state for player engines. The track index fields use -1 to mean no track is recorded.
 */
public abstract class BasePlayer implements PlayerEngine {
    protected String sourceUrl;

    protected int audioTrackIndex = -1;
    protected int subtitleTrackIndex = -1;
    protected int lastTrackIndex = -1;
    protected int playbackState = 0;

    protected long startPosition = 0;

    protected int defaultWidth, defaultHeight, defaultTop, defaultLeft;

    /**
     * Settings load in the constructor, before any subclass field initialisers run, so an override
     * of loadSettings must not rely on subclass fields.
     */
    public BasePlayer() {
        loadSettings();
    }

    @Override
    public void stop() {
        sourceUrl = null;
    }

    @Override
    public abstract void setVideoSource(String source);

    @Override
    public void reload() {
        // Reopens whatever URL is current. After BasePlayer.stop() that URL is null.
        setVideoSource(getSourceUrl());
    }

    @Override
    public String getSourceName() {
        return null;
    }

    @Override
    public void setVolume(int volume) {
        final SharedPreferences prefs = MainActivity.getInstance().getPreferences(Context.MODE_PRIVATE);
        // commit() writes synchronously, so the level is stored before this returns. It is kept as
        // a string and parsed back with Integer.valueOf.
        prefs.edit().putString("volume_level", String.valueOf(volume)).commit();
    }

    @Override
    public void deselectTrack(int index) {}

    @Override
    public int getDefaultWidth() {
        return defaultWidth;
    }

    protected void loadSettings() {
        // The default geometry is copied from PlayerManager values once, at construction. Later
        // changes there are not picked up.
        defaultWidth = PlayerManager.getInstance().bufferSize;
        defaultHeight = PlayerManager.getInstance().maxBuffer;
        defaultTop = PlayerManager.getInstance().minBuffer;
        defaultLeft = PlayerManager.getInstance().playbackBuffer;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    protected class ChannelInfo {
        int id, position, count;
        String title, url;

        public ChannelInfo(int id, int position, int count, String title, String url) {
            this.id = id;
            this.position = position;
            this.count = count;
            this.title = title;
            this.url = url;
        }
    }
}
