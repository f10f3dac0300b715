/*
 * Drives ExoPlayer playback for a web page hosted in MainActivity. A main player draws on the main
 * surface and an optional muted second player draws on the PIP surface; their state changes and
 * errors reach the page as numeric codes through sendToJs. initPlayer builds the main player and
 * its listener, setVideoSource resets the per-stream state and prepares a source that
 * createMediaSource picks from the URL, and prepare tears everything down and replays the last
 * URL. Audio and subtitle tracks are flattened lazily from the track selector's mapped info into
 * ChannelInfo lists, whose positions are the indexes the page lists, reads and selects. Getters
 * that read the player run the read on the UI thread through a FutureTask and block until it
 * returns, while errors and idle states feed restartVideo, which spaces and caps automatic
 * reloads.
 */
package app.player;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;

import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.kbc_play.R;
import com.fenvivan.ott_play.MainActivity;
import com.fenvivan.ott_play.PlayerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.google.android.exoplayer2.ui.TrackNameProvider;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import com.google.android.exoplayer2.util.Util;

import com.google.android.exoplayer2.source.TrackGroupArray;

/**
 * Several public methods, such as seekTo, setVideoSource and selectSubtitleTrack with a negative
 * number, call player without a null check, so they rely on initPlayer having run since the last
 * release.
 */
public class ExoPlayerEngine extends BasePlayer {

    /**
     * Main player; it is null only between release and the next initPlayer, which the constructor
     * and prepare run.
     */
    private SimpleExoPlayer player                             = null;
    /**
     * Second player for the PIP surface, built on the first playPip call and set back to null by
     * releasePip and release.
     */
    private SimpleExoPlayer pipPlayer                          = null;

    /**
     * Source factory shared by the main and PIP sources. createMediaSource swaps in an
     * authenticating factory for http or https URLs carrying user info, and that factory then
     * stays in use for later sources until initPlayer builds a new default one.
     */
    private DataSource.Factory dataSourceFactory;
    /**
     * Renderers Factory
     */
    private DefaultRenderersFactory renderersFactory;

    /**
     * Selector whose mapped track info is the source for the track lists, the frame rate, the
     * bitrate and the stream report.
     */
    private DefaultTrackSelector trackSelector;
    /**
     * Parameters built once in initPlayer. Later selections build on the selector's current
     * parameters instead, and this copy is only read for its language preferences in log lines.
     */
    private DefaultTrackSelector.Parameters trackSelectorParams;

    /**
     * -2 means the audio list must be rebuilt on the next loadAudioTracks call. A scan sets it to
     * 0 as soon as it meets an audio renderer. While no mapped info or no audio renderer exists it
     * stays at -2, and the next call scans again. setVideoSource puts it back to -2.
     */
    private int audioTrackCount                     = -2;
    /**
     * Same sentinel rule as audioTrackCount, applied to text renderers and the subtitle list.
     */
    private int subtitleTrackCount                  = -2;

    /**
     * Track groups of the last audio renderer with groups met in the scan; null before a scan or
     * when no audio renderer has groups.
     */
    private TrackGroupArray audioTrackGroups                   = null;
    /**
     * Track groups of the last text renderer with groups met in the scan; selectSubtitleTrack
     * passes them into its override.
     */
    private TrackGroupArray subtitleTrackGroups                = null;
    /**
     * Set only for the span of release; the state listener returns early while it is true, so no
     * events are sent and no restart starts.
     */
    private boolean isReleasing                     = false;
    /**
     * Flattened audio choices: one entry per track in multi-track groups and one per single-track
     * group, in renderer, group and track order.
     */
    private ArrayList<ChannelInfo> audioTracks                   = null;
    private ArrayList<ChannelInfo> subtitleTracks                = null;
    /**
     * Latest selections from onTracksChanged, indexed by renderer; null from setVideoSource until
     * the next callback.
     */
    private TrackSelectionArray trackSelections                     = null;
    /**
     * Extension renderer mode passed to the renderers factory. It only takes effect when
     * initPlayer runs, which setRendererMode forces through prepare.
     */
    private int rendererMode                        = PlayerManager.audioRender;
    /**
     * Main-thread handler used only to post delayed restarts. restartTask is one fixed Runnable,
     * so removeCallbacks can cancel a pending restart before a new one is posted or the player is
     * released.
     */
    private final Handler handler                   = new Handler(Looper.getMainLooper());
    private final Runnable restartTask              = this::restartVideo;

    /**
     * The track lists are created before initPlayer, so they are never null; setVideoSource and
     * the loaders clear them without a check.
     */
    public ExoPlayerEngine(){
        audioTracks                     = new ArrayList<> ();
        subtitleTracks                  = new ArrayList<> ();
        initPlayer();
    }

