// Stand-in for libsignal's FrameExportResult (see BackupJsonExporter).
package org.signal.libsignal.messagebackup;

/** One exported frame: its JSON line, or why it could not be read. */
public class FrameExportResult {
    private final String line;
    private final String errorMessage;

    FrameExportResult(String line, String errorMessage) {
        this.line = line;
        this.errorMessage = errorMessage;
    }

    public String getLine() {
        return line;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
