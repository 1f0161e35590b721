/*
 * Stand-in for Capacitor's SplashScreen (see com.getcapacitor.BridgeActivity): a plain full-screen
 * panel laid over the activity's content until hide() takes it away.
 */
package com.capacitorjs.plugins.splashscreen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class SplashScreen {

    private final Activity activity;
    private View splash;

    public SplashScreen(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        splash = new View(activity);
        splash.setBackgroundColor(0xFF18181B);
        activity.addContentView(splash, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void hide(SplashScreenSettings settings) {
        if (splash != null && splash.getParent() != null) {
            ((ViewGroup) splash.getParent()).removeView(splash);
        }
    }
}
