package com.fenvivan.ott_play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.player.ExoPlayerEngine;
import app.player.MediaPlayerEngine;
import flags.ModFlags;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends AppTestBase {
    @Implements(AudioManager.class)
    public static class FixedVolumeAudioManager extends ShadowAudioManager {
        @Implementation
        protected boolean isVolumeFixed() {
            return true;
        }
    }

    @Test
    public void firstVideoSetSrcPlaysOnExo() throws Exception {
        play(serve("/tone.wav", wav(30000)));
        assertTrue(PlayerManager.getInstance().getPlayer() instanceof ExoPlayerEngine);
        assertTrue(scripts.indexOf("status(701)") < scripts.indexOf("status(3)"));
        assertTrue(bridge.videoIsPlaying());
        assertEquals(30000, bridge.videoGetDuration());
        assertTrue(bridge.getMediaBufferLen() > 0);

        bridge.videoSetPos(1500);
        waitFor(() -> bridge.videoGetPos() >= 1500);
        bridge.videoPause();
        assertFalse(bridge.videoIsPlaying());
        bridge.videoContinue();
        waitFor(bridge::videoIsPlaying);
        bridge.videoStop();
        assertFalse(bridge.videoIsPlaying());
    }

    @Test
    public void playerTypeSwapsEngineAndKeepsTheUrl() throws Exception {
        String url = serveForMediaPlayer("/tone.wav", 3000);
        play(url);
        bridge.setVideoSize(10, 20, 300, 200);

        bridge.changePlayerType(3);
        assertEquals(2, ModFlags.flags & 2);
        scripts.clear();
        waitForStatus(3);

        scripts.clear();
        bridge.changePlayerType(0);
        assertEquals(0, ModFlags.flags & 2);
        waitForStatus(3);
        // releasing the Exo player sends the page no idle event
        assertFalse(scripts.contains("status(10001)") || scripts.contains("status(1)"));
        assertTrue(PlayerManager.getInstance().getPlayer() instanceof MediaPlayerEngine);
        assertEquals(url, ((MediaPlayerEngine) PlayerManager.getInstance().getPlayer()).getSourceUrl());
        assertEquals(3000, bridge.videoGetDuration());
        bridge.videoSetPos(1000);
        waitFor(() -> bridge.videoGetPos() >= 1000);
        bridge.videoPause();
        assertFalse(bridge.videoIsPlaying());
        bridge.videoPlay();
        assertTrue(bridge.videoIsPlaying());

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) activity.getMainSurfaceView().getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(300, params.width);
        assertEquals(200, params.height);
    }

    @Test
    public void mediaPlayerBufferIsNotNegativeBeforeAnUpdate() throws Exception {
        String url = serveForMediaPlayer("/tone.wav", 10000);
        bridge.changePlayerType(0);
        play(url);
        bridge.videoSetPos(2000);
        waitFor(() -> bridge.videoGetPos() >= 2000);
        assertEquals(0, bridge.getMediaBufferLen());
    }

    @Test
    public void volumeIsAppliedAndSaved() throws Exception {
        play(serve("/tone.wav", wav(30000)));
        bridge.setVolume(40);
        assertEquals(40, bridge.getVolume());
        assertEquals("40", activity.getPreferences(Context.MODE_PRIVATE).getString("volume_level", null));
    }

    @Test
    @Config(shadows = FixedVolumeAudioManager.class)
    public void fixedVolumeDeviceAppliesTheSavedLevel() throws Exception {
        bridge.savePrefKey("volume_level", "25");
        play(serve("/tone.wav", wav(30000)));
        assertEquals(25, bridge.getVolume());
    }

    @Test
    public void pipPlaysMutedInItsPlaceAndHides() throws Exception {
        String url = serve("/tone.wav", wav(30000));
        play(url);
        bridge.setPipSize(5, 6, 160, 90);
        bridge.playPip(url);
        waitForStatus(10003);
        View pip = activity.getPipSurfaceView();
        assertEquals(View.VISIBLE, pip.getVisibility());
        assertEquals(160, pip.getLayoutParams().width);
        assertEquals(6, ((FrameLayout.LayoutParams) pip.getLayoutParams()).topMargin);

        bridge.hidePip();
        assertEquals(View.INVISIBLE, pip.getVisibility());
        assertTrue(bridge.videoIsPlaying());
    }

    @Test
    public void mediaPlayerPipPlaysASecondUrl() throws Exception {
        // Calls in a state that a device refuses fail here as they do there
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        String url = serveForMediaPlayer("/tone.wav", 10000);
        bridge.changePlayerType(0);
        play(url);
        bridge.playPip(url);
        waitForStatus(10003);
        scripts.clear();
        bridge.playPip(url);
        waitForStatus(10003);
    }

    @Test
    public void bufferRendererAndAmlogicSettingsRebuildThePlayer() throws Exception {
        play(serve("/tone.wav", wav(30000)));
        scripts.clear();
        bridge.setMediaBuffer(2000);
        assertEquals(10000, PlayerManager.getInstance().maxBuffer);
        waitForStatus(3);

        scripts.clear();
        bridge.setAudioRender(1);
        assertEquals(2, PlayerManager.audioRender);
        waitForStatus(3);

        bridge.setAmlogicFix(1);
        assertEquals(4, ModFlags.flags & 4);
        bridge.setAmlogicFix(0);
        assertEquals(0, ModFlags.flags & 4);

        // with the player released the settings are kept for the next one
        bridge.closeApp();
        bridge.setAudioRender(0);
        assertEquals(1, PlayerManager.audioRender);
        PlayerManager.getInstance().setAmlogicFix(true);
        assertEquals(4, ModFlags.flags & 4);
    }

    @Test
    public void autoRefreshRateFallsBackWithoutFrameRate() throws Exception {
        Display.Mode current = activity.getWindowManager().getDefaultDisplay().getMode();
        Display.Mode fifty = new Display.Mode(7, current.getPhysicalWidth(), current.getPhysicalHeight(), 50f);
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, current, fifty);
        bridge.setAutoRefreshRate(1, 50);
        play(serve("/tone.wav", wav(30000)));
        assertEquals(7, activity.getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void sourceErrorsRestartAtMostThreeTimes() throws Exception {
        bridge.setStatusCallback("status");
        bridge.videoSetSrc(serve("/missing.wav", null));
        waitFor(() -> logged("Max counter reached") > 0);
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(3, logged("Video restart. LastUrl") - logged("Max counter reached"));
        assertFalse(scripts.contains("status(-10100)"));
    }

    @Test
    public void aRestartWithinFiveSecondsWaitsWithoutBlocking() throws Exception {
        play(serve("/tone.wav", wav(30000)));
        ExoPlayerEngine engine = (ExoPlayerEngine) PlayerManager.getInstance().getPlayer();
        engine.restartVideo();
        long start = System.currentTimeMillis();
        engine.restartVideo();
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertEquals(1, logged("Video restart. LastUrl"));
        waitFor(() -> logged("Video restart. LastUrl") == 2);
        assertTrue(System.currentTimeMillis() - start >= 4000);
    }

    static long logged(String text) {
        return ShadowLog.getLogsForTag("OTT-PLAY").stream().filter(log -> log.msg.contains(text)).count();
    }

    @Test
    public void unexpectedErrorsReachThePage() throws Exception {
        registerAacDecoder((in, out) -> {
            throw new IllegalStateException("broken decoder");
        });
        bridge.setStatusCallback("status");
        bridge.videoSetSrc(serve("/broken.aac", adts(10)));
        waitForStatus(-10300);
    }
}
