package com.fenvivan.ott_play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {
    @Test
    public void launcherStartsThePortal() {
        assertNotNull(activity.getMainSurfaceView());
        assertEquals("http://main.tvportal.example/", shadowOf(activity.getWebView()).getLastLoadedUrl());
        assertEquals(activity.getBridge(), shadowOf(activity.getWebView()).getJavascriptInterface("Android"));
    }
}