    private void initPlayer (){
        Log.i ("OTT-PLAY", "initExoMain: minBufferMs = "+bufferSize+" : extRenderMode = "+rendererMode);
        // A rebuild releases the existing players first, which also cancels any pending restart.
        if (player != null)
            release ();

        // The user agent is made from the app name string. This factory serves every source type
        // unless createMediaSource replaces it.
        dataSourceFactory = new DefaultDataSourceFactory(MainActivity.getInstance(), Util.getUserAgent (MainActivity.getInstance(), MainActivity.getInstance().getString (R.string.app_name)));

        // Decoder fallback lets a renderer try another decoder when the first one fails to
        // initialise.
        renderersFactory = new DefaultRenderersFactory(MainActivity.getInstance().getApplicationContext())
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(rendererMode);

        // The arguments follow setBufferDurationsMs order: bufferSize is the minimum buffer,
        // maxBuffer the maximum, minBuffer the amount needed to start playback and playbackBuffer
        // the amount needed to resume after a rebuffer, all in milliseconds.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(bufferSize, maxBuffer, minBuffer, playbackBuffer).createDefaultLoadControl();
        // Adaptive selection lets the selector switch between variants within a group, such as
        // video bitrates, as bandwidth changes.
        trackSelector               = new DefaultTrackSelector(MainActivity.getInstance().getApplicationContext (), new AdaptiveTrackSelection.Factory  ());

        // The preferred audio language is read from the bridge at build time, so a later change
        // there applies only after the next initPlayer.
        trackSelectorParams         = new DefaultTrackSelector.ParametersBuilder (MainActivity.getInstance().getApplicationContext ())
                .setPreferredAudioLanguage(MainActivity.getInstance().getBridge ().getPrefAudioLang())
                .build();

        trackSelector.setParameters (trackSelectorParams);

        // Create a player instance.
        player = new SimpleExoPlayer.Builder (MainActivity.getInstance().getApplicationContext (), renderersFactory)
                .setLoadControl(loadControl)
                .setTrackSelector(trackSelector)
                .build();

        player.setVideoSurfaceView (MainActivity.getInstance().getMainSurfaceView());

        // Subtitle cues go through onCues to showSubtitleCues, which drops them while no subtitle
        // track is chosen.
        player.addTextOutput(this:: onCues);

        player.addListener(new Player.EventListener (){
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray selections) {
                // This is the only place trackSelections is set. setVideoSource clears it to null,
                // so getAudioTrack and getSubtitleTrack skip the match until this callback has run.
                trackSelections = selections;
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int state) {
                Log.d ("OTT-PLAY", "STATE: "+playWhenReady+" : "+state);

                if (isReleasing)
                    return;

                // Player states are forwarded to the page as numeric event codes
                if (state == Player.STATE_READY) {
                    // Only a ready state with play requested counts as started. The audio choice
                    // returns to the selector's own, the page gets 3, the restart counter is
                    // cleared so later failures get three fresh attempts, and the display refresh
                    // rate is adjusted.
                    if (playWhenReady){
                        applyAudioSelection ();
                        MainActivity.getInstance().sendToJs(3);
                        restartCount = 0;
                        MainActivity.getInstance().setAutoRefreshRate ();
                    }
                }
                else if (state == Player.STATE_BUFFERING)
                    MainActivity.getInstance().sendToJs(701);
                else if (state == Player.STATE_IDLE) {
                    // For the idle state the page gets two events: 10001 first, then 1 after any
                    // restart attempt.
                    MainActivity.getInstance().sendToJs(state + 10000);
                    if (lastErrorType > -1)
                        restartVideo ();
                    MainActivity.getInstance().sendToJs(state);
                }
                else
                    MainActivity.getInstance().sendToJs(state);
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.e ("OTT-PLAY", "onPlayerError: type: "+error.type, error);
                // lastErrorType keeps the type of the last error. A later idle state checks
                // it: any value above -1 there causes a restart. setVideoSource resets it to -1.
                lastErrorType                              = error.type;
                // The error type is mapped to a negative event code for the page. For example,
                // type 1 gives -10000 - 2*100 = -10200, and type 2 gives -10300. A source error
                // never reaches the page, because it triggers a silent restart.
                int code                                    = -10000 - (error.type + 1) * 100;
                // restartVideo may only schedule the reload or refuse it, depending on the restart
                // window and counter.
                if (error.type == ExoPlaybackException.TYPE_SOURCE)
                    restartVideo ();
                else
                    MainActivity.getInstance().sendToJs(code);
            }
        });


