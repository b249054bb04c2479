// Stand-in for signal-cli's security provider, which no registry serves:
// NexaSignalLink installs it first before any command; it adds no algorithms.
package org.asamk.signal.util;

import java.security.Provider;

public class SecurityProvider extends Provider {
    public SecurityProvider() {
        super("SSP", "1.0", "signal-cli security provider stand-in");
    }
}
