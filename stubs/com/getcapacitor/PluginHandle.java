/*
 * Stand-in for Capacitor's PluginHandle (see BridgeActivity): the registered plugin instance.
 */
package com.getcapacitor;

public class PluginHandle {

    private final Plugin instance;

    PluginHandle(Plugin instance) {
        this.instance = instance;
    }

    public Plugin getInstance() {
        return instance;
    }
}
