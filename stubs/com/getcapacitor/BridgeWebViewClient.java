/*
 * Stand-in for Capacitor's BridgeWebViewClient (see BridgeActivity). The site is loaded from its
 * own server, so the platform WebViewClient's behaviour is all there is to hand on.
 */
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

    public BridgeWebViewClient(Bridge bridge) {
    }
}
