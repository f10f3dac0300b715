package com.fenvivan.ott_play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class TracksTest extends AppTestBase {
    String master;

    @Before
    public void serveHls() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        MediaFormat aac = new MediaFormat();
        aac.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build()).build());
        ShadowMediaCodec.addDecoder("test.aac.decoder", new ShadowMediaCodec.CodecConfig(1024, 2048, (in, out) -> out.put(new byte[2048])));
        for (String lang : new String[]{"en", "de"}) {
            serve("/" + lang + ".aac", adts(160));
            serve("/" + lang + ".m3u8", media("/" + lang + ".aac"));
        }
        serve("/en.vtt", "WEBVTT\n\n00:00.000 --> 00:20.000\nHello\n".getBytes());
        serve("/subs.m3u8", media("/en.vtt"));
        master = serve("/master.m3u8", ("#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"en\",NAME=\"English\",DEFAULT=YES\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"de\",NAME=\"Deutsch\",URI=\"de.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",LANGUAGE=\"en\",NAME=\"Subs\",URI=\"subs.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=128000,CODECS=\"mp4a.40.2\",AUDIO=\"aud\",SUBTITLES=\"sub\"\n"
                + "en.m3u8\n").getBytes());
    }

    static byte[] media(String segment) {
        return ("#EXTM3U\n#EXT-X-TARGETDURATION:20\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:20.0,\n" + segment.substring(1) + "\n#EXT-X-ENDLIST\n").getBytes();
    }

    @Test
    public void audioRenditionsAreListedAndSelected() throws Exception {
        play(master);
        System.out.println("AUDIO " + bridge.getAudioTracks() + " sel " + bridge.getSelectedAudio());
        System.out.println("SUBS " + bridge.getSubtitles());
        System.out.println("CODECS " + bridge.getCodecsInfo());
        bridge.selectTrack(1);
        waitFor(() -> true);
        System.out.println("sel " + bridge.getSelectedAudio());
        System.out.println("toggle " + bridge.toggleTrack()+ " sel " + bridge.getSelectedAudio());
    }
}
