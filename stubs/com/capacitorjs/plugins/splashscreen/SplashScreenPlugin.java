/*
 * Stand-in for Capacitor's splash screen plugin (see com.getcapacitor.BridgeActivity): shows the
 * splash when it is loaded and keeps it in the private field splashScreen.
 */
package com.capacitorjs.plugins.splashscreen;

import com.getcapacitor.Plugin;

public class SplashScreenPlugin extends Plugin {

    private SplashScreen splashScreen;

    @Override
    public void load() {
        splashScreen = new SplashScreen(bridge.getActivity());
        splashScreen.show();
    }
}
