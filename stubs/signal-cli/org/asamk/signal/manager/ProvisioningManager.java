// Stand-in for signal-cli's ProvisioningManager: links this device as a secondary.
package org.asamk.signal.manager;

import java.io.IOException;
import java.net.URI;

public interface ProvisioningManager {
    URI getDeviceLinkUri();

    /** Waits for the phone, registers the device and returns the account's number. */
    String finishDeviceLink(String deviceName) throws IOException, InterruptedException;
}
