/*
 * Shared base for player engines, holding the current source URL, selected track indices, restart
 * bookkeeping and buffer durations copied from the PlayerManager singleton when an engine is
 * constructed. Subclasses supply setVideoSource and the playback calls. reload replays
 * getSourceUrl through setVideoSource, so it depends on sourceUrl still being set, which the base
 * stop clears. Volume is persisted as a string under "volume_level" in the main activity's private
 * preferences.
 */
package app.player;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvivan.ott_play.MainActivity;
import com.fenvivan.ott_play.PlayerManager;

public abstract class BasePlayer implements PlayerEngine {
    protected String sourceUrl;

    protected int audioTrackIndex = -1;
    protected int subtitleTrackIndex = -1;
    protected int lastErrorType = -1;
    /**
     * MediaPlayerEngine clears this to 0 whenever video rendering starts.
     */
    protected int restartCount = 0;

    protected long lastRestartTime = 0;

    protected int bufferSize, maxBuffer, minBuffer, playbackBuffer;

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
        // After the base stop has run, sourceUrl is null and this passes null to setVideoSource.
        setVideoSource(getSourceUrl());
    }

    @Override
    public String getSourceName() {
        return null;
    }

    @Override
    public void setVolume(int volume) {
        final SharedPreferences prefs = MainActivity.getInstance().getPreferences(Context.MODE_PRIVATE);
        // commit() writes synchronously, so a read straight afterwards, as in
        // MediaPlayerEngine.onStandardPrepared, sees the new level.
        prefs.edit().putString("volume_level", String.valueOf(volume)).commit();
    }

    @Override
    public void deselectTrack(int index) {}

    @Override
    public int getBufferSize() {
        return bufferSize;
    }

    protected void loadSettings() {
        // The buffer durations (ms) are copied from PlayerManager at construction, and again by
        // ExoPlayerEngine.prepare before it rebuilds the player.
        bufferSize = PlayerManager.getInstance().bufferSize;
        maxBuffer = PlayerManager.getInstance().maxBuffer;
        minBuffer = PlayerManager.getInstance().minBuffer;
        playbackBuffer = PlayerManager.getInstance().playbackBuffer;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    protected class ChannelInfo {
        int rendererIndex, groupIndex, trackIndex;
        String title, formatId;

        public ChannelInfo(int rendererIndex, int groupIndex, int trackIndex, String title, String formatId) {
            this.rendererIndex = rendererIndex;
            this.groupIndex = groupIndex;
            this.trackIndex = trackIndex;
            this.title = title;
            this.formatId = formatId;
        }
    }
}
