package com.fenvivan.ott_play;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import app.player.LocalMirror;
import flags.ModFlags;

/**
 * Starts MainActivity from the manifest's launcher intent, as the launcher does, and serves media
 * from 127.0.0.1.
 */
@Config(shadows = AppTestBase.RecordingWebView.class)
public abstract class AppTestBase {
    /** Every script the app evaluated in the page, in order. */
    static final List<String> scripts = new CopyOnWriteArrayList<>();
    /** Path to body; a missing path answers 404. */
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    static final Map<String, String> authorization = new ConcurrentHashMap<>();
    static final Map<String, Integer> requests = new ConcurrentHashMap<>();
    /** Paths whose connection breaks after half of the body. */
    static final Set<String> cut = ConcurrentHashMap.newKeySet();
    static HttpServer server;

    protected ActivityController<? extends Activity> controller;
    protected MainActivity activity;
    protected JsBridge bridge;

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Before
    public void startFromLauncher() throws Exception {
        scripts.clear();
        files.clear();
        requests.clear();
        cut.clear();
        controller = controllerForLauncher().setup();
        activity = (MainActivity) controller.get();
        bridge = activity.getBridge();
    }

    public static ActivityController<? extends Activity> controllerForLauncher() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, launch);
    }

    /** The app's static state lives as long as its process: each test starts a new one. */
    @After
    public void endProcess() {
        PlayerManager.getInstance().releasePlayer();
        shadowOf(Looper.getMainLooper()).idle();
        ReflectionHelpers.setStaticField(PlayerManager.class, "instance", null);
        PlayerManager.audioRender = 1;
        ModFlags.flags = 0;
        LocalMirror.enabled = false;
        FileBrowserDialog.awaitingUsbPermission = false;
    }

    static String serve(String path, byte[] body) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String requested = exchange.getRequestURI().getPath();
                requests.merge(requested, 1, Integer::sum);
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (auth != null) authorization.put(requested, auth);
                byte[] data = files.get(requested);
                if (data != null && cut.contains(requested)) {
                    exchange.sendResponseHeaders(200, 0);
                    exchange.getResponseBody().write(data, 0, data.length / 2);
                    exchange.getResponseBody().flush();
                    throw new IOException("connection cut");
                }
                exchange.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
                if (data != null) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(data);
                    }
                }
                exchange.close();
            });
            server.start();
        }
        if (body != null) files.put(path, body);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static int requests(String path) {
        return requests.getOrDefault(path, 0);
    }

    /** Serves a WAV that Robolectric's MediaPlayer plays as the given length, rendering after 100 ms. */
    String serveForMediaPlayer(String path, int millis) throws IOException {
        String url = serve(path, wav(30000));
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(millis, 10);
        info.scheduleInfoAtOffset(100, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url)), info);
        return url;
    }

    /** Registers an AAC decoder that processes each input buffer with codec. */
    static void registerAacDecoder(ShadowMediaCodec.CodecConfig.Codec codec) {
        MediaFormat aac = new MediaFormat();
        aac.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build()).build());
        ShadowMediaCodec.addDecoder("test.aac.decoder", new ShadowMediaCodec.CodecConfig(1024, 2048, codec));
    }

    /** Runs the main looper, and with it the player's clock, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; page got " + scripts, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    static void waitForStatus(int code) throws InterruptedException {
        waitFor(() -> scripts.contains("status(" + code + ")"));
    }

    /** Plays url through the page's calls and waits for the ready event. */
    void play(String url) throws InterruptedException {
        bridge.setStatusCallback("status");
        bridge.videoSetSrc(url);
        waitForStatus(3);
    }

    /**
     * A WAV file of the given length: 8 kHz A-law, which no renderer here decodes, so the player
     * runs on its own clock.
     */
    static byte[] wav(int millis) {
        int dataSize = 8 * millis;
        ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 6).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(dataSize);
        return b.array();
    }

    /**
     * ADTS frames of AAC-LC, 8 kHz mono, each with a payload of 64 bytes, after the ID3
     * timestamp that HLS packed audio starts with.
     */
    static byte[] adts(int frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, 0, 63, 'P', 'R', 'I', 'V', 0, 0, 0, 53, 0, 0});
        out.writeBytes("com.apple.streaming.transportStreamTimestamp".getBytes());
        out.writeBytes(new byte[9]);
        int length = 7 + 64;
        for (int i = 0; i < frames; i++) {
            out.writeBytes(new byte[]{(byte) 0xFF, (byte) 0xF1, (byte) 0x6C, (byte) (0x40 | (length >> 11)),
                    (byte) (length >> 3), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC});
            out.writeBytes(new byte[64]);
        }
        return out.toByteArray();
    }
}
