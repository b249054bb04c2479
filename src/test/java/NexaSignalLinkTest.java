/*
 * Drives NexaSignalLink end to end as separate JVM processes and checks each run's exit code and
 * the JSON lines it prints on stdout. For linking, the tests also start the SignalServer process,
 * which serves a phone directory. link() acts as the user over the link process's JSON-RPC on
 * stdin and stdout, and writes the device-link URI to the server's stdin as the phone's scan.
 * Fetch tests must link a data directory first, because fetch reads the key file that linking
 * writes. Each test that starts a server destroys it and waits for it in a finally block.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;

/** Runs the program as its users do, with the stand-ins of stubs/. */
@Timeout(180)
class NexaSignalLinkTest {
    /**
     * Directory the server serves for the phone; tests also read its account.json, frames.jsonl
     * and attachment files as expected values.
     */
    static final Path PHONE = Path.of("stubs/phone");
    static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Exit code and stdout lines of one finished run; stderr is not captured.
     */
    record Run(int code, List<String> lines) {
    }

    /**
     * Uses the running JVM's own java binary. target/classpath must already hold the dependency
     * classpath on one line, and the hosts-file property makes the child resolve host names
     * through stubs/hosts. Stderr is inherited, so only stdout can be read from the returned
     * process.
     */
    static Process start(String mainClass, String... args) throws IOException {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djdk.net.hosts.file=stubs/hosts", "-cp",
                "target/classes" + File.pathSeparator + Files.readString(Path.of("target/classpath")).trim()));
        cmd.add(mainClass);
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    static Run run(String... args) throws Exception {
        Process p = start("NexaSignalLink", args);
        // Reads stdout to its end before waitFor, so a child that fills the pipe is never left
        // waiting for a reader.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(p.waitFor(), out.lines().toList());
    }

    @Test
    void typesAndUsage(@TempDir Path dir) throws Exception {
        // The copy has no extension, so image/webp must be found from the content rather than the
        // name; three arbitrary bytes give a null type.
        Path webp = Files.copy(PHONE.resolve("picture.webp"), dir.resolve("picture"));
        Path other = Files.write(dir.resolve("other"), new byte[]{1, 2, 3});
        Run types = run("types", webp.toString(), other.toString());
        assertEquals(0, types.code());
        assertEquals(List.of("{\"file\":\"" + webp + "\",\"type\":\"image/webp\"}",
                "{\"file\":\"" + other + "\",\"type\":null}"), types.lines());

        // With no arguments the program exits with 64 and prints nothing on stdout.
        Run usage = run();
        assertEquals(64, usage.code());
        assertTrue(usage.lines().isEmpty());
    }

    /** The server stand-in with the given phone, once it listens. */
    static Process server(Path phone) throws Exception {
        Process server = start("SignalServer", phone.toString());
        // Blocks until the server's first stdout line, which must mention port 443, so later
        // requests do not race its startup.
        String first = server.inputReader().readLine();
        assertTrue(first != null && first.contains("port 443"), "server: " + first);
        return server;
    }

    /**
     * Links DATADIR as a user does: startLink, the phone scans the URI,
     * finishLink; the other requests go before finishLink. Answers by id.
     */
    static Map<String, JsonNode> link(Process server, Path data, String... requests) throws Exception {
        Process link = start("NexaSignalLink", "link", data.toString());
        Writer in = link.outputWriter();
        BufferedReader out = link.inputReader();
        // startLink is sent and answered on its own first, because its deviceLinkUri is needed
        // both for the phone's scan and for finishLink.
        in.write("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"startLink\"}\n");
        in.flush();
        Map<String, JsonNode> answers = new HashMap<>();
        JsonNode started = JSON.readTree(out.readLine());
        answers.put("1", started);
        String uri = started.path("result").path("deviceLinkUri").asText();
        // The extra requests are written before finishLink and flushed together with it, so their
        // answers arrive while the link is still pending.
        for (String request : requests) {
            in.write(request + "\n");
        }
        // Writing the URI to the server's stdin acts as the phone scanning it.
        server.outputWriter().append(uri).append('\n').flush();
        in.write("{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"finishLink\",\"params\":"
                + JSON.createObjectNode().put("deviceLinkUri", uri).put("deviceName", "NexaChat") + "}\n");
        in.flush();
        // Answers are keyed by their id as text, so an answer with a null id is stored under
        // "null" and a later answer with the same id replaces the earlier one.
        for (String line; (line = out.readLine()) != null; ) {
            JsonNode answer = JSON.readTree(line);
            answers.put(answer.path("id").asText(), answer);
            if (answers.containsKey("2")) {
                // Closing stdin once finishLink (id 2) is answered lets the process exit, which
                // ends this loop at end of stream.
                in.close(); // the link ends with its input
            }
        }
        assertEquals(0, link.waitFor());
        return answers;
    }

    @Test
    void link(@TempDir Path data) throws Exception {
        Process server = server(PHONE);
        try {
            // The four extra requests cover a parse error, an unknown method, a finishLink with a
            // URI that was never issued, and a request without an id.
            Map<String, JsonNode> answers = link(server, data, "not json",
                    "{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"nothing\"}",
                    "{\"jsonrpc\":\"2.0\",\"id\":4,\"method\":\"finishLink\",\"params\":{\"deviceLinkUri\":\"sgnl://linkdevice?uuid=x\"}}",
                    "{\"jsonrpc\":\"2.0\",\"method\":\"startLink\"}");
            assertTrue(answers.get("1").at("/result/deviceLinkUri").asText().endsWith("&capabilities=backup5"));
            JsonNode phone = JSON.readTree(PHONE.resolve("account.json").toFile());
            JsonNode linked = answers.get("2").path("result");
            assertEquals(phone.path("number"), linked.path("number"));
            assertEquals(phone.path("aci"), linked.path("aci"));
            assertTrue(linked.path("transfer").asBoolean());

            Path keyFile = data.resolve("nexa-transfer.json");
            // The key file must be readable and writable by its owner only.
            assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(keyFile)));
            JsonNode key = JSON.readTree(keyFile.toFile());
            // binaryValue decodes the base64 text, so the stored key must decode to 32 bytes.
            assertEquals(32, key.path("ephemeralBackupKey").binaryValue().length);
            assertEquals(phone.path("aci"), key.path("aci"));
            assertEquals(2, key.path("deviceId").asInt());
            assertFalse(key.path("password").asText().isEmpty());

            // Under JSON-RPC 2.0, -32700 is the parse error for "not json", answered with a null
            // id, and -32601 is method not found.
            assertEquals(-32700, answers.get("null").at("/error/code").asInt());
            assertEquals(-32601, answers.get("3").at("/error/code").asInt());
            assertEquals("unknown or expired link code", answers.get("4").at("/error/message").asText());
            // Five answers in all: ids 1, 2, 3, 4 and null.
            assertEquals(5, answers.size()); // the request without id is not answered
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    void fetch(@TempDir Path dir) throws Exception {
        // Skipped on other architectures, where the native library the fetch path loads is not
        // available.
        assumeTrue(System.getProperty("os.arch").matches("amd64|x86_64"),
                "libsignal-client 0.86.5 has its Linux native library for x86-64 only");
        Path data = dir.resolve("data");
        Path out = dir.resolve("out");
        Process server = server(PHONE);
        try {
            link(server, data);
            Run fetch = run("fetch", data.toString(), out.toString(), "1");
            assertEquals(0, fetch.code());
            List<String> events = new ArrayList<>();
            for (String line : fetch.lines()) {
                events.add(JSON.readTree(line).path("event").asText());
            }
            assertEquals("waiting", events.get(0));
            // Checks order only: waiting comes first, decrypting after downloading, and done with
            // its totals on the last line; other events may fall between.
            assertTrue(events.indexOf("decrypting") > events.indexOf("downloading"));
            assertEquals("{\"event\":\"done\",\"chats\":2,\"messages\":5,\"attachments\":2,\"attachmentsFailed\":1}",
                    fetch.lines().get(events.size() - 1));

            List<String> sent = Files.readAllLines(PHONE.resolve("frames.jsonl"));
            List<String> frames = Files.readAllLines(out.resolve("frames.jsonl"));
            assertEquals(sent.size(), frames.size());
            // Frame 1 holds a group recipient: its masterKey must be replaced by the base64 group
            // identifier that libsignal derives from it, and must not be written out.
            byte[] master = JSON.readTree(sent.get(1)).at("/recipient/group/masterKey").binaryValue();
            JsonNode group = JSON.readTree(frames.get(1)).at("/recipient/group");
            assertEquals(Base64.getEncoder().encodeToString(GroupSecretParams.deriveFromMasterKey(new GroupMasterKey(master))
                    .getPublicParams().getGroupIdentifier().serialize()), group.path("nexaGroupId").asText());
            assertFalse(group.has("masterKey"));

            // the twice-attached notes.txt is fetched once, the missing one is GONE
            assertEquals(contents(Stream.of(PHONE.resolve("notes.txt"), PHONE.resolve("picture.webp"))),
                    contents(Files.list(out.resolve("att"))));
            // Three reference lines, one of them the expired CDN key reported as GONE.
            List<String> refs = Files.readAllLines(out.resolve("attachments.jsonl"));
            assertEquals(3, refs.size());
            assertTrue(refs.contains("{\"cdnKey\":\"expired-cdn-key\",\"ok\":false,\"error\":\"GONE\"}"));
            // No archive.bin is left in out after a fetch that succeeds.
            assertFalse(Files.exists(out.resolve("archive.bin")));
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    /**
     * Compares sets of files by content alone: each file becomes base64 and the list is sorted, so
     * names and listing order do not matter. A read failure is rethrown unchecked because the
     * lambda cannot throw IOException.
     */
    static List<String> contents(Stream<Path> files) {
        return files.map(f -> {
            try {
                return Base64.getEncoder().encodeToString(Files.readAllBytes(f));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }).sorted().toList();
    }

    @Test
    void fetchErrors(@TempDir Path dir) throws Exception {
        Path data = dir.resolve("data");
        String[] fetch = {"fetch", data.toString(), dir.resolve("out").toString(), "1"};
        // Before any link the data directory has no key file, so fetch exits 0 and reports NO_KEY.
        Run noKey = run(fetch);
        assertEquals(0, noKey.code());
        assertEquals(List.of("{\"event\":\"none\",\"reason\":\"NO_KEY\"}"), noKey.lines());

        // A phone directory with only account.json, so linking succeeds but there is no history to
        // upload.
        Path phone = Files.createDirectories(dir.resolve("phone")); // a phone without history
        Files.copy(PHONE.resolve("account.json"), phone.resolve("account.json"));
        Process server = server(phone);
        try {
            link(server, data);
            Run nothing = run(fetch);
            assertEquals(0, nothing.code());
            assertEquals(List.of("{\"event\":\"waiting\"}", "{\"event\":\"none\",\"reason\":\"CONTINUE_WITHOUT_UPLOAD\"}"),
                    nothing.lines());

            Path keyFile = data.resolve("nexa-transfer.json");
            // Replaces only the password in the key file; the server then rejects the fetch, which
            // exits 2 with an AUTH error.
            Files.writeString(keyFile, ((ObjectNode) JSON.readTree(keyFile.toFile())).put("password", "wrong").toString());
            Run wrong = run(fetch);
            assertEquals(2, wrong.code());
            assertEquals(List.of("{\"event\":\"waiting\"}", "{\"event\":\"error\",\"code\":\"AUTH\"}"), wrong.lines());
        } finally {
            server.destroy();
            server.waitFor();
        }

        byte[] aes = new byte[32];
        byte[] hmac = new byte[32];
        Arrays.fill(hmac, (byte) 7);
        byte[] plain = "the history".getBytes(StandardCharsets.UTF_8);
        // seal and openSealed must agree on the format: opening with the same two keys returns the
        // plaintext.
        byte[] sealed = SignalServer.seal(plain, aes, hmac);
        Path file = Files.write(dir.resolve("sealed"), sealed);
        try (InputStream in = NexaSignalLink.openSealed(file, aes, hmac)) {
            assertArrayEquals(plain, in.readAllBytes());
        }
        // Flipping one bit at offset 20 must make openSealed itself throw BAD_MAC, before any byte
        // is read from the stream.
        sealed[20] ^= 1;
        Files.write(file, sealed);
        assertEquals("BAD_MAC", assertThrows(IOException.class, () -> NexaSignalLink.openSealed(file, aes, hmac)).getMessage());
    }
}
