/*
 * Stand-in for Capacitor's bridge runtime (com.getcapacitor.BridgeActivity). The real runtime ships
 * only as npm source built on AppCompat, whose resources Debian's aapt can't link, so this is a small
 * replacement with what this app uses: it creates the WebView and the Bridge, registers and shows the
 * splash screen, and loads the site that assets/capacitor.config.json names as server.url.
 */
package com.getcapacitor;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;

import com.capacitorjs.plugins.splashscreen.SplashScreenPlugin;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class BridgeActivity extends ComponentActivity {

    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        FrameLayout root = new FrameLayout(this);
        root.addView(webView);
        setContentView(root);

        bridge = new Bridge(this, webView);
        bridge.registerPlugin("SplashScreen", new SplashScreenPlugin());
        webView.loadUrl(serverUrl());
    }

    public Bridge getBridge() {
        return bridge;
    }

    /** server.url of assets/capacitor.config.json. */
    private String serverUrl() {
        try (InputStream in = getAssets().open("capacitor.config.json")) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new JSONObject(json).getJSONObject("server").getString("url");
        } catch (Exception e) {
            throw new IllegalStateException("capacitor.config.json has no server.url", e);
        }
    }
}
