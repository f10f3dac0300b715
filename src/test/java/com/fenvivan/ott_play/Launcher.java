package com.fenvivan.ott_play;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): launches MainActivity from its launcher intent under Robolectric
 * and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() throws Exception {
        MainActivity activity = (MainActivity) AppTestBase.controllerForLauncher().setup().get();
        print((View) activity.getWebView().getParent(), "");
        System.out.println("WebView loaded " + shadowOf(activity.getWebView()).getLastLoadedUrl()
                + " with " + shadowOf(activity.getWebView()).getJavascriptInterface("Android").getClass().getSimpleName() + " as Android");
    }

    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
