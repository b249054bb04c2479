// Stand-in for signal-cli's ServiceEnvironment: the live service's address.
package org.asamk.signal.manager.api;

public enum ServiceEnvironment {
    LIVE("https://chat.signal.org");

    public final String url;

    ServiceEnvironment(String url) {
        this.url = url;
    }
}
