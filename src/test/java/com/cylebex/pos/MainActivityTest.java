package com.cylebex.pos;

import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app; a device always has a WebView, whose version the bridge reads as it starts. */
    static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsTheBridgeWithThePrintPlugin() {
        assertTrue(start().getBridge().getPlugin("AndroidPrint").getInstance() instanceof AndroidPrintPlugin);
    }
}