        // On devices above API level 21 whose volume is fixed, the player volume comes from the
        // stored volume_level preference, a percentage kept as a string. For example, "40" gives
        // setVolume(40) and a player volume of 0.4.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP && MainActivity.getInstance().getAudioManager().isVolumeFixed()) {
            int nominalVolume                       = 100;
            try {
                nominalVolume                       = Integer.valueOf (MainActivity.getInstance().getPreferences (Context.MODE_PRIVATE).getString ("volume_level", "100"));
            }
            catch (Exception ex) {
                // A value that fails to parse is removed from the preferences and the default of
                // 100 is used, so the bad entry is not read again.
                if (MainActivity.getInstance().getPreferences (Context.MODE_PRIVATE).contains ("volume_level"))
                    MainActivity.getInstance().getPreferences (Context.MODE_PRIVATE).edit ().remove("volume_level").commit ();
            }
            setVolume (nominalVolume);
        }
    }

    /**
     * The PIP player is built once, with default renderers, load control and track selector,
     * unlike the main player. Its events reach the page offset by 10000, so ready gives 10003,
     * buffering 10701 and idle 10001.
     */
    private void initPipPlayer (){
        if (pipPlayer != null)
            return;

        Log.i ("OTT-PLAY", "initExoPip run...");
        // Create a PIP player instance.
        pipPlayer = new SimpleExoPlayer.Builder(MainActivity.getInstance().getApplicationContext()).build();

        pipPlayer.setVideoSurfaceView(MainActivity.getInstance().getPipSurfaceView());

        pipPlayer.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int state) {
                Log.d ("OTT-PLAY", "PIP STATE: "+playWhenReady+" : "+state);
                if (state == Player.STATE_READY) {
                    // The PIP player is muted each time it reaches ready, so only the main player
                    // is heard.
                    pipPlayer.setVolume(0);
                    MainActivity.getInstance().sendToJs(10003);
                }
                else if (state == Player.STATE_BUFFERING)
                    MainActivity.getInstance().sendToJs(10701);
                else
                    MainActivity.getInstance().sendToJs(state + 10000);
            }
        });
    }

    private void onCues (List<Cue> cueGroup) {
        showSubtitleCues (cueGroup);
    }

    /**
     * Rebuilds the audio list only while audioTrackCount is -2. For example, an audio renderer
     * with a two-track group and then a one-track group gives three entries: the two track names
     * with " (0)" and " (1)" appended, then the plain name, at indexes 0, 1 and 2. audioTrackIndex
     * becomes 0 when a renderer has groups and stays -1 otherwise.
     */
    private void loadAudioTracks () {
        if (audioTrackCount == -2) {
            audioTrackIndex                             = -1;
            audioTrackGroups                            = null;
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo       = trackSelector.getCurrentMappedTrackInfo();
            TrackNameProvider trackNameProvider                     = new DefaultTrackNameProvider (MainActivity.getInstance().getResources ());

            // The list is cleared before the scan, so entries from an earlier stream never mix
            // with the new ones.
            audioTracks.clear ();
            if (mappedTrackInfo != null) {
                for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                    if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_AUDIO) {
                        audioTrackCount                         = 0;
                        if (mappedTrackInfo.getTrackGroups(i).length > 0) {
                            audioTrackGroups                        = mappedTrackInfo.getTrackGroups(i);
                            audioTrackIndex                         = 0;

                            for (int j = 0; j < audioTrackGroups.length; j++) {
                                if (audioTrackGroups.get(j).length > 1) {
                                    for (int k = 0; k < audioTrackGroups.get(j).length; k++) {
                                        audioTracks.add(new ChannelInfo(i, j, k, String.format("%s (%d)", trackNameProvider.getTrackName(audioTrackGroups.get(j).getFormat(k)), k), audioTrackGroups.get(j).getFormat(k).id));
                                        audioTrackCount++;
                                    }
                                } else {
                                    audioTracks.add(new ChannelInfo(i, j, 0, trackNameProvider.getTrackName(audioTrackGroups.get(j).getFormat(0)), audioTrackGroups.get(j).getFormat(0).id));
                                    audioTrackCount++;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the subtitle list only while subtitleTrackCount is -2, with the same naming and
     * order as loadAudioTracks.
     */
    private void loadSubtitleTracks () {
        if (subtitleTrackCount == -2) {
            subtitleTrackGroups                         = null;
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo       = trackSelector.getCurrentMappedTrackInfo();
            TrackNameProvider trackNameProvider                     = new DefaultTrackNameProvider (MainActivity.getInstance().getResources ());
            subtitleTracks.clear ();

            if (mappedTrackInfo != null) {
                for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                    // This scan is the same as the audio scan, but for text renderers. It leaves
                    // subtitleTrackIndex alone, so the subtitle choice survives a rebuild of the
                    // list.
                    if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                        subtitleTrackCount                          = 0;
                        if (mappedTrackInfo.getTrackGroups(i).length > 0) {
                            subtitleTrackGroups                     = mappedTrackInfo.getTrackGroups(i);

                            for (int j = 0; j < subtitleTrackGroups.length; j++) {
                                if (subtitleTrackGroups.get(j).length > 1) {
                                    for (int k = 0; k < subtitleTrackGroups.get(j).length; k++) {
                                        subtitleTracks.add(new ChannelInfo(i, j, k, String.format("%s (%d)", trackNameProvider.getTrackName(subtitleTrackGroups.get(j).getFormat(k)), k), subtitleTrackGroups.get(j).getFormat(k).id));
                                        subtitleTrackCount++;
                                    }
                                } else {
                                    subtitleTracks.add(new ChannelInfo(i, j, 0, trackNameProvider.getTrackName(subtitleTrackGroups.get(j).getFormat(0)), subtitleTrackGroups.get(j).getFormat(0).id));
                                    subtitleTrackCount++;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Index of the first audio entry, or -1 for an empty list; getAudioTrackLabel uses it as the
     * base of its wraparound.
     */
    private int getFirstAudioIndex () {
        return audioTracks.isEmpty () ? -1 : 0;
    }

    private int getAudioTrackCount () {
        return audioTracks.size ();
    }

    /**
     * Undoes a manual audio choice. It re-enables every renderer that owns an audio entry and
     * clears the selection overrides of all renderers, so the selector picks tracks again by its
     * own rules and the preferred language. Overrides set by selectSubtitleTrack are cleared as
     * well. It runs each time playback reaches ready with play requested.
     */
    private void applyAudioSelection () {
        loadAudioTracks ();
        DefaultTrackSelector.ParametersBuilder                 parametersBuilder    = trackSelector.buildUponParameters();

        for (int i = 0; i < audioTracks.size (); i++)
            parametersBuilder.setRendererDisabled(audioTracks.get(i).rendererIndex, false);

        parametersBuilder.clearSelectionOverrides ();
        trackSelector.setParameters(parametersBuilder);
    }

    /**
     * Cues reach the view only while subtitleTrackIndex is 0 or more. A negative index from
     * selectSubtitleTrack, or from getSubtitleTrack finding no match, stops them.
     */
    private void showSubtitleCues (List<Cue> cues) {
        Log.d ("OTT-PLAY", "showSubtitle - selectedSubtitleTrack: "+subtitleTrackIndex+", len: "+cues.size ());
        if (subtitleTrackIndex >= 0)
            MainActivity.getInstance().getSubtitleView ().setCues(cues);
    }

    /**
     * The renderers factory reads the mode only in initPlayer, so a new mode needs prepare's full
     * rebuild, which replays the current URL. Passing the same mode does nothing.
     */
    public void setRendererMode (int renderMode) {
        if (renderMode != rendererMode) {
            rendererMode                = renderMode;
            prepare ();
        }
    }

    /**
     * Volume is a percentage: 75 sets the player gain to 0.75. The value goes to the base class
     * first, even when no player exists.
     */
    @Override
    public void setVolume(int volume) {
        super.setVolume (volume);
        if (player != null)
            player.setVolume ((float)volume / 100 );
    }

    /**
     * Reads the player gain back as a rounded percentage, so 0.333 gives 33; without a player it
     * reports 100.
     */
    @Override
    public int getVolume() {
        if (player != null)
            return Math.round (100 * player.getVolume ());
        return 100;
    }

    /**
     * Indexes are positions in audioTracks, and an empty list or an out-of-range index leaves the
     * selection unchanged. Every renderer owning an audio entry is disabled and then the chosen
     * entry's renderer is enabled, so with several audio renderers only one plays.
     */
    @Override
    public void selectAudioTrack (int trackNo) {
        loadAudioTracks ();
        if (!audioTracks.isEmpty() && trackNo > -1 && trackNo < audioTracks.size()) {
            DefaultTrackSelector.ParametersBuilder tp                                   = trackSelector.buildUponParameters();

            for (int i = 0; i < audioTracks.size (); i++)
                tp.setRendererDisabled(audioTracks.get(i).rendererIndex, true);

            tp.setRendererDisabled(audioTracks.get(trackNo).rendererIndex, false);

            // The override pins the group and track of the chosen entry, within
            // the track groups of the entry's renderer.
            DefaultTrackSelector.SelectionOverride selection                = new DefaultTrackSelector.SelectionOverride(audioTracks.get(trackNo).groupIndex, audioTracks.get(trackNo).trackIndex);
            tp.setSelectionOverride(audioTracks.get(trackNo).rendererIndex, trackSelector.getCurrentMappedTrackInfo().getTrackGroups(audioTracks.get(trackNo).rendererIndex), selection);
            trackSelector.setParameters(tp);

            Log.d ("OTT-PLAY", "EXO selectAudioTrack: render-"+audioTracks.get(trackNo).rendererIndex+", track group-"+audioTracks.get(trackNo).groupIndex+", track-"+audioTracks.get(trackNo).trackIndex);
            // Stored so getAudioTrack and getAudioTrackLabel start from the new choice until a
            // matching selection says otherwise.
            audioTrackIndex             = trackNo;
        }
    }


    /**
     * The position is in milliseconds, and the main player must exist.
     */
    @Override
    public void seekTo (int pos) {
        player.seekTo (pos);
    }

    /**
     * Besides resuming playback, this moves focus back to the web view.
     */
    @Override
    public void play() {
        if (player != null)
            player.setPlayWhenReady (true);
        MainActivity.getInstance().getWebView ().requestFocus ();
    }

    @Override
    public void pause() {
        if (player != null)
            player.setPlayWhenReady (false);
    }

    /**
     * Builds the PIP player on first use and starts the URL at once. The source type is chosen by
     * createMediaSource, using the same data source factory as the main player.
     */
    @Override
    public void playPip (String url) {
        Uri uri         = Uri.parse (url);
        initPipPlayer ();
        MediaSource mediaSource   = createMediaSource (uri);
        pipPlayer.prepare(mediaSource);
        pipPlayer.setPlayWhenReady(true);
    }

    /**
     * Stops only when isPlaying reports ready with play requested, so a paused or buffering player
     * is left as it is.
     */
    @Override
    public void stop()
    {
        if (isPlaying ())
            player.stop();
    }

    /**
     * Does nothing when no PIP player exists; otherwise it pauses, releases and drops the PIP
     * player.
     */
    @Override
    public void releasePip ()
    {
        if (pipPlayer != null) {
            pipPlayer.setPlayWhenReady(false);
            pipPlayer.release();
            pipPlayer                                   = null;
        }
    }

    /**
     * Tears down both players and cancels any pending restart. isReleasing is true only while this
     * runs, and the state listener ignores callbacks while it is set. player is null afterwards,
     * so initPlayer must run before the main player is used again.
     */
    @Override
    public void release() {
        Log.i ("OTT-PLAY", "FenviVanEXO.release: "+player);
        isReleasing                             = true;
        handler.removeCallbacks(restartTask);
        releasePip();
        if (player != null) {
            player.stop();
            player.release();
        }
        if (pipPlayer != null) {
            pipPlayer.stop();
            pipPlayer.release();
        }
        player                                  = null;
        pipPlayer                                  = null;
        isReleasing                             = false;
    }

    /**
     * Reports the frame rate of the first format in the first group of the first video renderer,
     * which is not necessarily the variant playing. It gives 0 when not playing or when there are
     * no video groups, and the format may hold -1 when the rate is unknown.
     */
    @Override
    public float getFrameRate () {
        float frameRate             = 0;
        try {
            if (isPlaying()) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo       = trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                        if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
                            if (trackGroups.length > 0) {
                                frameRate = trackGroups.get(0).getFormat(0).frameRate;
                            }
                            // Only the first video renderer is examined.
                            return frameRate;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e ("OTT-PLAY", "getFrameRate exception.", ex);
        }
        return frameRate;
    }

    /**
     * Uses the same first video format as getFrameRate. A bitrate below 1, such as the unknown
     * value -1 or the default when not playing, gives an empty string; other values give their
     * decimal text.
     */
    @Override
    public String getVideoBitrate (){
        int bitrate                     = -1;
        try {
            if (isPlaying()) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo       = trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                        if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
                            if (trackGroups.length > 0) {
                                bitrate = trackGroups.get(0).getFormat(0).bitrate;
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e ("OTT-PLAY", "getVideoBitrate exception.", ex);
        }

        return bitrate < 1 ? "" : String.valueOf (bitrate);
    }

    @Override
    public void selectSubtitleTrack (int trackNo) {
        // Any negative number turns subtitles off. The text renderer is disabled and the view hidden, and
        // the negative index is stored, so showSubtitleCues stops forwarding cues.
        if (trackNo < 0) {
            DefaultTrackSelector.ParametersBuilder tp       = trackSelector.buildUponParameters();
            for (int i = 0; i < player.getRendererCount(); i++)
                if (player.getRendererType(i) == C.TRACK_TYPE_TEXT)
                    tp.setRendererDisabled(i, true);
            trackSelector.setParameters(tp);
            MainActivity.getInstance().getSubtitleView ().setVisibility(View.INVISIBLE);
            subtitleTrackIndex              = trackNo;
        }
        else {
            // A non-negative index enables the chosen entry's renderer and pins its group and
            // track, using the groups of the text renderer the scan met last. An out-of-range
            // index changes nothing.
            loadSubtitleTracks ();
            Log.d ("OTT-PLAY", "selectSubtitleTrack count track - "+subtitleTracks.size ());
            if (!subtitleTracks.isEmpty() && trackNo > -1 && trackNo < subtitleTracks.size()) {
                DefaultTrackSelector.ParametersBuilder                 tp         = trackSelector.buildUponParameters();
                tp.setRendererDisabled(subtitleTracks.get(trackNo).rendererIndex, false);
                DefaultTrackSelector.SelectionOverride                       selection     = new DefaultTrackSelector.SelectionOverride(subtitleTracks.get(trackNo).groupIndex, subtitleTracks.get(trackNo).trackIndex);
                tp.setSelectionOverride(subtitleTracks.get(trackNo).rendererIndex, subtitleTrackGroups, selection);
                // The view is shown again here, undoing the hide from a negative selection.
                MainActivity.getInstance().getSubtitleView ().setVisibility(View.VISIBLE);
                trackSelector.setParameters(tp);
                subtitleTrackIndex         = trackNo;
                Log.d ("OTT-PLAY", "selectSubtitleTrack set track - "+subtitleTracks.get(trackNo).formatId+" selectedSubtitleTrack - "+subtitleTrackIndex);
            }
        }
    }

    /**
     * Starts a new stream from scratch. It stops playback, cancels a pending restart, and resets
     * the error type, both track lists, their -2 sentinels and the stored selections, so track
     * queries rescan once the new stream reports its tracks. Old cues are cleared from the
     * subtitle view, and the source plays as soon as it is ready. It requires a built player;
     * restartVideo and prepare both come through here.
     */
    @Override
    public void setVideoSource(String url)
    {
        stop ();
        handler.removeCallbacks(restartTask);

        sourceUrl                 = url;
        lastErrorType            = -1;
        audioTrackCount           = -2;
        subtitleTrackCount        = -2;
        trackSelections           = null;
        audioTracks.clear ();
        subtitleTracks.clear ();

        MainActivity.getInstance().getSubtitleView ().setCues(null);

        Uri uri                                 = Uri.parse (url);
        MediaSource mediaSource               = createMediaSource (uri);
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
    }

    /**
     * Rebuilds the main player from scratch. Settings are reloaded first and the URL is kept in a
     * local before the teardown. The last URL, if any, is then loaded and played on the new
     * player; with no earlier URL, the new player is left idle.
     */
    @Override
    public void prepare() {
        Log.i ("OTT-PLAY", "reloadEXO");
        loadSettings ();
        String url          = sourceUrl;
        releasePip();
        stop();
        release();
        initPlayer();
        if (url != null) {
            setVideoSource(url);
            play();
        }
    }

    /**
     * Util.inferContentType maps the URL to a source type, for example a path ending in .m3u8 to
     * HLS and .mpd to DASH. Anything it does not recognise is treated as progressive media.
     */
    private MediaSource createMediaSource(Uri uri) {
        int contentType                            = Util.inferContentType(uri);

        // An http or https URL with user info gets an AuthHttpSourceFactory built from that URL,
        // which replaces the shared factory for this source and later ones.
        if (uri.getEncodedUserInfo() != null && (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https"))) {
            dataSourceFactory                       = new AuthHttpSourceFactory(Util.getUserAgent(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.app_name)), uri);
        }

        // DASH, SmoothStreaming, HLS, other media
        switch (contentType) {
            case C.TYPE_SS:
                return new SsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            case C.TYPE_HLS:
                // HLS sources get their own extractor factory, which allows non-IDR keyframes, in
                // place of the library default.
                return new HlsMediaSource.Factory(dataSourceFactory).setExtractorFactory(new DefaultHlsExtractorFactory(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES, false)).createMediaSource(uri);
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            default:
                // Thrown for a content type outside the four handled; the message includes the
                // type number.
                throw new IllegalStateException(MainActivity.getInstance().getString (R.string.msgIllegalStateException, contentType));
        }
    }

    /**
     * Lists audio entries as JSON of the form {"TI_array":[{"Index":0,"Lang":"..."}]}. Index is
     * the position selectAudioTrack takes and Lang is the display name built in loadAudioTracks;
     * with no tracks the array is empty.
     */
    @Override
    public String getAudioTracks () {
        JSONObject json                                 = new JSONObject();
        loadAudioTracks ();
        JSONArray arr                                   = new JSONArray();
        try {

            for (int i = 0; i < audioTracks.size (); i++) {
                JSONObject jo                                   = new JSONObject();

                jo.put("Index", i);
                jo.put("Lang", audioTracks.get(i).title);
                arr.put(jo);
            }
            json.put("TI_array", arr);
        }
        catch (JSONException e) {
            Log.e ("OTT-PLAY", "JSONException in getAudioTracks ", e);
        }
        return json.toString();
    }

    /**
     * Works out the active subtitle entry from the last onTracksChanged selections. For each text
     * renderer with a selection, the id of its first format is matched case-insensitively against
     * the list's format ids. The index is reset to -1 first, so no match, no selections yet or an
     * empty list yields -1, which also stops showSubtitleCues.
     */
    @Override
    public int getSubtitleTrack () {
        loadSubtitleTracks ();
        subtitleTrackIndex              = -1;
        if (subtitleTracks.size () > 0 && trackSelections != null) {

            for (int i = 0; i < trackSelections.length; i++) {
                // Selections are indexed by renderer, the same numbering as the mapped track info.
                if (trackSelections.get(i) != null && trackSelector.getCurrentMappedTrackInfo().getRendererType(i) == C.TRACK_TYPE_TEXT) {
                    String formatId          = trackSelections.get(i).getFormat(0).id;
                    if (formatId != null) {
                        for (int j = 0; j < subtitleTracks.size (); j++)
                            if (subtitleTracks.get(j).formatId.equalsIgnoreCase (formatId)) {
                                subtitleTrackIndex                          = j;
                                Log.d ("OTT-PLAY", "onTracksChanged selectedSubtitleTrack = "+subtitleTrackIndex+" Pref lang - "+trackSelectorParams.preferredTextLanguages);
                                break;
                            }
                    }
                }
            }
        }
        return subtitleTrackIndex;
    }

    /**
     * Reads the duration in milliseconds on the UI thread and blocks the caller until the
     * FutureTask completes; an interrupted or failed read gives 0. The log line adds a second
     * blocking read through getCurrentPosition.
     */
    @Override
    public int getVideoDuration() {
        FutureTask<Integer> task   = new FutureTask<>(new Callable<Integer>() {
            @Override
            public Integer call() {
                return (int) player.getDuration ();
            }
        });

        MainActivity.getInstance().runOnUiThread(task);
        int duration                                            = 0;
        try {
            duration                                            = task.get();
        }
        catch (InterruptedException | ExecutionException ex ) {
            Log.e ("OTT-PLAY", "videoDuration", ex);
        }
        Log.d ("OTT-PLAY", "getVideoDuration - "+duration + " getVideoCurrentPos = "+getCurrentPosition ());
        return duration;
    }

    /**
     * Milliseconds of media buffered ahead, read on the UI thread the same way as the duration; it
     * gives 0 on failure.
     */
    @Override
    public int getBufferLength() {
        FutureTask<Integer> task   = new FutureTask<>(() -> (int) player.getTotalBufferedDuration ());
        MainActivity.getInstance().runOnUiThread(task);
        int buffered                                            = 0;
        try {
            buffered                                            = task.get();
        }
        catch (InterruptedException | ExecutionException ex ) {
            Log.e ("OTT-PLAY", "bufferLength", ex);
        }
        return buffered;
    }

    /**
     * Uses the same matching as getSubtitleTrack, for audio renderers, but does not reset the
     * stored index first. Without a match it returns the last value set by loadAudioTracks or
     * selectAudioTrack.
     */
    @Override
    public int getAudioTrack() {
        loadAudioTracks ();
        if (audioTracks.size () > 0 && trackSelections != null) {
            for (int i = 0; i < trackSelections.length; i++) {
                if (trackSelections.get(i) != null && trackSelector.getCurrentMappedTrackInfo().getRendererType(i) == C.TRACK_TYPE_AUDIO) {
                    String formatId          = trackSelections.get(i).getFormat(0).id;
                    if (formatId != null) {
                        for (int j = 0; j < audioTracks.size (); j++)
                            if (audioTracks.get(j).formatId.equalsIgnoreCase(formatId)) {
                                audioTrackIndex = j;
                                Log.d("OTT-PLAY", "onTracksChanged selectedAudioTrack = " + audioTrackIndex + " Pref lang - " + trackSelectorParams.preferredAudioLanguages);
                                break;
                            }
                    }
                }
            }
        }
        return audioTrackIndex;
    }

    /**
     * Labels for the stream report. The two leading spaces indent each heading, and an unknown
     * type keeps the default label.
     */
    private String getRendererName (int type) {
        String name         = "UNDEFINED Render:";
        switch (type) {
            case C.TRACK_TYPE_NONE:
                name        = "  NONE";
                break;
            case C.TRACK_TYPE_AUDIO:
                name        = "  AUDIO";
                break;
            case C.TRACK_TYPE_VIDEO:
                name        = "  VIDEO";
                break;
            case C.TRACK_TYPE_TEXT:
                name        = "  SUBTITLE";
                break;
            case C.TRACK_TYPE_METADATA:
                name        = "  METADATA";
                break;
            case C.TRACK_TYPE_CAMERA_MOTION:
                name        = "  CAMERA";
                break;
            case C.TRACK_TYPE_DEFAULT:
                name        = "  DEFAULT";
                break;
        }
        return name;
    }

    /**
     * Builds a text report in two parts. The stream part lists every track of every renderer that
     * has groups, with fields chosen by track type. The device codec part lists the decoders the
     * device offers for each group's first track. In a group of several tracks the headings are
     * numbered from 1, as in "  AUDIO - 2". The report is logged and returned.
     */
    @Override
    public String getSourceName(){
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo           = trackSelector.getCurrentMappedTrackInfo();
        String devInfo                                  = "\nDevice codec:\n";
        String result                                   = "Current stream info:\n";
        if (mappedTrackInfo != null) {
            for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                if (mappedTrackInfo.getTrackGroups(i).length > 0) {
                    TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
                    int type = mappedTrackInfo.getRendererType(i);

                    for (int j = 0; j < trackGroups.length; j++) {
                        for (int k = 0; k < trackGroups.get(j).length; k++) {
                            if (trackGroups.get(j).length > 1)
                                result += getRendererName(type) + " - " + (k + 1);
                            else
                                result += getRendererName(type);
                            result += ":\n";
                            switch (type) {
                                case C.TRACK_TYPE_AUDIO:
                                    result += String.format("    Codec     : %s\n", trackGroups.get(j).getFormat(k).codecs);
                                    result += String.format("    MimeType  : %s\n", trackGroups.get(j).getFormat(k).sampleMimeType);
                                    result += String.format("    SampleRate: %d\n", trackGroups.get(j).getFormat(k).sampleRate);
                                    result += String.format("    Label     : %s\n", trackGroups.get(j).getFormat(k).label);
                                    result += String.format("    Language  : %s\n", trackGroups.get(j).getFormat(k).language);
                                    result += String.format("    ID        : %s\n", trackGroups.get(j).getFormat(k).id);
                                    if (trackGroups.get(j).getFormat(k).metadata != null)
                                        result += String.format("    Metadata  : %s\n", trackGroups.get(j).getFormat(k).metadata.toString());
                                    break;
                                case C.TRACK_TYPE_METADATA:
                                    result += String.format("    MimeType  : %s\n", trackGroups.get(j).getFormat(k).sampleMimeType);
                                    break;
                                case C.TRACK_TYPE_VIDEO:
                                    result += String.format("    Codec     : %s\n", trackGroups.get(j).getFormat(k).codecs);
                                    result += String.format("    MimeType  : %s\n", trackGroups.get(j).getFormat(k).sampleMimeType);
                                    result += String.format("    Size      : %dx%d\n", trackGroups.get(j).getFormat(k).width, trackGroups.get(j).getFormat(k).height);
                                    result += String.format("    Bitrate   : %d\n", trackGroups.get(j).getFormat(k).bitrate);
                                    result += String.format("    FrameRate : %f\n", trackGroups.get(j).getFormat(k).frameRate);
                                    result += String.format("    ID        : %s\n", trackGroups.get(j).getFormat(k).id);
                                    if (trackGroups.get(j).getFormat(k).metadata != null)
                                        result += String.format("    Metadata  : %s\n", trackGroups.get(j).getFormat(k).metadata.toString());
                                    break;
                                case C.TRACK_TYPE_TEXT:
                                    result += String.format("    Codec     : %s\n", trackGroups.get(j).getFormat(k).codecs);
                                    result += String.format("    MimeType  : %s\n", trackGroups.get(j).getFormat(k).sampleMimeType);
                                    result += String.format("    Label     : %s\n", trackGroups.get(j).getFormat(k).label);
                                    result += String.format("    Language  : %s\n", trackGroups.get(j).getFormat(k).language);
                                    result += String.format("    ID        : %s\n", trackGroups.get(j).getFormat(k).id);
                                    if (trackGroups.get(j).getFormat(k).metadata != null)
                                        result += String.format("    Metadata  : %s\n", trackGroups.get(j).getFormat(k).metadata.toString());
                                    break;
                                case C.TRACK_TYPE_DEFAULT:
                                case C.TRACK_TYPE_CAMERA_MOTION:
                                case C.TRACK_TYPE_NONE:
                                    result += String.format("    Codec     : %s\n", trackGroups.get(j).getFormat(k).codecs);
                                    result += String.format("    MimeType  : %s\n", trackGroups.get(j).getFormat(k).sampleMimeType);
                                    result += String.format("    Size      : %dx%d\n", trackGroups.get(j).getFormat(k).width, trackGroups.get(j).getFormat(k).height);
                                    result += String.format("    Bitrate   : %d\n", trackGroups.get(j).getFormat(k).bitrate);
                                    result += String.format("    FrameRate : %f\n", trackGroups.get(j).getFormat(k).frameRate);
                                    result += String.format("    S-Rate    : %d\n", trackGroups.get(j).getFormat(k).sampleRate);
                                    result += String.format("    Label     : %s\n", trackGroups.get(j).getFormat(k).label);
                                    result += String.format("    Language  : %s\n", trackGroups.get(j).getFormat(k).language);
                                    result += String.format("    ID        : %s\n", trackGroups.get(j).getFormat(k).id);
                                    if (trackGroups.get(j).getFormat(k).metadata != null)
                                        result += String.format("    Metadata  : %s\n", trackGroups.get(j).getFormat(k).metadata.toString());
                                    break;
                            }
                            // Decoders are looked up once per group, by the MIME type of its first
                            // track, asking for non-secure and non-tunneling decoders. A failed
                            // query is logged and leaves that group out of the codec part.
                            if (k == 0){
                                List <MediaCodecInfo > decoderInfos                       = null;
                                try {
                                    decoderInfos                                       = MediaCodecUtil.getDecoderInfos (trackGroups.get(j).getFormat(k).sampleMimeType, false, false);
                                }
                                catch (MediaCodecUtil.DecoderQueryException ex ) {
                                    Log.e ("OTT-PLAY", "MediaCodecUtil.getDecoderInfo - ", ex);
                                }
                                if (decoderInfos != null && decoderInfos.size () > 0) {
                                    for (int x = 0; x < decoderInfos.size (); x++) {
                                        if (decoderInfos.size() > 1)
                                            devInfo += getRendererName(type) + " - " + (x + 1);
                                        else
                                            devInfo += getRendererName(type);
                                        devInfo += ":\n";
                                        devInfo += String.format("    Name                : %s\n", decoderInfos.get(x).name);
                                        devInfo += String.format("    MimeType            : %s\n", decoderInfos.get(x).codecMimeType);
                                        devInfo += String.format("    Adaptive            : %s\n", decoderInfos.get(x).adaptive);
                                        devInfo += String.format("    HardwareAccelerated : %s\n", decoderInfos.get(x).hardwareAccelerated);
                                        devInfo += String.format("    SoftwareOnly        : %s\n", decoderInfos.get(x).softwareOnly);
                                        devInfo += String.format("    Tunneling           : %s\n", decoderInfos.get(x).tunneling);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        Log.d ("OTT-PLAY", "MediaCodecInfo:\n" + result + devInfo);
        return result + devInfo;
    }

    /**
     * Cycles to the next audio entry and returns a label for it, so each call changes the audio
     * track. The current position comes from getAudioTrack, which may resync it from the latest
     * selections.
     */
    @Override
    public String getAudioTrackLabel() {
        loadAudioTracks ();
        int atIndex                                             = getAudioTrack ();
        // This steps to the next audio track and wraps around. With 3 tracks and the current index
        // 2: nextNumber = 2 - 0 + 1 = 3, which is not below 3, so it goes back to the first. The label
        // then reads "1/3[title]".
        int  nextNumber                                                = atIndex - getFirstAudioIndex () + 1;
        int toIndex                                             = 0;
        if (nextNumber < getAudioTrackCount ())
            toIndex                                                  = atIndex + 1;
        else
            toIndex                                                  = getFirstAudioIndex ();
        // With an empty list toIndex is -1, which selectAudioTrack ignores.
        selectAudioTrack (toIndex);
        // With no tracks, toIndex is -1 and there is no label.
        if (audioTracks.isEmpty ())
            return "";
        return String.format ("%d/%d[%s]", toIndex - getFirstAudioIndex () + 1, getAudioTrackCount (), audioTracks.get(toIndex).title);
    }

    /**
     * Same JSON shape as getAudioTracks, with subtitle names and the indexes selectSubtitleTrack
     * takes.
     */
    @Override
    public String getSubtitleTracks () {
        JSONObject json                                         = new JSONObject ();
        loadSubtitleTracks ();
        JSONArray arr                                           = new JSONArray ();
        try {
            for (int i = 0; i < subtitleTracks.size (); i++) {
                JSONObject jo = new JSONObject();

                jo.put("Index", i);
                jo.put("Lang", subtitleTracks.get(i).title);
                arr.put(jo);
            }
            json.put("TI_array", arr);
        }
        catch (JSONException e) {
            Log.e ("OTT-PLAY", "JSONException in getSubtitleTracks ", e);
        }
        return json.toString ();
    }

    /**
     * Height of the current video format in pixels, or -1 without a player or before a video
     * format is known.
     */
    @Override
    public int getVideoHeight() {
        return player == null || player.getVideoFormat() == null ? -1 : player.getVideoFormat().height;
    }


    /**
     * Width of the current video format, with the same -1 cases as getVideoHeight.
     */
    @Override
    public int getVideoWidth() {
        return player == null || player.getVideoFormat() == null ? -1 : player.getVideoFormat().width;
    }

    /**
     * Position in milliseconds, cast to int and read on the UI thread while the caller waits; it
     * gives 0 on failure.
     */
    @Override
    public int getCurrentPosition () {
        FutureTask<Integer> task                                = new FutureTask<>(new Callable<Integer>() {
            @Override
            public Integer call() {
                return (int) player.getCurrentPosition ();
            }
        });
        MainActivity.getInstance().runOnUiThread(task);
        int position                                            = 0;
        try {
            position                                            = task.get();
        }
        catch (InterruptedException | ExecutionException ex ) {
            Log.e ("OTT-PLAY", "currentPosition", ex);
        }
        return position;
    }

    @Override
    public boolean isPlaying () {
        // Playing means the player is ready and play is requested. Buffering or paused
        // counts as not playing.
        if (player != null) {
            // The check runs on the UI thread and the caller waits for it. No player, or an
            // interrupted or failed wait, gives false.
            FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady();
                }
            });

            MainActivity.getInstance().runOnUiThread(task);

            try {
                return task.get();
            }
            catch (InterruptedException | ExecutionException ex) {
                Log.e ("OTT-PLAY", "isPlaying", ex);
            }
        }
        return false;
    }

    /**
     * Called from the error and idle handlers and, after a delay, by restartTask itself.
     */
    public void restartVideo () {
        // Restarts are spaced at least 5 s apart. One asked for sooner is posted for the rest of
        // that window, in place of any already waiting, so the thread that asks is never blocked.
        // If the last restart began 1200 ms ago, it runs 3800 ms later.
        if ((System.currentTimeMillis() - lastRestartTime) < 5000) {
            handler.removeCallbacks(restartTask);
            handler.postDelayed(restartTask, 5000 - (System.currentTimeMillis() - lastRestartTime));
            return;
        }

        Log.i ("OTT-PLAY", "Video restart. LastUrl: "+ withoutUserInfo (sourceUrl));
        // restartCount counts the restarts since playback last reached the ready-and-playing
        // state, which resets it to 0. After three restarts in a row, further restart requests are
        // ignored until playback recovers.
        if (restartCount >= 3) {
            Log.w ("OTT-PLAY", "Video restart. Max counter reached.");
            return;
        }

        // The time and count are recorded before the reload, so a failure during it falls in the
        // new 5 s window.
        lastRestartTime = System.currentTimeMillis();
        restartCount++;
        // Without a stored URL the attempt is still counted, but nothing is reloaded.
        if (sourceUrl != null) {
            // stop(true) also resets the player's media and position before setVideoSource
            // prepares the same URL again.
            player.stop (true);
            setVideoSource(sourceUrl);
            play();
        }
    }

    // Drops the user:password part of a URL before it is written to the log
    private static String withoutUserInfo (String url) {
        // With user info "u:p", every "u:p@" in the URL is removed before logging. A URL without
        // user info, or null, comes back unchanged.
        if (url == null)
            return null;
        String userInfo = Uri.parse (url).getEncodedUserInfo ();
        if (userInfo == null)
            return url;
        return url.replace (userInfo + "@", "");
    }

}
