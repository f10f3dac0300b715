/*
 * Owns the app's single playback engine and rebuilds it when the playback type changes. playSource
 * creates an engine on first use and defaults the type to EXO, while switchPlayerType records the
 * new type, sets or clears ModFlags bits 4 and 2, rebuilds the engine and resumes the previous
 * URL. Buffer sizes, the amlogic flag and the static audio renderer mode are kept here, so they
 * outlive engine rebuilds.
 */
package com.fenvivan.ott_play;

import android.util.Log;
import android.view.View;

import com.google.android.exoplayer2.DefaultRenderersFactory;

import flags.ModFlags;

import app.player.BasePlayer;
import app.player.ExoPlayerEngine;
import app.player.MediaPlayerEngine;
import app.player.PlayerEngine;

public class PlayerManager {
    public enum PlayerType {
        STANDART,
        EXO,
        EXO_MOD,
        UNDEFINED
    }

    /**
     * Created lazily on the first getInstance call.
     */
    private static PlayerManager instance;
    private PlayerEngine player;
    private boolean amlogicFix = false;
    /**
     * Stays UNDEFINED until the first playSource or switchPlayerType call.
     */
    private PlayerType playerType = PlayerType.UNDEFINED;

    public static int audioRender = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON;

    public int bufferSize;
    public int maxBuffer;
    public int minBuffer;
    public int playbackBuffer;

    public PlayerManager() {
        bufferSize = 5000;
        maxBuffer = 25000;
        minBuffer = 3333;
        playbackBuffer = 5000;
    }

    /**
     * Shows the main surface, hides the PiP surface and releases the old engine before building
     * the new one; STANDART also hides the subtitle view.
     */
    private void createPlayer() {
        MainActivity.getInstance().getMainSurfaceView().setVisibility(View.VISIBLE);
        MainActivity.getInstance().getPipSurfaceView().setVisibility(View.INVISIBLE);

        if (player!=null) {
            player.release();
        }
        switch (playerType) {
            case STANDART: {
                MainActivity.getInstance().getSubtitleView().setVisibility(View.INVISIBLE);
                player = new MediaPlayerEngine();
                break;
            }
            case EXO:
            case EXO_MOD: {
                player = new ExoPlayerEngine();
                break;
            }
        }
    }

    public static PlayerManager getInstance() {
        if (instance==null) {
            instance = new PlayerManager();
        }
        return instance;
    }

    public PlayerEngine getPlayer() {
        return player;
    }

    public void releasePlayer() {
        if (player!=null) player.release();
        player = null;
    }

    public void setAudioRender(int render) {
        // Stored statically even when no engine exists; only EXO and EXO_MOD engines receive the
        // mode at once.
        audioRender = render;
        if (player!=null && (playerType==PlayerType.EXO || playerType==PlayerType.EXO_MOD)) {
            ((ExoPlayerEngine)player).setRendererMode(render);
        }
    }

    public void setMediaBuffer(int bufferSize) {
        this.bufferSize = bufferSize;
        // Example: 6000 gives maxBuffer 30000, minBuffer 4000 and playbackBuffer 6000; the
        // defaults 5000, 25000 and 3333 follow the same rule with integer division.
        maxBuffer = bufferSize*5;
        minBuffer = bufferSize*2/3;
        playbackBuffer = bufferSize;
        if (player!=null) player.prepare();
    }

    public void setAmlogicFix(boolean state) {
        amlogicFix = state;
        if (amlogicFix) {
            ModFlags.set(4);
        }
        else {
            ModFlags.clear(4);
        }
        // Only a playing engine is reloaded after the flag changes.
        if (player!=null && player.isPlaying()) {
            player.reload();
        }
    }

    public void playSource(String src) {
        if (src==null) {
            return;
        }
        if (playerType == PlayerType.UNDEFINED) {
            playerType = PlayerType.EXO;
        }
        if (player == null) {
            createPlayer();
        }
        player.setVideoSource(src);
    }

    public void switchPlayerType(PlayerType newPlayerType) {
        Log.i("OTT-PLAY", "switchPlayerType: " + newPlayerType);
        // The same type returns early, so the engine is not rebuilt.
        if (playerType==newPlayerType) {
            return;
        }

        String lastUrl = null;
        if (player!=null) {
            // The URL is read before createPlayer releases the old engine; the cast requires every
            // engine to extend BasePlayer.
            lastUrl = ((BasePlayer) player).getSourceUrl();
        }

        playerType = newPlayerType;

        // apply amlogic fix
        if (amlogicFix) {
            ModFlags.set(4);
        }
        else {
            ModFlags.clear(4);
        }

        // apply exo-2 modification flag
        if (playerType==PlayerType.EXO_MOD) {
            Log.d("OTT-PLAY", "MODFLAG_HLS_MAUDIOTRAC modification for EXO-2");
            ModFlags.set(2);
        }
        else {
            ModFlags.clear(2);
        }

        createPlayer();

        // Playback resumes only if an engine existed before; margins are applied again before the
        // old source is set and played.
        if (lastUrl!=null) {
            MainActivity.getInstance().applyVideoMargins();
            player.setVideoSource(lastUrl);
            player.play();
        }
    }
}
