// Stand-in for libsignal's BackupJsonExporter, which no served libsignal-client
// has: turns each protobuf frame of a backup into one JSON line with Signal's
// field names (bytes as base64), through jackson-dataformat-protobuf and the
// backup.proto beside it, which holds only the fields NexaSignalLink reads.
package org.signal.libsignal.messagebackup;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.protobuf.ProtobufMapper;
import com.fasterxml.jackson.dataformat.protobuf.schema.ProtobufSchema;
import com.fasterxml.jackson.dataformat.protobuf.schema.ProtobufSchemaLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

public class BackupJsonExporter implements AutoCloseable {
    static final ProtobufMapper PROTOBUF = new ProtobufMapper();
    static final ProtobufSchema SCHEMA;

    static {
        try {
            SCHEMA = ProtobufSchemaLoader.std.load(BackupJsonExporter.class.getResource("backup.proto"), "Frame");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private int failed;

    /** Starts an export after the backup's first frame; the pair's second is that BackupInfo as JSON. */
    public static Pair<BackupJsonExporter, String> start(byte[] backupInfo, boolean validate) throws IOException {
        return new Pair<>(new BackupJsonExporter(), json(backupInfo, "BackupInfo"));
    }

    static String json(byte[] message, String type) throws IOException {
        return PROTOBUF.readerFor(JsonNode.class).with(SCHEMA.withRootType(type)).readValue(message).toString();
    }

    /** One result per frame of the varint-delimited frames. */
    public List<FrameExportResult> exportFrames(byte[] varintDelimitedFrames) {
        List<FrameExportResult> results = new ArrayList<>();
        ByteArrayInputStream in = new ByteArrayInputStream(varintDelimitedFrames);
        while (in.available() > 0) {
            int length = 0;
            for (int shift = 0, b = 0x80; b >= 0x80; shift += 7) {
                b = in.read();
                length |= (b & 0x7f) << shift;
            }
            try {
                results.add(new FrameExportResult(json(in.readNBytes(length), "Frame"), null));
            } catch (IOException e) {
                failed++;
                results.add(new FrameExportResult(null, e.getMessage()));
            }
        }
        return results;
    }

    /** Null when every frame was read. */
    public String finishExport() {
        return failed == 0 ? null : failed + " frames not readable";
    }

    @Override
    public void close() {
    }
}
