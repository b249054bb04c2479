// Stand-in for signal-cli's SignalAccountFiles: the accounts of a data directory.
package org.asamk.signal.manager;

import org.asamk.signal.manager.api.ServiceEnvironment;

import java.io.File;

public class SignalAccountFiles {
    final File dataDir;
    final ServiceEnvironment serviceEnvironment;
    final String userAgent;

    public SignalAccountFiles(File dataDir, ServiceEnvironment serviceEnvironment, String userAgent,
                              Settings settings) {
        this.dataDir = dataDir;
        this.serviceEnvironment = serviceEnvironment;
        this.userAgent = userAgent;
    }

    /** A new provisioning address, waiting at the server for the phone's message. */
    public ProvisioningManager initProvisioningManager() {
        return new ProvisioningManagerImpl(this);
    }
}
