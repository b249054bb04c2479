import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Runs the program as its users do, with the stand-ins of stubs/. */
@Timeout(180)
class NexaSignalLinkTest {
    static final Path PHONE = Path.of("stubs/phone");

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
}
