/*
 * Stand-in for Capacitor's Bridge (see BridgeActivity): holds the activity's WebView and the
 * plugins registered by name.
 */
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class Bridge {

    private final Activity activity;
    private final WebView webView;
    private final Map<String, PluginHandle> plugins = new HashMap<>();

    public Bridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        webView.setWebViewClient(new BridgeWebViewClient(this));
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    /** Registers {@code plugin} under {@code name} and loads it. */
    public void registerPlugin(String name, Plugin plugin) {
        plugin.bridge = this;
        plugins.put(name, new PluginHandle(plugin));
        plugin.load();
    }

    public PluginHandle getPlugin(String name) {
        return plugins.get(name);
    }
}
