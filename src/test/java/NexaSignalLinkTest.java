import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Runs the program as its users do, with the stand-ins of stubs/. */
@Timeout(180)
class NexaSignalLinkTest {
    static final Path PHONE = Path.of("stubs/phone");
    static final ObjectMapper JSON = new ObjectMapper();

    record Run(int code, List<String> lines) {
    }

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
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(p.waitFor(), out.lines().toList());
    }

    @Test
    void typesAndUsage(@TempDir Path dir) throws Exception {
        Path webp = Files.copy(PHONE.resolve("picture.webp"), dir.resolve("picture"));
        Path other = Files.write(dir.resolve("other"), new byte[]{1, 2, 3});
        Run types = run("types", webp.toString(), other.toString());
        assertEquals(0, types.code());
        assertEquals(List.of("{\"file\":\"" + webp + "\",\"type\":\"image/webp\"}",
                "{\"file\":\"" + other + "\",\"type\":null}"), types.lines());

        Run usage = run();
        assertEquals(64, usage.code());
        assertTrue(usage.lines().isEmpty());
    }

    /** The server stand-in with the given phone, once it listens. */
    static Process server(Path phone) throws Exception {
        Process server = start("SignalServer", phone.toString());
        String first = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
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
        in.write("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"startLink\"}\n");
        in.flush();
        Map<String, JsonNode> answers = new HashMap<>();
        JsonNode started = JSON.readTree(out.readLine());
        answers.put("1", started);
        String uri = started.path("result").path("deviceLinkUri").asText();
        for (String request : requests) {
            in.write(request + "\n");
        }
        server.outputWriter().append(uri).append('\n').flush();
        in.write("{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"finishLink\",\"params\":"
                + JSON.createObjectNode().put("deviceLinkUri", uri).put("deviceName", "NexaChat") + "}\n");
        in.flush();
        while (!answers.containsKey("2")) {
            JsonNode answer = JSON.readTree(out.readLine());
            answers.put(answer.path("id").asText(), answer);
        }
        in.close();
        for (String line; (line = out.readLine()) != null; ) {
            answers.put("extra " + line, JSON.readTree(line));
        }
        assertEquals(0, link.waitFor());
        return answers;
    }

    @Test
    void link(@TempDir Path data) throws Exception {
        Process server = server(PHONE);
        try {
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
            assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(keyFile)));
            JsonNode key = JSON.readTree(keyFile.toFile());
            assertEquals(32, key.path("ephemeralBackupKey").binaryValue().length);
            assertEquals(phone.path("aci"), key.path("aci"));
            assertEquals(2, key.path("deviceId").asInt());
            assertFalse(key.path("password").asText().isEmpty());

            assertEquals(-32700, answers.get("null").at("/error/code").asInt());
            assertEquals(-32601, answers.get("3").at("/error/code").asInt());
            assertEquals("unknown or expired link code", answers.get("4").at("/error/message").asText());
            assertEquals(5, answers.size()); // the request without id is not answered
        } finally {
            server.destroy();
            server.waitFor();
        }
    }
}
