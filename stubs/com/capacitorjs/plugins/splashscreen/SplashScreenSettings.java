/*
 * Stand-in for Capacitor's SplashScreenSettings (see com.getcapacitor.BridgeActivity): the stand-in
 * splash takes no settings.
 */
package com.capacitorjs.plugins.splashscreen;

public class SplashScreenSettings {
}
