// Stand-in for signal-cli's BaseConfig: only the user agent NexaSignalLink reads.
package org.asamk.signal;

public class BaseConfig {
    private static final String USER_AGENT = "signal-cli-stand-in";
}
