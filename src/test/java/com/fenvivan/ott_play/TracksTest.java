/*
 * Robolectric tests of audio and subtitle track handling through the bridge, on the HLS stream
 * built before each test. serveHls serves per-language AAC media playlists, a WebVTT playlist and
 * a master playlist linking them, with a stub AAC decoder so playback needs no real codec. Each
 * test plays the master URL, then lists, selects, cycles or describes tracks.
 */
package com.fenvivan.ott_play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.exoplayer2.text.Cue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * An HLS stream with English audio in the variant, a German audio rendition and a WebVTT
 * subtitle rendition.
 */
@RunWith(RobolectricTestRunner.class)
public class TracksTest extends AppTestBase {
    String master;

    @Before
    public void serveHls() throws Exception {
        // The stub decoder turns each input buffer into 2048 zero bytes.
        registerAacDecoder((in, out) -> out.put(new byte[2048]));
        // Each language gets an ADTS segment and a media playlist pointing at it.
        for (String lang : new String[]{"en", "de"}) {
            serve("/" + lang + ".aac", adts(160));
            serve("/" + lang + ".m3u8", media(lang + ".aac"));
        }
        // One cue, Hello, spanning the whole 20-second segment.
        serve("/en.vtt", "WEBVTT\n\n00:00.000 --> 00:20.000\nHello\n".getBytes());
        serve("/subs.m3u8", media("en.vtt"));
        // English has no URI, so it plays from the variant en.m3u8; German is a separate
        // rendition.
        master = serve("/master.m3u8", ("#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"en\",NAME=\"English\",DEFAULT=YES\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"de\",NAME=\"Deutsch\",URI=\"de.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",LANGUAGE=\"en\",NAME=\"Subs\",URI=\"subs.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=128000,CODECS=\"mp4a.40.2\",AUDIO=\"aud\",SUBTITLES=\"sub\"\n"
                + "en.m3u8\n").getBytes());
    }

    /**
     * A VOD media playlist with one 20-second segment, the given file name, resolved against the
     * playlist's own URL.
     */
    static byte[] media(String segment) {
        return ("#EXTM3U\n#EXT-X-TARGETDURATION:20\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:20.0,\n" + segment + "\n#EXT-X-ENDLIST\n").getBytes();
    }

    @Test
    public void audioRenditionsAreListedSelectedAndCycled() throws Exception {
        play(master);
        String tracks = bridge.getAudioTracks();
        // English is index 0 and German index 1, listed by its language name.
        assertTrue(tracks, tracks.contains("\"Index\":0") && tracks.contains("{\"Index\":1,\"Lang\":\"German"));
        assertEquals(0, bridge.getSelectedAudio());

        bridge.selectTrack(1);
        waitFor(() -> bridge.getSelectedAudio() == 1);
        // Selecting German must fetch its own segment.
        assertTrue(requests("/de.aac") > 0);

        // Cycling from German wraps back to English, labelled 1 of 2.
        assertTrue(bridge.toggleTrack().startsWith("1/2["));
        waitFor(() -> bridge.getSelectedAudio() == 0);
    }

    @Test
    public void cyclingWithoutAudioTracksGivesNoLabel() throws Exception {
        // Both with player type 2 and nothing playing, and with type 0 playing a WAV file, cycling
        // gives an empty label.
        bridge.changePlayerType(2);
        assertEquals("", bridge.toggleTrack());
        bridge.changePlayerType(0);
        play(serveForMediaPlayer("/tone.wav", 10000));
        assertEquals("", bridge.toggleTrack());
    }

    @Test
    public void preferredLanguagePicksTheRendition() throws Exception {
        play(master);
        // Scripts are cleared so waitForStatus sees only statuses sent after the language change.
        scripts.clear();
        bridge.setPrefAudioLang("de");
        waitForStatus(3);
        waitFor(() -> bridge.getSelectedAudio() == 1);
    }

    @Test
    public void subtitlesAreChosenAndTurnedOff() throws Exception {
        play(master);
        // The one subtitle rendition is listed as index 0, named English.
        assertEquals("{\"TI_array\":[{\"Index\":0,\"Lang\":\"English\"}]}", bridge.getSubtitles());
        View subtitleView = activity.getSubtitleView();

        bridge.selectSubtitle(0);
        // The view is shown at once; the track switch and the cue arrive later.
        assertEquals(View.VISIBLE, subtitleView.getVisibility());
        waitFor(() -> bridge.getSelectedSubtitle() == 0);
        waitFor(() -> cues().size() == 1);
        assertEquals("Hello", cues().get(0).text.toString());

        // -1 turns subtitles off and hides the view.
        bridge.selectSubtitle(-1);
        assertEquals(View.INVISIBLE, subtitleView.getVisibility());
        waitFor(() -> bridge.getSelectedSubtitle() == -1);
    }

    /**
     * Reads the subtitle view's private cues field by reflection to see what it shows.
     */
    private List<Cue> cues() {
        return ReflectionHelpers.getField(activity.getSubtitleView(), "cues");
    }

    @Test
    public void codecsInfoNamesTheRenderers() throws Exception {
        play(master);
        String info = bridge.getCodecsInfo();
        // The report starts with the display mode, then stream formats per track type, then the
        // device decoders, here the stub AAC decoder.
        assertTrue(info, info.startsWith("Display mode: "));
        assertTrue(info, info.contains("  AUDIO:\n    Codec     : mp4a.40.2"));
        assertTrue(info, info.contains("  SUBTITLE:\n"));
        assertTrue(info, info.contains("Device codec:\n  AUDIO:\n    Name                : test.aac.decoder"));
    }

    @Test
    public void userInfoInTheUrlIsSentAsBasicAuth() throws Exception {
        // User info with an escaped @ is put into the master URL; the matching Basic header must
        // reach the segment request too, not only the playlist.
        play(master.replace("http://", "http://user:s%40cret@"));
        assertEquals("Basic dXNlcjpzQGNyZXQ=", authorization.get("/en.aac"));
    }
}
