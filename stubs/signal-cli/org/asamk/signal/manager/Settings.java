// Stand-in for signal-cli's Settings: the defaults, which hold nothing here.
package org.asamk.signal.manager;

public class Settings {
    public static final Settings DEFAULT = new Settings();
}
