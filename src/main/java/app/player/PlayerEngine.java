/*
 * Contract between the app and a playback backend. It covers one main stream driven by source,
 * play, pause, seek and stop, plus a separate picture-in-picture stream. Volume uses a 0-100
 * scale, and audio and subtitle tracks are addressed by integer index, with track lists returned
 * as JSON strings. BasePlayer supplies shared state and default behaviour for implementations.
 */
package app.player;

public interface PlayerEngine {
    void prepare();
    
    void stop();

    void release();

    void releasePip();

    void play();

    void pause();

    void reload();

    boolean isPlaying();

    void setVideoSource(String source);

    String getSourceName();
    
    int getCurrentPosition();

    int getVideoDuration();

    /**
     * Milliseconds buffered ahead of the playback position.
     */
    int getBufferLength();

    void seekTo(int seekPos);

    float getFrameRate();

    int getVolume();

    void setVolume(int value);

    void playPip(String pipUrl);

    int getVideoWidth();

    int getVideoHeight();
    
    String getVideoBitrate();

    String getAudioTrackLabel();

    int getAudioTrack();
    
    void selectAudioTrack(int index);
    
    String getAudioTracks();

    int getSubtitleTrack();
    
    String getSubtitleTracks();
    
    void selectSubtitleTrack(int index);
    
    void deselectTrack(int index);

    int getBufferSize();
}
