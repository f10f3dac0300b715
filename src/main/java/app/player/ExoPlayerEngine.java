package app.player;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;

import c1.j0_2;
import c1.k0_2;
import c1.l0_2;
import c1.u0_2;
import c1.v0_2;

import com.google.android.exoplayer2.source.dash.DashMediaSource;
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

import r2.c_2;
import r2.h_2;

import t2.i_2;
import t2.r_2;

import u2.h0_2;

import z1.e0_2;

public class ExoPlayerEngine extends BasePlayer {

    private u0_2 player                             = null;
    private u0_2 pipPlayer                          = null;

    private i_2.a_2 dataSourceFactory;
    /**
     * Renderers Factory
     */
    private c1.i_2 renderersFactory;

    private c_2 trackSelector;
    private c_2.d_2 trackSelectorParams;

    private int audioTrackCount                     = -2;
    private int subtitleTrackCount                  = -2;

    private e0_2 audioTrackGroups                   = null;
    private e0_2 subtitleTrackGroups                = null;
    private boolean isReleasing                     = false;
    private ArrayList audioTracks                   = null;
    private ArrayList subtitleTracks                = null;
    private h_2 trackSelections                     = null;
    private int rendererMode                        = PlayerManager.audioRender;

    public ExoPlayerEngine(){
        audioTracks                     = new ArrayList<ChannelInfo> ();
        subtitleTracks                  = new ArrayList<ChannelInfo> ();
        initPlayer();
    }

