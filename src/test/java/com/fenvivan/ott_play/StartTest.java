/*
 * Robolectric tests of the activity's startup and its ties to the system: the views and WebView
 * set up at launch, the reload check that runs until the page asks for the version, closing, the
 * local mirror of portal files, navigation handed to the page, starting on boot and volume keys.
 * Tests drive the activity, the bridge and the WebViewClient directly and read results from
 * Robolectric shadows, the log and scripts, the JavaScript sent to the page.
 */
package com.fenvivan.ott_play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {
    @Test
    public void launcherStartsThePortal() {
        // On launch the main surface is shown and the Pip surface kept invisible, behind a
        // transparent WebView.
        assertEquals(View.VISIBLE, activity.getMainSurfaceView().getVisibility());
        assertEquals(View.INVISIBLE, activity.getPipSurfaceView().getVisibility());
        assertEquals(Color.TRANSPARENT, shadowOf(activity.getWebView()).getBackgroundColor());
        assertTrue(activity.getWebView().getSettings().getJavaScriptEnabled());
        // The portal URL is loaded and the bridge is registered under the JavaScript name Android.
        assertEquals("http://main.tvportal.example/", shadowOf(activity.getWebView()).getLastLoadedUrl());
        assertEquals(bridge, shadowOf(activity.getWebView()).getJavascriptInterface("Android"));
        // Creating the activity logs ON_CREATE under the billing tag.
        assertTrue(billingLogged("ON_CREATE"));
    }

    /**
     * True when any message under the OTT-PLAY_Billing tag equals event exactly.
     */
    private static boolean billingLogged(String event) {
        return ShadowLog.getLogsForTag("OTT-PLAY_Billing").stream().anyMatch(log -> log.msg.equals(event));
    }

    @Test
    public void startupCheckReloadsUntilThePageAsksForTheVersion() {
        // Thirty seconds without the page asking for the version cause one reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, shadowOf(activity.getWebView()).getReloadInvocations());
        // Once the page has called getAppVersion, 90 more seconds bring no further reload.
        assertEquals("1", bridge.getAppVersion());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertEquals(1, shadowOf(activity.getWebView()).getReloadInvocations());
    }

    @Test
    public void closeAppReleasesThePlayerAndFinishes() throws Exception {
        play(serve("/tone.wav", wav(30000)));
        // closeApp releases the shared player, leaving PlayerManager with none, and finishes the
        // activity.
        bridge.closeApp();
        assertNull(PlayerManager.getInstance().getPlayer());
        assertTrue(activity.isFinishing());
        // Destroying through the controller logs ON_DESTROY.
        controller.destroy();
        assertTrue(billingLogged("ON_DESTROY"));
    }

    @Test
    public void mirroredPortalFilesSurviveAFailingNetwork() throws Exception {
        // With the mirror on, the first request is fetched from the server and its body returned.
        bridge.SetLocalMirrorEnable(1);
        assertEquals(1, bridge.isLocalMirrorEnable());
        WebViewClient client = shadowOf(activity.getWebView()).getWebViewClient();
        String url = serve("/main.tvportal.example/index.html", "<html>portal</html>".getBytes());
        assertEquals("<html>portal</html>", body(client.shouldInterceptRequest(activity.getWebView(), request(url))));

        // With the served files cleared, the same answer can only come from the mirrored copy.
        files.clear();
        assertEquals("<html>portal</html>", body(client.shouldInterceptRequest(activity.getWebView(), request(url))));
        // Even with new content on the server, a cut fetch still yields the mirrored copy.
        cut.add("/main.tvportal.example/index.html");
        serve("/main.tvportal.example/index.html", "<html>new portal</html>".getBytes());
        assertEquals("<html>portal</html>", body(client.shouldInterceptRequest(activity.getWebView(), request(url))));
        // A file on another host gets null, so the WebView loads it itself.
        assertNull(client.shouldInterceptRequest(activity.getWebView(), request(serve("/guide.tvportal.example/x", "x".getBytes()))));
    }

    /**
     * Reads the whole body of an intercepted response as a string in the platform charset.
     */
    private static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes());
    }

    @Test
    public void navigationGoesToThePagesHandler() {
        WebViewClient client = shadowOf(activity.getWebView()).getWebViewClient();
        // Without a handler the WebView keeps its own navigation.
        assertFalse(client.shouldOverrideUrlLoading(activity.getWebView(), request("http://other.example/a")));
        bridge.setInterceptRequest("onNavigate");
        // With a handler set, navigation is taken over and the URL passed to it, its quote escaped
        // with a backslash.
        assertTrue(client.shouldOverrideUrlLoading(activity.getWebView(), request("http://other.example/it's")));
        assertEquals("onNavigate('http://other.example/it\\'s')", scripts.get(scripts.size() - 1));
    }

    /**
     * A fixed main-frame GET request for url, with no redirect, gesture or headers, for calling
     * the WebViewClient directly.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void bootStartsTheAppOnlyWithAutostart() {
        // The receiver is called directly with a boot intent; the sautorun preference decides
        // whether MainActivity is started.
        OTTApplication.BootUpReceiver receiver = new OTTApplication.BootUpReceiver();
        bridge.savePrefKey("sautorun", "1");
        assertEquals("1", bridge.getPrefKey("sautorun"));
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // NEW_TASK is needed because the start comes from a receiver, outside any activity task.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        bridge.savePrefKey("sautorun", "0");
        assertEquals("0", bridge.getPrefKey("sautorun"));
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With sautorun 0 no activity is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void remoteLeftAndRightChangeTheVolumeInVolumeKeyMode() {
        AudioManager audio = activity.getAudioManager();
        // Volume starts at 5 so both directions stay in range: right gives 6, two lefts give 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        bridge.setRLKeyForVolume(1);
        // In volume-key mode the key event is reported as handled.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // With the mode off, left no longer changes the volume, which stays at 4.
        bridge.setRLKeyForVolume(0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
