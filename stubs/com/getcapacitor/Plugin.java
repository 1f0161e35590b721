/*
 * Stand-in for Capacitor's Plugin base class (see BridgeActivity).
 */
package com.getcapacitor;

public class Plugin {

    /** Set by {@link Bridge#registerPlugin} before {@link #load()}. */
    protected Bridge bridge;

    /** Called once the plugin is registered with its bridge. */
    public void load() {
    }
}