    /**
     * This builds the main player. It is called again on every prepare, so a changed renderer mode
     * or new load settings only take effect through it. Any existing player is released first.
     */
    private void initPlayer (){
        Log.i ("OTT-PLAY", "initExoMain: minBufferMs = "+defaultWidth+" : extRenderMode = "+rendererMode);
        if (player != null)
            release ();

        dataSourceFactory = new r_2(MainActivity.getInstance(), h0_2.Z (MainActivity.getInstance(), MainActivity.getInstance().getString (R.string.app_name)));

        renderersFactory = new c1.i_2(MainActivity.getInstance().getApplicationContext())
                .i(true)
                .j(rendererMode);

        // The load-control buffer values come from the base-class fields passed here in order. The
        // log above prints the first of them as minBufferMs.
        c1.g_2 loadControl = new c1.g_2.a_2().b(defaultWidth, defaultHeight, defaultTop, defaultLeft).a();
        trackSelector               = new c_2(MainActivity.getInstance().getApplicationContext (), new r2.a_2.d_2  ());

        trackSelectorParams         = new c_2.e_2 (MainActivity.getInstance().getApplicationContext ())
                .i(MainActivity.getInstance().getBridge ().l())
                .a();

        trackSelector.L (trackSelectorParams);

        // Create a player instance.
        player = new u0_2.b_2 (MainActivity.getInstance().getApplicationContext (), renderersFactory)
                .b(loadControl)
                .c(trackSelector)
                .a();

        player.h0 (MainActivity.getInstance().getMainSurfaceView());

        player.R(this:: onCues);

        player.P(new k0_2.b_2 (){
            @Override
            public void h(boolean isLoading) {
                l0_2.b (this, isLoading);
            }

            @Override
            public void k(int reason) {
                l0_2.f (this, reason);
            }

            @Override
            public void b(j0_2 playbackParameters) {
                l0_2.c (this, playbackParameters);
            }

            @Override
            public void d(int shuffleModeEnabled) {
                l0_2.d (this, shuffleModeEnabled);
            }

            @Override
            public void Q(boolean shuffleModeEnabled) {
                l0_2.a (this, shuffleModeEnabled);
            }

            @Override
            public void E(v0_2 timeline, int reason) {
                l0_2.h (this, timeline, reason);
            }

            @Override
            public void y(v0_2 timeline, Object manifest, int reason) {
                l0_2.i (this, timeline, manifest, reason);
            }

            @Override
            public void w(e0_2 trackGroups, h_2 selections) {
                // This is the only place trackSelections is set. getAudioTrack and
                // getSubtitleTrack read it without a null check, so they rely on this callback
                // having run since the last setVideoSource, which clears it to null.
                trackSelections = selections;
            }

            @Override
            public void C() {
                l0_2.g (this);
            }

            @Override
            public void e(boolean isPlaying, int state) {
                Log.d ("OTT-PLAY", "STATE: "+isPlaying+" : "+state);

                // While releasing, state changes are dropped so that teardown does not send events
                // to the page or start a restart.
                if (isReleasing)
                    return;

                // Player states are forwarded to the page as numeric event codes
                if (state == 3) {
                    // Audio selection, the ready event (3), the restart counter reset and the
                    // refresh-rate update happen only when the player is ready and actually
                    // playing. Ready but paused sends nothing.
                    if (isPlaying){
                        applyAudioSelection ();
                        MainActivity.getInstance().sendToJs(3);
                        playbackState = 0;
                        MainActivity.getInstance().setAutoRefreshRate ();
                    }
                }
                else if (state == 2)
                    MainActivity.getInstance().sendToJs(701);
                else if (state == 1) {
                    // For the idle state the page gets two events: 10001 first, then 1 after any
                    // restart attempt. That restart may block for up to 5 s between the two.
                    MainActivity.getInstance().sendToJs(state + 10000);
                    if (lastTrackIndex > -1)
                        restartVideo ();
                    MainActivity.getInstance().sendToJs(state);
                }
                else
                    MainActivity.getInstance().sendToJs(state);
            }

            @Override
            public void n(c1.j_2 error) {
                Log.e ("OTT-PLAY", "onPlayerError: type: "+error.b, error);
                // lastTrackIndex keeps the last error type. A later idle state (state 1) checks
                // it: any value above -1 there causes a restart. setVideoSource resets it to -1.
                lastTrackIndex                              = error.b;
                // The error type is mapped to a negative event code for the page. For example,
                // type 1 gives -10000 - 2*100 = -10200, and type 2 gives -10300. Type 0 never
                // reaches the page, because it triggers a silent restart.
                int code                                    = -10000 - (error.b + 1) * 100;
                if (error.b == 0)
                    restartVideo ();
                else
                    MainActivity.getInstance().sendToJs(code);
            }
        });


        // On devices with fixed volume, the stored volume preference (0-100) is applied to the
        // player. An unparsable value falls back to 100, and the bad key is removed so that it
        // does not fail again.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP && MainActivity.getInstance().getAudioManager().isVolumeFixed()) {
            int nominalVolume                       = 100;
            try {
                nominalVolume                       = Integer.valueOf (MainActivity.getInstance().getPreferences (Context.MODE_PRIVATE).getString ("volume_level", "100"));
            }
            catch (Exception ex) {
                if (MainActivity.getInstance().getPreferences (Context.MODE_PRIVATE).contains ("volume_level"))
                    MainActivity.getInstance().getPreferences (Context.MODE_PRIVATE).edit ().remove("volume_level").commit ();
            }
            setVolume (nominalVolume);
        }
    }

    /**
     * Only one PIP player exists at a time. Its volume is muted on ready, and its events are
     * offset by 10000 (10003, 10701) so the page can tell them from main-player events.
     */
    private void initPipPlayer (){
        if (pipPlayer != null)
            return;

        Log.i ("OTT-PLAY", "initExoPip run...");
        // Create a PIP player instance.
        pipPlayer = new u0_2.b_2(MainActivity.getInstance().getApplicationContext()).a();

        pipPlayer.h0(MainActivity.getInstance().getPipSurfaceView());

        pipPlayer.P(new k0_2.a_2() {
            @Override
            public void e(boolean isPlaying, int state) {
                Log.d ("OTT-PLAY", "PIP STATE: "+isPlaying+" : "+state);
                if (state == 3) {
                    pipPlayer.i0(0);
                    MainActivity.getInstance().sendToJs(10003);
                }
                else if (state == 2)
                    MainActivity.getInstance().sendToJs(10701);
                else
                    MainActivity.getInstance().sendToJs(state + 10000);
            }
        });
    }

    private void onCues (List<i2.b_2> cueGroup) {
        showSubtitleCues (cueGroup);
    }

    private void loadAudioTracks () {
        // -2 means the track list has not been built since the source was set. setVideoSource
        // resets it. A count of 0 means audio renderers were found but produced no tracks. If no
        // audio renderer exists, the count stays -2 and the scan runs again on every call.
        if (audioTrackCount == -2) {
            audioTrackIndex                             = -1;
            audioTrackGroups                            = null;
            r2.e_2.a_2 mappedTrackInfo       = trackSelector.g();
            s2.e_2 fmttr                     = new s2.a_2 (MainActivity.getInstance().getResources ());

            audioTracks.clear ();
            if (mappedTrackInfo != null) {
                for (int i = 0; i < mappedTrackInfo.c(); i++) {
                    if (mappedTrackInfo.d(i) == 1) {
                        audioTrackCount                         = 0;
                        // ChannelInfo keeps renderer index i, group j and format k.
                        // selectAudioTrack later uses these as the selection override (renderer,
                        // group, track).
                        if (mappedTrackInfo.e(i).b > 0) {
                            audioTrackGroups                        = mappedTrackInfo.e(i);
                            audioTrackIndex                         = 0;
                            trackSelector.w();

                            for (int j = 0; j < audioTrackGroups.b; j++) {
                                // When a group has several formats, each format becomes its own
                                // entry, and its index is added to the title to tell entries
                                // apart, for example "English (1)". A single-format group uses
                                // only the first format and the plain title.
                                if (audioTrackGroups.c(j).b > 1) {
                                    for (int k = 0; k < audioTrackGroups.c(j).b; k++) {
                                        audioTracks.add(new ChannelInfo(i, j, k, String.format("%s (%d)", fmttr.a(audioTrackGroups.c(j).c(k)), k), audioTrackGroups.c(j).c(k).b));
                                        audioTrackCount++;
                                    }
                                } else {
                                    audioTracks.add(new ChannelInfo(i, j, 0, fmttr.a(audioTrackGroups.c(j).c(0)), audioTrackGroups.c(j).c(0).b));
                                    audioTrackCount++;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void loadSubtitleTracks () {
        if (subtitleTrackCount == -2) {
            subtitleTrackGroups                         = null;
            r2.e_2.a_2 mappedTrackInfo       = trackSelector.g();
            s2.e_2 fmttr                     = new s2.a_2 (MainActivity.getInstance().getResources ());
            subtitleTracks.clear ();

            if (mappedTrackInfo != null) {
                for (int i = 0; i < mappedTrackInfo.c(); i++) {
                    // This scan is the same as the audio scan, but for renderer type 3. It leaves
                    // subtitleTrackIndex alone, so the subtitle choice survives a rebuild of the
                    // list.
                    if (mappedTrackInfo.d(i) == 3) {
                        subtitleTrackCount                          = 0;
                        if (mappedTrackInfo.e(i).b > 0) {
                            subtitleTrackGroups                     = mappedTrackInfo.e(i);
                            trackSelector.w();

                            for (int j = 0; j < subtitleTrackGroups.b; j++) {
                                if (subtitleTrackGroups.c(j).b > 1) {
                                    for (int k = 0; k < subtitleTrackGroups.c(j).b; k++) {
                                        subtitleTracks.add(new ChannelInfo(i, j, k, String.format("%s (%d)", fmttr.a(subtitleTrackGroups.c(j).c(k)), k), subtitleTrackGroups.c(j).c(k).b));
                                        subtitleTrackCount++;
                                    }
                                } else {
                                    subtitleTracks.add(new ChannelInfo(i, j, 0, fmttr.a(subtitleTrackGroups.c(j).c(0)), subtitleTrackGroups.c(j).c(0).b));
                                    subtitleTrackCount++;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private int getFirstAudioIndex () {
        return audioTracks.isEmpty () ? -1 : 0;
    }

    private int getAudioTrackCount () {
        return audioTracks.size ();
    }

    private void applyAudioSelection () {
        loadAudioTracks ();
        c_2.e_2                 parametersBuilder    = trackSelector.m();

        // Every renderer that holds listed audio tracks is enabled again, which undoes a disable
        // made by selectAudioTrack before picking one track.
        for (int i = 0; i < audioTracks.size (); i++)
            parametersBuilder . k (((ChannelInfo)audioTracks.get(i)).id, false);

        parametersBuilder.f ();
        trackSelector.M(parametersBuilder);
    }

    private void showSubtitleCues (List<i2.b_2> cues) {
        Log.d ("OTT-PLAY", "showSubtitle - selectedSubtitleTrack: "+subtitleTrackIndex+", len: "+cues.size ());
        // Cues are dropped while no subtitle track is selected, so a disabled track cannot leave
        // text on screen.
        if (subtitleTrackIndex >= 0)
            MainActivity.getInstance().getSubtitleView ().setCues(cues);
    }

    public void setRendererMode (int renderMode) {
        if (renderMode != rendererMode) {
            rendererMode                = renderMode;
            prepare ();
        }
    }

    @Override
    public void setVolume(int volume) {
        super.setVolume (volume);
        if (player != null)
            player.i0 ((float)volume / 100 );
    }

    @Override
    public int getVolume() {
        if (player != null)
            return Math.round (100 * player.W ());
        return 100;
    }

    @Override
    public void selectAudioTrack (int trackNo) {
        loadAudioTracks ();
        // An index outside 0..size-1, or an empty list, leaves the selection and audioTrackIndex
        // unchanged.
        if (!audioTracks.isEmpty() && trackNo > -1 && trackNo < audioTracks.size()) {
            c_2.e_2 tp                                   = trackSelector.m();

            // All audio renderers are disabled first, then only the renderer of the chosen entry
            // is enabled again. This way only one audio renderer plays when tracks come from
            // several of them.
            for (int i = 0; i < audioTracks.size (); i++)
                tp.k (((ChannelInfo)audioTracks.get(i)).id, true);

            tp.k (((ChannelInfo)audioTracks.get(trackNo)).id, false);

            // The override pins group "position" and format "count" of the chosen entry, within
            // the stored audio group list.
            c_2.f_2 selection                = new c_2.f_2(((ChannelInfo)audioTracks.get(trackNo)).position, ((ChannelInfo)audioTracks.get(trackNo)).count);
            tp.l(((ChannelInfo)audioTracks.get(trackNo)).id, audioTrackGroups, selection);
            trackSelector.M(tp);

            Log.d ("OTT-PLAY", "EXO selectAudioTrack: render-"+((ChannelInfo)audioTracks.get(trackNo)).id+", track group-"+((ChannelInfo)audioTracks.get(trackNo)).position+", track-"+((ChannelInfo)audioTracks.get(trackNo)).count);
            audioTrackIndex             = trackNo;
        }
    }


    @Override
    public void seekTo (int pos) {
        player.p (pos);
    }

    @Override
    public void play() {
        if (player != null)
            player.d0 (true);
        MainActivity.getInstance().getWebView ().requestFocus ();
    }

    @Override
    public void pause() {
        if (player != null)
            player.d0 (false);
    }

    @Override
    public void playPip (String url) {
        Uri uri         = Uri.parse (url);
        initPipPlayer ();
        z1.j_2 mediaSource   = createMediaSource (uri);
        pipPlayer.Y(mediaSource);
        pipPlayer.d0(true);
    }

    @Override
    public void stop()
    {
        if (isPlaying ())
            player.r();
    }

    @Override
    public void releasePip ()
    {
        if (pipPlayer != null) {
            pipPlayer.d0(false);
            pipPlayer.a0();
            pipPlayer                                   = null;
        }
    }

    @Override
    public void release() {
        Log.i ("OTT-PLAY", "FenviVanEXO.release: "+player);
        releasePip();
        if (player != null) {
            player.r ();
            player.a0();
        }
        if (pipPlayer != null) {
            pipPlayer.r();
            pipPlayer.a0();
        }
        player                                  = null;
        pipPlayer                                  = null;
    }

    @Override
    public float getFrameRate () {
        float frameRate             = 0;
        try {
            if (isPlaying()) {
                r2.e_2.a_2 mappedTrackInfo       = trackSelector.g();
                if (mappedTrackInfo != null) {
                    for (int i = 0; i < mappedTrackInfo.c(); i++) {
                        if (mappedTrackInfo.d(i) == 2) {
                            e0_2 trackGroups = mappedTrackInfo.e(i);
                            if (trackGroups.b > 0) {
                                // Only the first format of the first video group is read. 0 is
                                // returned when the player is not playing or no video track is
                                // mapped.
                                frameRate = trackGroups.c(0).c(0).q;
                            }
                            return frameRate;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e ("OTT-PLAY", "getVideoBitrate exception.", ex);
        }
        return frameRate;
    }

    @Override
    public String getVideoBitrate (){
        int bitrate                     = -1;
        try {
            if (isPlaying()) {
                r2.e_2.a_2 mappedTrackInfo       = trackSelector.g();
                if (mappedTrackInfo != null) {
                    for (int i = 0; i < mappedTrackInfo.c(); i++) {
                        if (mappedTrackInfo.d(i) == 2) {
                            e0_2 trackGroups = mappedTrackInfo.e(i);
                            if (trackGroups.b > 0) {
                                bitrate = trackGroups.c(0).c(0).f;
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e ("OTT-PLAY", "getVideoBitrate exception.", ex);
        }

        // A bitrate below 1, including the -1 default and an unknown value, is reported as an
        // empty string.
        return bitrate < 1 ? "" : String.valueOf (bitrate);
    }

    @Override
    public void selectSubtitleTrack (int trackNo) {
        // Any negative number turns subtitles off. Renderer 3 is disabled and the view hidden, and
        // the negative index is stored, so showSubtitleCues stops forwarding cues.
        if (trackNo < 0) {
            c_2.e_2 tp       = trackSelector.m();
            tp.k(3, true);
            trackSelector.M(tp);
            MainActivity.getInstance().getSubtitleView ().setVisibility(View.INVISIBLE);
            subtitleTrackIndex              = trackNo;
        }
        else {
            loadSubtitleTracks ();
            Log.d ("OTT-PLAY", "selectSubtitleTrack count track - "+subtitleTracks.size ());
            if (!subtitleTracks.isEmpty() && trackNo > -1 && trackNo < subtitleTracks.size()) {
                c_2.e_2                 tp         = trackSelector.m();
                tp.k(((ChannelInfo)subtitleTracks.get(trackNo)).id, false);
                c_2.f_2                       selection     = new c_2.f_2(((ChannelInfo)subtitleTracks.get(trackNo)).position, ((ChannelInfo)subtitleTracks.get(trackNo)).count);
                tp.l(((ChannelInfo)subtitleTracks.get(trackNo)).id, subtitleTrackGroups, selection);
                MainActivity.getInstance().getSubtitleView ().setVisibility(View.VISIBLE);
                trackSelector.M(tp);
                subtitleTrackIndex         = trackNo;
                Log.d ("OTT-PLAY", "selectSubtitleTrack set track - "+((ChannelInfo)subtitleTracks.get(trackNo)).url+" selectedSubtitleTrack - "+subtitleTrackIndex);
            }
        }
    }

    @Override
    public void setVideoSource(String url)
    {
        stop ();

        sourceUrl                 = url;
        lastTrackIndex            = -1;
        audioTrackCount           = -2;
        subtitleTrackCount        = -2;
        trackSelections           = null;
        audioTracks.clear ();
        subtitleTracks.clear ();

        MainActivity.getInstance().getSubtitleView ().setCues(null);

        Uri uri                                 = Uri.parse (url);
        z1.j_2 mediaSource               = createMediaSource (uri);
        player.Y(mediaSource);
        player.d0(true);
    }

    /**
     * The current URL is saved first, because release and initPlayer rebuild the player and all
     * its settings. The source is then restarted on the new player only if a URL was set before.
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

    private z1.j_2 createMediaSource(Uri uri) {
        // The type is taken from the URI by the library helper, and the switch below follows its
        // order. Any other value throws.
        int contentType                            = h0_2.b0(uri);

        // Only for http(s) URLs that carry user info, the data source factory is replaced with one
        // built from that URI. The replacement stays in effect for later sources until initPlayer
        // rebuilds the default factory.
        if (uri.getEncodedUserInfo() != null && (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https"))) {
            dataSourceFactory                       = new AuthHttpSourceFactory(h0_2.Z(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.app_name)), uri);
        }

        // 0 - DASH, 1 - SmoothStreaming, 2 - HLS, 3 - other media
        switch (contentType) {
            case 1:
                return new SsMediaSource.Factory(dataSourceFactory).a(uri);
            case 0:
                return new DashMediaSource.Factory(dataSourceFactory).a(uri);
            case 2:
                // HLS sources get their own extractor factory, constructed with (1, false), in
                // place of the library default.
                return new HlsMediaSource.Factory(dataSourceFactory).b(new com.google.android.exoplayer2.source.hls.b_2(1, false)).a(uri);
            case 3:
                return new z1.x_2.a_2(dataSourceFactory).a(uri);
            default:
                throw new IllegalStateException(MainActivity.getInstance().getString (R.string.msgIllegalStateException, contentType));
        }
    }

    @Override
    public String getAudioTracks () {
        JSONObject json                                 = new JSONObject();
        loadAudioTracks ();
        JSONArray arr                                   = new JSONArray();
        try {

            for (int i = 0; i < audioTracks.size (); i++) {
                JSONObject jo                                   = new JSONObject();

                jo.put("Index", i);
                jo.put("Lang", ((ChannelInfo) audioTracks.get(i)).title);
                arr.put(jo);
            }
            json.put("TI_array", arr);
        }
        catch (JSONException e) {
            Log.e ("OTT-PLAY", "JSONException in getAudioTracks ", e);
        }
        return json.toString();
    }

    @Override
    public int getSubtitleTrack () {
        loadSubtitleTracks ();
        subtitleTrackIndex              = -1;
        if (subtitleTracks.size () > 0) {

            // The selected subtitle track is found by matching the format id of each active
            // subtitle selection against the stored ids. The index is reset to -1 first, so the
            // result is -1 when nothing matches.
            for (int i = 0; i < trackSelections.a; i++) {
                if (trackSelections.a(i) != null && trackSelector.g().d(i) == 3) {
                    String lng          = trackSelections.a(i).h(0).b;
                    if (lng != null) {
                        for (int j = 0; j < subtitleTracks.size (); j++)
                            if (((ChannelInfo) subtitleTracks.get(j)).url.equalsIgnoreCase (lng)) {
                                subtitleTrackIndex                          = j;
                                Log.d ("OTT-PLAY", "onTracksChanged selectedSubtitleTrack = "+subtitleTrackIndex+" Pref lang - "+trackSelectorParams.c);
                                break;
                            }
                    }
                }
            }
        }
        return subtitleTrackIndex;
    }

    @Override
    public int getVideoDuration() {
        // Player getters are run on the UI thread, and the calling thread waits for the result.
        // Calling this from the UI thread itself would wait forever, because the task can only run
        // after this call returns.
        FutureTask<Integer> task   = new FutureTask<>(new Callable<Integer>() {
            @Override
            public Integer call() {
                return (int) player.U ();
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

    @Override
    public int getAudioTrack() {
        loadAudioTracks ();
        if (audioTracks.size () > 0) {
            // audioTrackIndex is not reset here. If no id matches, the last selected or defaulted
            // index is returned.
            for (int i = 0; i < trackSelections.a; i++) {
                if (trackSelections.a(i) != null && trackSelector.g().d(i) == 1) {
                    String lng          = trackSelections.a(i).h(0).b;
                    if (lng != null) {
                        for (int j = 0; j < audioTracks.size (); j++)
                            if (((ChannelInfo) audioTracks.get(j)).url.equalsIgnoreCase(lng)) {
                                audioTrackIndex = j;
                                Log.d("OTT-PLAY", "onTracksChanged selectedAudioTrack = " + audioTrackIndex + " Pref lang - " + trackSelectorParams.b);
                                break;
                            }
                    }
                }
            }
        }
        return audioTrackIndex;
    }

    private String getRendererName (int type) {
        // Renderer type codes are mapped to the labels used in the stream info text. Unknown types
        // keep the "UNDEFINED" label.
        String name         = "UNDEFINED Render:";
        switch (type) {
            case 0:
                name        = "  NONE";
                break;
            case 1:
                name        = "  AUDIO";
                break;
            case 2:
                name        = "  VIDEO";
                break;
            case 3:
                name        = "  SUBTITLE";
                break;
            case 4:
                name        = "  METADATA";
                break;
            case 5:
                name        = "  CAMERA";
                break;
            case 6:
                name        = "  DEFAULT";
                break;
        }
        return name;
    }

    @Override
    public String getSourceName(){
        r2.e_2.a_2 mappedTrackInfo           = trackSelector.g();
        String devInfo                                  = "\nDevice codec:\n";
        String result                                   = "Current stream info:\n";
        if (mappedTrackInfo != null) {
            for (int i = 0; i < mappedTrackInfo.c(); i++) {
                if (mappedTrackInfo.e(i).b > 0) {
                    e0_2 trackGroups = mappedTrackInfo.e(i);
                    int type = mappedTrackInfo.d(i);

                    for (int j = 0; j < trackGroups.b; j++) {
                        for (int k = 0; k < trackGroups.c(j).b; k++) {
                            if (trackGroups.c(j).b > 1)
                                result += getRendererName(type) + " - " + (k + 1);
                            else
                                result += getRendererName(type);
                            result += ":\n";
                            switch (type) {
                                case 1:
                                    result += String.format("    Codec     : %s\n", trackGroups.c(j).c(k).g);
                                    result += String.format("    MimeType  : %s\n", trackGroups.c(j).c(k).j);
                                    result += String.format("    SampleRate: %d\n", trackGroups.c(j).c(k).x);
                                    result += String.format("    Label     : %s\n", trackGroups.c(j).c(k).c);
                                    result += String.format("    Language  : %s\n", trackGroups.c(j).c(k).B);
                                    result += String.format("    ID        : %s\n", trackGroups.c(j).c(k).b);
                                    if (trackGroups.c(j).c(k).h != null)
                                        result += String.format("    Metadata  : %s\n", trackGroups.c(j).c(k).h.toString());
                                    break;
                                case 4:
                                    result += String.format("    MimeType  : %s\n", trackGroups.c(j).c(k).j);
                                    break;
                                case 2:
                                    result += String.format("    Codec     : %s\n", trackGroups.c(j).c(k).g);
                                    result += String.format("    MimeType  : %s\n", trackGroups.c(j).c(k).j);
                                    result += String.format("    Size      : %dx%d\n", trackGroups.c(j).c(k).o, trackGroups.c(j).c(k).p);
                                    result += String.format("    Bitrate   : %d\n", trackGroups.c(j).c(k).f);
                                    result += String.format("    FrameRate : %f\n", trackGroups.c(j).c(k).q);
                                    result += String.format("    ID        : %s\n", trackGroups.c(j).c(k).b);
                                    if (trackGroups.c(j).c(k).h != null)
                                        result += String.format("    Metadata  : %s\n", trackGroups.c(j).c(k).h.toString());
                                    break;
                                case 3:
                                    result += String.format("    Codec     : %s\n", trackGroups.c(j).c(k).g);
                                    result += String.format("    MimeType  : %s\n", trackGroups.c(j).c(k).j);
                                    result += String.format("    Label     : %s\n", trackGroups.c(j).c(k).c);
                                    result += String.format("    Language  : %s\n", trackGroups.c(j).c(k).B);
                                    result += String.format("    ID        : %s\n", trackGroups.c(j).c(k).b);
                                    if (trackGroups.c(j).c(k).h != null)
                                        result += String.format("    Metadata  : %s\n", trackGroups.c(j).c(k).h.toString());
                                    break;
                                case 0:
                                case 5:
                                case 6:
                                    result += String.format("    Codec     : %s\n", trackGroups.c(j).c(k).g);
                                    result += String.format("    MimeType  : %s\n", trackGroups.c(j).c(k).j);
                                    result += String.format("    Size      : %dx%d\n", trackGroups.c(j).c(k).o, trackGroups.c(j).c(k).p);
                                    result += String.format("    Bitrate   : %d\n", trackGroups.c(j).c(k).f);
                                    result += String.format("    FrameRate : %f\n", trackGroups.c(j).c(k).q);
                                    result += String.format("    S-Rate    : %d\n", trackGroups.c(j).c(k).x);
                                    result += String.format("    Label     : %s\n", trackGroups.c(j).c(k).c);
                                    result += String.format("    Language  : %s\n", trackGroups.c(j).c(k).B);
                                    result += String.format("    ID        : %s\n", trackGroups.c(j).c(k).b);
                                    if (trackGroups.c(j).c(k).h != null)
                                        result += String.format("    Metadata  : %s\n", trackGroups.c(j).c(k).h.toString());
                                    break;
                            }
                            // Device decoder information is looked up once per group, using the
                            // MIME type of its first format.
                            if (k == 0){
                                List <r1.a_2 > dInfo                       = null;
                                try {
                                    dInfo                                       = r1.h_2.n (trackGroups.c(j).c(k).j, false, false);
                                }
                                catch (r1.h_2.c_2 ex ) {
                                    Log.e ("OTT-PLAY", "MediaCodecUtil.getDecoderInfo - ", ex);
                                }
                                if (dInfo != null && dInfo.size () > 0) {
                                    for (int x = 0; x < dInfo.size (); x++) {
                                        if (dInfo.size() > 1)
                                            devInfo += getRendererName(type) + " - " + (x + 1);
                                        else
                                            devInfo += getRendererName(type);
                                        devInfo += ":\n";
                                        devInfo += String.format("    Name                : %s\n", dInfo.get(x).a);
                                        devInfo += String.format("    MimeType            : %s\n", dInfo.get(x).c);
                                        devInfo += String.format("    Adaptive            : %s\n", dInfo.get(x).e);
                                        devInfo += String.format("    HardwareAccelerated : %s\n", dInfo.get(x).i);
                                        devInfo += String.format("    SoftwareOnly        : %s\n", dInfo.get(x).j);
                                        devInfo += String.format("    Tunneling           : %s\n", dInfo.get(x).f);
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

    @Override
    public String getAudioTrackLabel() {
        loadAudioTracks ();
        int atIndex                                             = getAudioTrack ();
        // This steps to the next audio track and wraps around. With 3 tracks and the current index
        // 2: nti = 2 - 0 + 1 = 3, which is not below 3, so it goes back to the first. The label
        // then reads "1/3[title]".
        int  nti                                                = atIndex - getFirstAudioIndex () + 1;
        int toIndex                                             = 0;
        if (nti < getAudioTrackCount ())
            toIndex                                                  = atIndex + 1;
        else
            toIndex                                                  = getFirstAudioIndex ();
        selectAudioTrack (toIndex);
        // audioTracks.get(toIndex) needs a non-empty list. With no tracks, toIndex is -1.
        return String.format ("%d/%d[%s]", toIndex - getFirstAudioIndex () + 1, getAudioTrackCount (), ((ChannelInfo)audioTracks.get(toIndex)).title);
    }

    @Override
    public String getSubtitleTracks () {
        JSONObject json                                         = new JSONObject ();
        loadSubtitleTracks ();
        JSONArray arr                                           = new JSONArray ();
        try {
            for (int i = 0; i < subtitleTracks.size (); i++) {
                JSONObject jo = new JSONObject();

                jo.put("Index", i);
                jo.put("Lang", ((ChannelInfo) subtitleTracks.get(i)).title);
                arr.put(jo);
            }
            json.put("TI_array", arr);
        }
        catch (JSONException e) {
            Log.e ("OTT-PLAY", "JSONException in getSubtitleTracks ", e);
        }
        return json.toString ();
    }

    @Override
    public int getVideoHeight() {
        return player == null || player.V() == null ? -1 : player.V().p;
    }


    @Override
    public int getVideoWidth() {
        return player == null || player.V() == null ? -1 : player.V().o;
    }

    @Override
    public int getCurrentPosition () {
        FutureTask<Integer> task                                = new FutureTask<>(new Callable<Integer>() {
            @Override
            public Integer call() {
                return (int) player.k ();
            }
        });
        MainActivity.getInstance().runOnUiThread(task);
        int position                                            = 0;
        try {
            position                                            = task.get();
        }
        catch (InterruptedException | ExecutionException ex ) {
            Log.e ("OTT-PLAY", "videoDuration", ex);
        }
        return position;
    }

    @Override
    public boolean isPlaying () {
        // Playing means the player is ready (state 3) and play is requested. Buffering or paused
        // counts as not playing.
        if (player != null) {
            FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return player.i() == 3 && player.f();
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

    public void restartVideo () {
        Log.i ("OTT-PLAY", "Video restart. LastUrl: "+ withoutUserInfo (sourceUrl));
        // playbackState counts the restarts since playback last reached the ready-and-playing
        // state, which resets it to 0. After three restarts in a row, further restart requests are
        // ignored until playback recovers.
        if (playbackState >= 3) {
            Log.w ("OTT-PLAY", "Video restart. Max counter reached.");
            return;
        }

        // Restarts are spaced at least 5 s apart, and the wait is the rest of that window. If the
        // last restart began 1200 ms ago, the thread sleeps 3800 ms. The sleep blocks whichever
        // thread calls this, including the player listener that calls it on an error.
        if ((System.currentTimeMillis() - startPosition) < 5000) {
            try {
                Thread.sleep(5000 - (System.currentTimeMillis() - startPosition));
            } catch (InterruptedException err) {
                Log.e("OTT-PLAY", "videoRestart sleep exception", err);
            }
        }

        startPosition = System.currentTimeMillis();
        playbackState++;
        if (sourceUrl != null) {
            player.h (true);
            setVideoSource(sourceUrl);
            play();
        }
    }

    // Drops the user:password part of a URL before it is written to the log
    private static String withoutUserInfo (String url) {
        // If the URL has no user info, it is returned unchanged. Otherwise every "user:password@"
        // occurrence is removed.
        if (url == null)
            return null;
        String userInfo = Uri.parse (url).getEncodedUserInfo ();
        if (userInfo == null)
            return url;
        return url.replace (userInfo + "@", "");
    }

}
