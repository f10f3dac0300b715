/*
 * Plays a main stream and an optional picture-in-picture stream with two android.media.MediaPlayer
 * instances, drawn on the main activity's two surfaces. setVideoSource stops and rebuilds the main
 * player, then prepares it asynchronously; the prepared callback applies the saved volume and
 * starts playback. Info, error and prepared events are forwarded to the page as integer codes
 * through sendToJs, with PiP codes shifted by 10000. Track queries and selection use positions in
 * getTrackInfo, guarded by SDK version checks. Building a new main player releases both players
 * first, so a new main source also ends any PiP stream.
 */
package app.player;

import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.fenvivan.ott_play.MainActivity;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayerEngine extends BasePlayer {
    /**
     * pipPlayer is created lazily by playPip and is null whenever no PiP stream is open.
     */
    private MediaPlayer standardPlayer = null,
                        pipPlayer = null;
    /**
     * Main player gain from 0.0 to 1.0; getVolume reports it on a 0-100 scale.
     */
    private float volume;
    /**
     * Last percentage from the buffering callback; it is reset to 0 for each new main player.
     */
    private int bufferedPercent;

    public MediaPlayerEngine() {
        initStandardPlayer();
    }

    /**
     * Counts over every entry of getTrackInfo; below Jelly Bean the track API is not called and
     * the count is 0.
     */
    private int countAudioTracks() {
        int audioTrackCount = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            for (int c = 0; c < standardPlayer.getTrackInfo().length; c++) {
                if (standardPlayer.getTrackInfo()[c].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                    audioTrackCount++;
            }
        }

        return audioTrackCount;
    }

    /**
     * Position of the first audio track in the full track list, or -1 when there is none or the
     * SDK is below Jelly Bean; getAudioTrackLabel numbers audio tracks from here.
     */
    private int findFirstAudioTrack() {
        int result = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            for (int c = 0; c < standardPlayer.getTrackInfo().length; c++) {
                if (standardPlayer.getTrackInfo()[c].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    result = c;
                    break;
                }
            }
        }

        return result;
    }

    private void initStandardPlayer() {
        Log.i("STREAMBOX", "initStdMain: " + standardPlayer);

        // release() also stops and frees the PiP player, so re-initialising the main player ends
        // PiP playback too.
        if (standardPlayer != null)
            release();
        standardPlayer = new MediaPlayer();

        standardPlayer.setDisplay(MainActivity.getInstance().getMainSurfaceView().getHolder());

        // The info listener is set only above Jelly Bean; on Jelly Bean and older,
        // onStandardPrepared sends the rendering-start code itself.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            standardPlayer.setOnInfoListener(this::onStandardInfo);
        }
        standardPlayer.setOnPreparedListener(this::onStandardPrepared);
        standardPlayer.setOnErrorListener(MediaPlayerEngine::onStandardError);
        bufferedPercent = 0;
        standardPlayer.setOnBufferingUpdateListener((mp, percent) -> bufferedPercent = percent);
    }

    private void initPipPlayer() {
        if (pipPlayer != null)
            return;

        Log.i("STREAMBOX", "initStdPip run...");
        pipPlayer = new MediaPlayer();

        pipPlayer.setDisplay(MainActivity.getInstance().getPipSurfaceView().getHolder());

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            pipPlayer.setOnInfoListener(MediaPlayerEngine::onPipInfo);
        }
        pipPlayer.setOnPreparedListener(MediaPlayerEngine::onPipPrepared);
        pipPlayer.setOnErrorListener(MediaPlayerEngine::onPipError);
    }

    private boolean onStandardInfo(MediaPlayer mp, int what, int extra) {
        Log.d("STREAMBOX", "STD onInfo what: " + what + " extra: " + extra);

        // Rendering start clears restartCount and lets the activity adjust the refresh rate.
        // Every info code is still forwarded to JS.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            restartCount = 0;
            MainActivity.getInstance().setAutoRefreshRate();
        }

        MainActivity.getInstance().sendToJs(what);

        return false;
    }

    private void onStandardPrepared(MediaPlayer mp) {
        volume = 1;

        // When the device volume is fixed (newer than Lollipop), the level saved under
        // "volume_level" (default "100") is applied to the player, and setVolume writes it back to
        // preferences. A saved "40" gives a gain of 0.4.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP
                && MainActivity.getInstance().getAudioManager().isVolumeFixed()) {
            int volumeLevel = Integer.valueOf(MainActivity.getInstance().getPreferences(Context.MODE_PRIVATE).getString("volume_level", "100"));
            setVolume(volumeLevel);
            volume = (float)volumeLevel / 100;
        }

        mp.start();

        // With no info listener on these versions, starting playback stands in for rendering
        // start: restartCount is reset and the rendering-start code goes to JS.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            restartCount = 0;
            MainActivity.getInstance().sendToJs(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START);
        }
    }

    /**
     * The extra code, not what, is sent to JS. Returning true marks the error handled, so
     * MediaPlayer does not go on to call a completion listener.
     */
    private static boolean onStandardError(MediaPlayer mp, int what, int extra) {
        Log.d("STREAMBOX", "STD onError what: " + what + " extra: " + extra);
        MainActivity.getInstance().sendToJs(extra);
        return true;
    }

    /**
     * PiP info codes are offset by +10000 so the page can tell them apart from main-player codes.
     */
    private static boolean onPipInfo(MediaPlayer mp, int what, int extra) {
        MainActivity.getInstance().sendToJs(what + 10000);
        return false;
    }

    private static void onPipPrepared(MediaPlayer mp) {
        // PiP audio is muted before each start.
        mp.setVolume(0, 0);
        mp.start();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
            MainActivity.getInstance().sendToJs(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START + 10000);
    }

    private static boolean onPipError(MediaPlayer mp, int what, int extra) {
        // PiP errors send the extra code minus 10000.
        MainActivity.getInstance().sendToJs(extra - 10000);
        return true;
    }

    @Override
    public int getVolume() {
        if (standardPlayer != null)
            return Math.round(volume * 100);

        return 100;
    }

    @Override
    public void selectSubtitleTrack(int index) {
        // A negative index turns subtitles off by deselecting the remembered subtitle track and
        // storing the negative value. A non-negative index is stored only if selectTrack succeeds,
        // and its failures are logged rather than thrown.
        if (index < 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                standardPlayer.deselectTrack(this.subtitleTrackIndex);
            }

            this.subtitleTrackIndex = index;
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                try {
                    standardPlayer.selectTrack(index);
                    this.subtitleTrackIndex = index;
                } catch (Throwable e) {
                    Log.e("STREAMBOX", "selectSubtitleTrack STANDART exception", e);
                }
            }
        }
    }

    @Override
    public void deselectTrack(int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            standardPlayer.deselectTrack(index);
        }
    }

    @Override
    public void release() {
        Log.i("STREAMBOX", "releaseSTD: " +standardPlayer);

        // PiP is freed first, then the main player, and both fields end null. Until setVideoSource
        // builds a new player, methods that use standardPlayer without a null check, such as
        // isPlaying or play, cannot be called.
        releasePip();

        if (standardPlayer != null) {
            standardPlayer.stop();
            standardPlayer.release();
        }

        if (pipPlayer != null) {
            pipPlayer.stop();
            pipPlayer.release();
        }

        standardPlayer = null;
        pipPlayer = null;
    }

    // Audio tracks as {"TI_array": [{"Index": ..., "Lang": ...}]}
    @Override
    public String getAudioTracks() {
        // Each "Index" is the track's position in the full getTrackInfo list, with video, audio
        // and subtitle tracks counted together, which is the value selectAudioTrack expects. Below
        // Jelly Bean the result is "{}".
        JSONObject JObject = new JSONObject();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            JSONArray JTrackInfoArray = new JSONArray();
            try {
                if (standardPlayer != null && standardPlayer.getTrackInfo() != null && standardPlayer.getTrackInfo().length > 0) {
                    for (int tr = 0; tr < standardPlayer.getTrackInfo().length; tr++) {

                        if (standardPlayer.getTrackInfo()[tr].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                            JSONObject JInnerObject = new JSONObject();

                            JInnerObject.put("Index", tr);
                            JInnerObject.put("Lang", standardPlayer.getTrackInfo()[tr].getLanguage());

                            JTrackInfoArray.put(JInnerObject);
                        }
                    }
                }
                JObject.put("TI_array", JTrackInfoArray);
            } catch (JSONException e) {
                Log.e("STREAMBOX", "JSONException in getAudioTracks ", e);
            }

        }

        return JObject.toString();
    }

    @Override
    public int getVideoDuration() {
        int duration = standardPlayer.getDuration();
        Log.d("STREAMBOX", "getVideoDuration - " + duration + " getVideoCurrentPos = " + getCurrentPosition());

        return duration;
    }

    /**
     * For example, a duration of 600000 ms at 50% buffered and position 120000 ms gives 300000 -
     * 120000 = 180000 ms. The max keeps the result at 0 or above, for instance when getDuration
     * reports -1 for a stream with no known duration.
     */
    @Override
    public int getBufferLength() {
        // The buffered part of the duration, less what has been played; nothing before an update.
        return Math.max(0, standardPlayer.getDuration() * bufferedPercent / 100 - standardPlayer.getCurrentPosition());
    }

    @Override
    public float getFrameRate() {
        float result = 0;

        try {
            // Reads formats only while playing on KitKat or later. All tracks are scanned, so the
            // last video track with a format wins; any exception is logged and the value found so
            // far (0 if none) is returned.
            if (isPlaying() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (standardPlayer != null && standardPlayer.getTrackInfo() != null && standardPlayer.getTrackInfo().length > 0) {
                    for (int tr = 0; tr < standardPlayer.getTrackInfo().length; tr++) {
                        if (standardPlayer.getTrackInfo()[tr].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {

                            if (standardPlayer.getTrackInfo()[tr].getFormat() != null) {
                                result = standardPlayer.getTrackInfo()[tr].getFormat().getInteger(MediaFormat.KEY_FRAME_RATE);
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("STREAMBOX", "getFrameRate exception.", e);
        }

        return result;
    }

    /**
     * Preparation happens in setVideoSource through prepareAsync, so this has no work to do.
     */
    @Override
    public void prepare() {}

    @Override
    public void setVideoSource(String url) {

        // This class's stop only halts playback and, unlike the base stop, keeps sourceUrl, which
        // reload depends on.
        stop();

        sourceUrl = url;
        // The last error type is reset for every new source.
        lastErrorType = -1;
        Uri uri = Uri.parse(url);

        // The fresh player must exist before setDataSource. prepareAsync returns at once, and
        // onStandardPrepared starts playback later.
        initStandardPlayer();

        try {

            standardPlayer.setDataSource(MainActivity.getInstance().getApplicationContext(), uri);
            standardPlayer.prepareAsync();

        } catch (IOException e) {
            Log.e("STREAMBOX", "setVideoSource exception", e);
            // A failing setDataSource is reported to JS as MEDIA_ERROR_IO, over the same channel
            // as player errors.
            MainActivity.getInstance().sendToJs(MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void stop() {
        if (isPlaying()) {
            standardPlayer.stop();
        }
    }

    @Override
    public String getVideoBitrate() {
        int result = -1;

        try {
            if (isPlaying() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (standardPlayer != null && standardPlayer.getTrackInfo() != null && standardPlayer.getTrackInfo().length > 0) {
                    for (int tr = 0; tr < standardPlayer.getTrackInfo().length; tr++) {
                        if (standardPlayer.getTrackInfo()[tr].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {

                            if (standardPlayer.getTrackInfo()[tr].getFormat() != null) {
                                result = standardPlayer.getTrackInfo()[tr].getFormat().getInteger(MediaFormat.KEY_BIT_RATE);
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("STREAMBOX", "getVideoBitrate exception.", e);
        }

        // Found by the same scan as getFrameRate. A bit rate below 1, including the starting -1,
        // becomes an empty string.
        return result < 1 ? "" : String.valueOf(result);
    }

    @Override
    public String getAudioTrackLabel() {
        String result = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && findFirstAudioTrack() > -1) {
            // On Lollipop and later the cycle starts from the selected track. Below that it starts
            // from the first audio track each time, so repeated calls keep picking the second
            // audio track.
            int track = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? getAudioTrack() : findFirstAudioTrack();

            // Example with tracks [video, audio, audio, audio]: the first audio track is 1 and the
            // count is 3. From track 2, 2-1+1 = 2 < 3, so track 3 is chosen with label
            // "3/3[lang]". From track 3, 3 is not below 3, so it wraps to track 1 with label
            // "1/3[lang]".
            int nextTrack = track - findFirstAudioTrack() + 1 < countAudioTracks() ? track + 1 : findFirstAudioTrack();
            standardPlayer.selectTrack(nextTrack);

            result = String.format("%d/%d[%s]", nextTrack - findFirstAudioTrack() + 1, countAudioTracks(), standardPlayer.getTrackInfo()[nextTrack].getLanguage());
        }

        return result;
    }

    @Override
    public void play() {
        standardPlayer.start();
        // After playback starts, focus is handed back to the web view.
        MainActivity.getInstance().getWebView().requestFocus();
    }

    @Override
    public boolean isPlaying() {
        return standardPlayer.isPlaying();
    }

    @Override
    public int getCurrentPosition() {
        return standardPlayer.getCurrentPosition();
    }

    @Override
    public void pause() {
        standardPlayer.pause();
    }

    //params: 0-100
    @Override
    public void setVolume(int volume) {
        // super persists the level even when there is no player. The gain applies only to the main
        // player, so 75 becomes 0.75 on both channels.
        super.setVolume(volume);

        if(standardPlayer != null) {
            this.volume = (float)volume / 100;
            standardPlayer.setVolume(this.volume, this.volume);
        }
    }

    @Override
    public void playPip(String url) {
        final Uri uri = Uri.parse(url);

        initPipPlayer();

        try {
            // initPipPlayer reuses an open PiP player. reset returns it to the idle state so
            // setDataSource is allowed while a stream is already playing. Failures here are only
            // logged, not sent to JS.
            pipPlayer.reset();
            pipPlayer.setDataSource(MainActivity.getInstance().getApplicationContext(), uri);
            pipPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e("STREAMBOX", "playPip exception", e);
        }
    }

    @Override
    public void selectAudioTrack(int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            standardPlayer.selectTrack(index);
        }
    }

    @Override
    public void seekTo(int seekPos) {
        standardPlayer.seekTo(seekPos);
    }

    @Override
    public int getVideoWidth() {
        return standardPlayer != null ? standardPlayer.getVideoWidth() : -1;
    }

    @Override
    public int getVideoHeight() {
        return standardPlayer != null ? standardPlayer.getVideoHeight() : -1;
    }

    @Override
    public int getAudioTrack() {
        // getSelectedTrack needs Lollipop; below it, the cached audioTrackIndex is returned
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (standardPlayer != null)
                audioTrackIndex = standardPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        }

        return audioTrackIndex;
    }

    @Override
    public int getSubtitleTrack() {
        // Below Lollipop this returns the last index stored by selectSubtitleTrack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (standardPlayer != null)
                subtitleTrackIndex = standardPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE);
        }

        return subtitleTrackIndex;
    }

    @Override
    public void releasePip() {
        // Does nothing when no PiP player exists; afterwards, playPip builds a fresh one.
        if (pipPlayer != null) {
            pipPlayer.stop();
            pipPlayer.release();
            pipPlayer = null;
        }
    }

    @Override
    public String getSubtitleTracks() {
        // Same JSON shape and index meaning as getAudioTracks, listing subtitle tracks instead.
        JSONObject JObject = new JSONObject();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            JSONArray JTrackInfoArray = new JSONArray();
            try {
                if (standardPlayer != null && standardPlayer.getTrackInfo() != null && standardPlayer.getTrackInfo().length > 0) {
                    for (int tr = 0; tr < standardPlayer.getTrackInfo().length; tr++) {

                        if (standardPlayer.getTrackInfo()[tr].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
                            JSONObject JInnerObject = new JSONObject();

                            JInnerObject.put("Index", tr);
                            JInnerObject.put("Lang", standardPlayer.getTrackInfo()[tr].getLanguage());

                            JTrackInfoArray.put(JInnerObject);
                        }
                    }
                }
                JObject.put("TI_array", JTrackInfoArray);
            } catch (JSONException e) {
                Log.e("STREAMBOX", "JSONException in getSubtitleTracks ", e);
            }

        }

        return JObject.toString();
    }
}
