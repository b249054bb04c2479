/*
 * Runs one of three commands named by the first argument and exits with its result code. link
 * answers JSON-RPC requests read line by line from stdin, provisions this installation as a
 * secondary device and saves the history transfer key. fetch polls the server for the transfer
 * archive, decrypts it into JSON frame lines and downloads the attachments those frames point to.
 * types reports file content types. All output meant for the host goes as JSON lines through write
 * on the saved stdout stream, and fetch relies on the key file that finishLink writes into the
 * same data directory.
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.spi.FileTypeDetector;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.signal.libsignal.messagebackup.BackupJsonExporter;
import org.signal.libsignal.messagebackup.BackupKey;
import org.signal.libsignal.messagebackup.FrameExportResult;
import org.signal.libsignal.messagebackup.MessageBackupKey;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;

/**
 * Talks to the phone: links a new device as a secondary, pulls the
 * message history from Signal's transfer archive and decrypts it.
 *
 * The transfer key is kept in the `nexa-transfer.json` file of the
 * data directory, readable only by its owner (0600).
 */
public final class NexaSignalLink {

    /**
     * Shared mapper for every parse and node build; Jackson's ObjectMapper is thread-safe once
     * configured, so the link workers and the attachment pool use it concurrently.
     */
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Resolved against linkDir by keyFile, so linkDir must be set before any access to the key
     * file.
     */
    static final String KEY_FILE = "nexa-transfer.json";
    /**
     * Base URL for the transfer_archive long poll only; archive and attachment downloads go to the
     * host chosen by cdnHost.
     */
    static final String SERVER = "https://chat.signal.org";
    // Limit for a single attachment and budget for all attachments of one fetch.
    static final long MAX_ATTACHMENT = 64L * 1024 * 1024;
    /**
     * 2 GiB, that is 2 * 1024^3 = 2,147,483,648 bytes; the per-file limit above is 64 * 1024^2 =
     * 67,108,864 bytes.
     */
    static final long MAX_ATTACHMENTS_TOTAL = 2L * 1024 * 1024 * 1024;

    /**
     * Setup order matters: the real stdout is captured before System.out is redirected, and the
     * providers are installed before any cipher, MAC or key store is requested.
     */
    public static void main(String[] args) throws Exception {
        // Opens a new stream on file descriptor 1 with autoflush and UTF-8; this must run before
        // setOut, after which System.out already points at stderr.
        out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        System.setOut(System.err);
        quietLogs();
        Security.setProperty("crypto.policy", "unlimited");
        // signal-cli's provider goes to position 1, so it is preferred for every algorithm it
        // offers; BouncyCastle is appended last and supplies what the others lack, such as the BKS
        // key store type that trust loads.
        Security.insertProviderAt(
                (Provider) Class.forName("org.asamk.signal.util.SecurityProvider")
                        .getConstructor().newInstance(), 1);
        Security.addProvider((Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider")
                .getConstructor().newInstance());

        int code;
        try {
            // A missing first argument becomes the empty string and ends in the usage branch; link
            // and fetch index args[1] directly, so a missing directory throws and the catch below
            // turns it into exit code 1.
            code = switch (args.length > 0 ? args[0] : "") {
                case "link" -> link(Paths.get(args[1]));
                case "fetch" -> fetch(Paths.get(args[1]), Paths.get(args[2]),
                        args.length > 3 ? Long.parseLong(args[3]) : 60);
                case "types" -> types(Arrays.copyOfRange(args, 1, args.length));
                default -> {
                    System.err.println("usage: link <dataDir> | fetch <dataDir> <outDir> [minutes] | types < file>...");
                    // Exit code for an unknown or missing command, after the usage text on stderr.
                    yield 64;
                }
            };
        } catch (Throwable e) {
            // The stack trace goes to stderr, while the host still receives one FAILED error line
            // on stdout with the exception's string form.
            e.printStackTrace();
            event("error", "code", "FAILED", "detail", String.valueOf(e));
            code = 1;
        }
        // System.exit ends the JVM at once, so anything still buffered in the protocol stream is
        // flushed first.
        out.flush();
        System.exit(code);
    }

    // Prints the content type of each file as a JSON line.
    static int types(String[] files) throws IOException {
        // Each argument yields one line such as {"file":"a.bin","type":"image/webp"}, with a JSON
        // null type when no detector recognises it; the return value is 0 even for unreadable
        // files.
        for (String f : files) {
            ObjectNode n = JSON.createObjectNode().put("file", f);
            // Files.probeContentType asks the installed FileTypeDetector providers before the
            // platform default, so ImageTypes takes part only when it is registered as such a
            // provider.
            String type = Files.probeContentType(Paths.get(f));
            if (type == null) {
                n.putNull("type");
            } else {
                n.put("type", type);
            }
            write(n);
        }
        return 0;
    }

    // Recognises WebP by its RIFF....WEBP header.
    public static final class ImageTypes extends FileTypeDetector {
        /**
         * Bytes 0 to 3 must read RIFF and bytes 8 to 11 WEBP; bytes 4 to 7 are skipped. A null
         * result lets the next detector try, and so does any read error.
         */
        @Override
        public String probeContentType(Path path) {
            byte[] hdr = new byte[12];
            try (InputStream in = Files.newInputStream(path)) {
                // readNBytes returns fewer than 12 bytes only at end of file, so a file shorter
                // than 12 bytes never matches.
                if (in.readNBytes(hdr, 0, hdr.length) == hdr.length
                        && hdr[0] == 'R' && hdr[1] == 'I' && hdr[2] == 'F' && hdr[3] == 'F'
                        && hdr[8] == 'W' && hdr[9] == 'E' && hdr[10] == 'B' && hdr[11] == 'P') {
                    return "image/webp";
                }
            } catch (IOException | RuntimeException ignored) {
            }
            return null;
        }
    }

    /**
     * Lowers the root log level to WARN so the libraries' logging stays
     * quiet; errors are still visible.
     */
    static void quietLogs() {
        // Everything goes through reflection, so the code runs without slf4j or logback on the
        // class path; a missing class or method only lands in the catch and the levels stay as
        // they are.
        try {
            Object root = Class.forName("org.slf4j.LoggerFactory")
                    .getMethod("getLogger", String.class).invoke(null, "ROOT");
            Class<?> level = Class.forName("ch.qos.logback.classic.Level");
            root.getClass().getMethod("setLevel", level)
                    .invoke(root, level.getField("WARN").get(null));
        } catch (Throwable ignored) {
            // another backend perhaps
        }
    }

    // --- Host protocol -----------------------------------------------

    /**
     * The host protocol runs on the original stdout. System.out is
     * redirected to stderr, so library output cannot corrupt it.
     */
    static PrintStream out;

    /**
     * Synchronized because the link workers, the attachment threads and main all write here; each
     * JSON object stays on one whole line, and the flush lets the host see it at once.
     */
    static synchronized void write(JsonNode n) {
        out.println(n.toString());
        out.flush();
    }

    /**
     * pairs alternate name and value, so event("error", "code", "AUTH") prints
     * {"event":"error","code":"AUTH"}; a trailing odd element is dropped because the loop needs i
     * + 1 < length, and putPOJO keeps numbers as JSON numbers.
     */
    static void event(String name, Object... pairs) {
        ObjectNode n = JSON.createObjectNode().put("event", name);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            n.putPOJO(String.valueOf(pairs[i]), pairs[i + 1]);
        }
        write(n);
    }

    /** Errors that are answered with their own JSON-RPC error code. */
    static final class RpcError extends Exception {
        /**
         * JSON-RPC error code copied into the error object by answer.
         */
        final int code;

        RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // Provisioning managers from startLink, keyed by link URI, for finishLink;
    // only the newest 8 are kept.
    static final Map<String, Object> pending = Collections.synchronizedMap(
            new LinkedHashMap<String, Object>() {
                // Called after each put; it returns true once the map holds 9 entries, so the
                // ninth startLink drops the oldest manager and a later finishLink for that URI
                // gets the unknown-or-expired error.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Object> e) {
                    return size() > 8;
                }
            });

    /**
     * Data directory of the running command, set by link and by fetch; keyFile and finishLink read
     * it.
     */
    static Path linkDir;

    // --- link ---------------------------------------------------------

    static int link(Path dataDir) throws Exception {
        // Builds the signal-cli account store for the LIVE service environment with its own user
        // agent and default settings, and keeps it in accountFiles for every later startLink.
        Files.createDirectories(dataDir);
        linkDir = dataDir;
        // USER_AGENT is a private static field, so it is made accessible and read with a null
        // target.
        Field uaField = Class.forName("org.asamk.signal.BaseConfig")
                .getDeclaredField("USER_AGENT");
        uaField.setAccessible(true);
        // The SignalAccountFiles constructor takes (File, ServiceEnvironment,
        // String, Settings).
        Class<?> env = Class.forName("org.asamk.signal.manager.api.ServiceEnvironment");
        Class<?> settings = Class.forName("org.asamk.signal.manager.Settings");
        accountFiles = Class.forName("org.asamk.signal.manager.SignalAccountFiles")
                .getConstructor(File.class, env, String.class, settings)
                .newInstance(dataDir.toFile(), Enum.valueOf((Class) env, "LIVE"),
                        (String) uaField.get(null), settings.getField("DEFAULT").get(null));
        pmInterface = Class.forName("org.asamk.signal.manager.ProvisioningManager");
        // Requests are answered on daemon threads, so a waiting finishLink
        // does not block the next request.
        ExecutorService workers = Executors.newCachedThreadPool(r -> {
            // Daemon threads never hold the JVM open; when stdin closes, link returns and main
            // exits even if a finishLink is still waiting.
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        BufferedReader in = new BufferedReader(
                new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // One JSON-RPC request per line until stdin reaches end of input; blank lines are skipped
        // without an answer.
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) {
                continue;
            }
            JsonNode req;
            try {
                // A line that is not JSON has no readable id, so it is answered with a null id and
                // the standard JSON-RPC parse error -32700.
                req = JSON.readTree(line);
            } catch (IOException e) {
                write(JSON.createObjectNode()
                        .put("jsonrpc", "2.0").putNull("id")
                        .set("error", error(-32700, "parse error")));
                continue;
            }
            // Each request runs on its own worker, so answers can come back out of order and the
            // host must match them by id.
            workers.submit(() -> answer(req));
        }
        return 0;
    }

    /**
     * Exceptions without a message would give a null here; they are reported as the text "error"
     * instead.
     */
    static ObjectNode error(int code, String message) {
        return JSON.createObjectNode().put("code", code)
                .put("message", message == null ? "error" : message);
    }

    static void answer(JsonNode req) {
        JsonNode id = req.get("id");
        // Requests without an id, or with a null id, are JSON-RPC notifications and get no output
        // at all, even for unknown methods.
        if (id == null || id.isNull()) {
            return; // notifications stay unanswered
        }
        ObjectNode response = JSON.createObjectNode().put("jsonrpc", "2.0");
        response.set("id", id);
        try {
            JsonNode params = req.path("params");
            // A missing method reads as the empty string and ends in -32601; a missing deviceName
            // falls back to the fixed default given here.
            JsonNode result = switch (req.path("method").asText()) {
                case "startLink" -> startLink();
                case "finishLink" -> finishLink(
                        params.path("deviceLinkUri").asText(),
                        params.path("deviceName").asText("NexaChat"));
                default -> throw new RpcError(-32601, "method not found");
            };
            response.set("result", result);
        } catch (RpcError e) {
            response.set("error", error(e.code, e.getMessage()));
        } catch (Throwable e) {
            // The reflection wraps everything it calls into its own
            // exceptions, which tell nobody what went wrong.
            Throwable t = (e instanceof InvocationTargetException && e.getCause() != null)
                    ? e.getCause() : e;
            if (t instanceof ExecutionException && t.getCause() != null) {
                t = t.getCause();
            }
            t.printStackTrace();
            response.set("error", error(-1, t.getClass().getSimpleName() + ": " + t.getMessage()));
        }
        write(response);
    }

    /**
     * Each call starts a new provisioning manager; its link URI is both returned and used as the
     * key in pending, so finishLink finds the same manager again.
     */
    static JsonNode startLink() throws Exception {
        Object pm = accountFiles.getClass().getMethod("initProvisioningManager").invoke(accountFiles);
        String deviceLinkUri = pmInterface.getMethod("getDeviceLinkUri").invoke(pm).toString();
        // Announce the backup5 capability in the link URI unless it is
        // already there.
        String linkUri = deviceLinkUri.matches(".*[?&]capabilities=[^&]*\\bbackup5\\b.*")
                ? deviceLinkUri
                : deviceLinkUri.contains("capabilities=")
                ? deviceLinkUri.replaceFirst("capabilities=([^&]*)", "capabilities=$1,backup5")
                : deviceLinkUri + (deviceLinkUri.contains("?") ? "&" : "?") + "capabilities=backup5";
        // Stored under the rewritten URI, so finishLink must receive exactly the string this
        // method returns.
        pending.put(linkUri, pm);
        return JSON.createObjectNode().put("deviceLinkUri", linkUri);
    }

    /**
     * Created once by link; startLink asks it for a new provisioning manager per request.
     */
    static Object accountFiles;
    static Class<?> pmInterface;

    /**
     * The manager is removed before anything else, so each link URI can be finished only once and
     * a second call gets the unknown-or-expired error.
     */
    static JsonNode finishLink(String linkUri, String deviceName) throws Exception {
        Object pm = pending.remove(linkUri);
        if (pm == null) {
            throw new RpcError(-1, "unknown or expired link code");
        }
        // The provisioning message carries the ephemeral backup key and the
        // ACI; it is only reachable through the manager's private future.
        byte[] ephemeral = null;
        String aci = null;
        try {
            // The private future is read by reflection; get blocks until the provisioning message
            // arrives, and a failed future becomes the "link code not used" error.
            Field f = pm.getClass().getDeclaredField("messageFuture");
            f.setAccessible(true);
            Object res = ((CompletableFuture<?>) f.get(pm)).get();
            // Only a result class named Success yields the key and ACI; any other result leaves
            // both null and linking continues without history transfer.
            if (res.getClass().getSimpleName().equals("Success")) {
                Object message = res.getClass().getMethod("getMessage").invoke(res);
                ephemeral = bytes(message.getClass().getField("ephemeralBackupKey").get(message));
                byte[] aciBytes = bytes(message.getClass().getField("aciBinary").get(message));
                // Only exactly 16 bytes are taken, the two longs of a UUID; other lengths leave
                // aci null and it is looked up from the account files later.
                if (aciBytes != null && aciBytes.length == 16) {
                    aci = uuid(aciBytes);
                }
            }
        } catch (ExecutionException e) {
            throw new RpcError(-1, "link code not used: " + e.getCause());
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Reflection or runtime failures here are not fatal: the device is still linked, only
            // without a transfer key.
            System.err.println("history transfer key not readable, linking without it: " + e);
        }
        // Completes the registration and returns the phone number; its exceptions travel through
        // invoke and are unwrapped in answer.
        String number = (String) pmInterface.getMethod("finishDeviceLink", String.class).invoke(pm, deviceName);

        // A key file is written only for a 32-byte ephemeral key, which fetch later uses as the
        // BackupKey; without it fetch reports NO_KEY.
        boolean transfer = ephemeral != null && ephemeral.length == 32;
        if (transfer) {
            ObjectNode transferKey = JSON.createObjectNode()
                    .put("ephemeralBackupKey", Base64.getEncoder().encodeToString(ephemeral))
                    .put("linkedAt", System.currentTimeMillis());
            if (aci != null) {
                transferKey.put("aci", aci);
            }
            // Store the credentials with the key if the account file can be
            // read now; otherwise the fetch reads them from the account file.
            try {
                // Reads the files signal-cli has just written; if they cannot be read, the key
                // file is saved without credentials and credentials in fetch tries the account
                // files again.
                Account acc = account(linkDir, aci, number);
                if (aci == null) {
                    transferKey.put("aci", acc.aci());
                }
                transferKey.put("deviceId", acc.deviceId())
                        .put("password", acc.password());
            } catch (IOException | RuntimeException e) {
                System.err.println("account credentials not readable now, the fetch reads the account file: " + e);
            }
            // Written atomically with owner-only permissions by writePrivate.
            writePrivate(keyFile(), transferKey.toString());
        }
        ObjectNode result = JSON.createObjectNode()
                .put("number", number)
                .put("transfer", transfer);
        if (aci != null) {
            result.put("aci", aci);
        }
        return result;
    }

    static Path keyFile() {
        return linkDir.resolve(KEY_FILE);
    }

    /**
     * Calls toByteArray on the given object through reflection; null stays null.
     */
    static byte[] bytes(Object byteString) throws ReflectiveOperationException {
        return byteString == null ? null
                : (byte[]) byteString.getClass().getMethod("toByteArray").invoke(byteString);
    }

    /**
     * The first 8 bytes become the most significant long, big-endian, so bytes 00 to 0f read
     * "00010203-0405-0607-0809-0a0b0c0d0e0f"; at least 16 bytes are needed, which finishLink
     * checks.
     */
    static String uuid(byte[] bytes) {
        ByteBuffer b = ByteBuffer.wrap(bytes);
        return new UUID(b.getLong(), b.getLong()).toString();
    }

    static void writePrivate(Path path, String json) throws IOException {
        // A stale temporary file is removed first because createFile fails when the file exists.
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.deleteIfExists(tmp);
        try {
            // Creating the file empty with rw------- means the key never sits on disk with wider
            // permissions; where POSIX attributes are unsupported, writeString below creates it
            // with default permissions instead.
            Files.createFile(tmp, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        } catch (UnsupportedOperationException ignored) {
            // no POSIX file system
        }
        Files.writeString(tmp, json, StandardCharsets.UTF_8);
        // The atomic move lets a reader see either the old complete file or the new one, never a
        // half-written key.
        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    // --- fetch --------------------------------------------------------

    record Account(String aci, int deviceId, String password) {
    }

    /**
     * Receives bytes written so far and the Content-Length, which OkHttp gives as -1 when the
     * server sends none.
     */
    interface Progress {
        void at(long done, long total);
    }

    /**
     * Reads the secondary's credentials out of the account files.
     */
    static Account account(Path dataDir, String aci, String number)
            throws IOException {
        // The index data/accounts.json lists the accounts; the one whose uuid matches aci
        // (ignoring case) or whose number matches is chosen, otherwise the first entry.
        Path data = dataDir.resolve("data");
        JsonNode index = JSON.readTree(data.resolve("accounts.json").toFile());
        JsonNode accounts = index.path("accounts");
        if (!accounts.isArray() || accounts.isEmpty()) {
            throw new IOException("no account");
        }
        // Default when nothing matches, which includes the case where both aci and number are
        // null.
        JsonNode entry = accounts.get(0);
        for (JsonNode a : accounts) {
            if ((aci != null && aci.equalsIgnoreCase(a.path("uuid").asText()))
                    || (number != null && number.equals(a.path("number").asText()))) {
                entry = a;
                break;
            }
        }
        JsonNode a = JSON.readTree(data.resolve(entry.path("path").asText()).toFile());
        // asText with a default applies only when the field is missing, so the ACI comes from
        // aciAccountData.serviceId, then the account's aci, then the index uuid, then the empty
        // string.
        String id = a.path("aciAccountData").path("serviceId")
                .asText(a.path("aci").asText(entry.path("uuid").asText("")));
        // Missing credentials throw IOException: finishLink only logs it, while fetch lets it end
        // with exit code 1.
        if (id.isEmpty() || !a.has("deviceId") || !a.has("password")) {
            throw new IOException("account file without credentials");
        }
        return new Account(id, a.path("deviceId").asInt(), a.path("password").asText());
    }

    /**
     * Takes the credentials from the key file; key files without them
     * fall back to the account file in the data directory.
     */
    static Account credentials(JsonNode key, Path dataDir) throws IOException {
        // The key file is used only with an aci, a positive integer deviceId and a non-empty
        // password; otherwise the account files are read, with the key's aci as a hint when
        // present.
        if (key.hasNonNull("aci")
                && key.path("deviceId").canConvertToInt() && key.path("deviceId").asInt() > 0
                && !key.path("password").asText("").isEmpty()) {
            return new Account(key.path("aci").asText(), key.path("deviceId").asInt(),
                    key.path("password").asText());
        }
        return account(dataDir, key.path("aci").asText(null), null);
    }

    /**
     * Trusts signal-cli's trust store as well as the system's default
     * anchors.
     */
    static X509TrustManager trust() throws Exception {
        KeyStore signal = KeyStore.getInstance("BKS");
        try (InputStream in = NexaSignalLink.class.getClassLoader()
                .getResourceAsStream("org/asamk/signal/manager/config/whisper.store")) {
            if (in == null) {
                throw new IOException("whisper.store not on the class path");
            }
            signal.load(in, "whisper".toCharArray());
        }
        List<X509TrustManager> managers = new ArrayList<>();
        // A null store in init makes TrustManagerFactory use the JDK's default anchors, so the
        // list holds the signal-cli managers first and the system ones after.
        for (KeyStore store : new KeyStore[]{signal, null}) {
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(store);
            for (TrustManager m : tmf.getTrustManagers()) {
                if (m instanceof X509TrustManager x) {
                    managers.add(x);
                }
            }
        }
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] c, String a)
                    throws CertificateException {
                // This process is only ever a TLS client, so every client certificate check is
                // refused.
                throw new CertificateException("no client certificates");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                // The chain is accepted as soon as any manager accepts it; when all reject it, the
                // last rejection is rethrown.
                CertificateException last = null;
                for (X509TrustManager m : managers) {
                    try {
                        m.checkServerTrusted(chain, authType);
                        return;
                    } catch (CertificateException e) {
                        last = e;
                    }
                }
                throw last != null ? last : new CertificateException("untrusted");
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // The union of both sets of issuers.
                return managers.stream()
                        .flatMap(m -> Arrays.stream(m.getAcceptedIssuers()))
                        .toArray(X509Certificate[]::new);
            }
        };
    }

    /**
     * readSeconds bounds each socket read; the API client gets 330 s so the server's 300 s long
     * poll is not cut off from the client side, while connecting may take 30 s.
     */
    static OkHttpClient client(X509TrustManager trust, long readSeconds) throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[]{trust}, null);
        return new OkHttpClient.Builder()
                .sslSocketFactory(ctx.getSocketFactory(), trust)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(readSeconds, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Reads the same private field as link; when it is missing the fixed fallback string is sent.
     */
    static String userAgent() {
        try {
            Field f = Class.forName("org.asamk.signal.BaseConfig")
                    .getDeclaredField("USER_AGENT");
            f.setAccessible(true);
            return (String) f.get(null);
        } catch (ReflectiveOperationException e) {
            return "signal-cli";
        }
    }

    static String cdnHost(int cdn) {
        return cdn == 0 ? "https://cdn.signal.org" : "https://cdn" + cdn + ".signal.org";
    }

    /**
     * Exit codes: 0 after done or a "none" event, 2 for rejected credentials, 3 when the deadline
     * passes, 4 for an unusable archive answer; everything else throws and becomes 1 in main.
     */
    static int fetch(Path dataDir, Path outDir, long deadlineMinutes) throws Exception {
        linkDir = dataDir;
        // No key file means nothing to fetch, which is reported as "none" rather than an error.
        if (!Files.exists(keyFile())) {
            event("none", "reason", "NO_KEY");
            return 0;
        }
        JsonNode key = JSON.readTree(keyFile().toFile());
        byte[] ephemeral = Base64.getDecoder().decode(key.path("ephemeralBackupKey").asText());
        Account account = credentials(key, dataDir);

        X509TrustManager trust = trust();
        // Both clients share one trust manager; only the read timeout differs.
        OkHttpClient api = client(trust, 330); // long poll of up to 300 s
        OkHttpClient cdn = client(trust, 90);

        // The Basic user name is the ACI and device id joined by a dot, for example "<aci>.2".
        String basic = Credentials.basic(account.aci() + "." + account.deviceId(), account.password());
        String userAgent = userAgent();
        // The default 60 minutes gives 3,600,000 ms; the deadline is only checked before each
        // poll, so a running poll can end up to one read timeout later.
        long deadline = System.currentTimeMillis() + deadlineMinutes * 60_000;

        int archiveCdn = -1;
        String archiveKey = null;
        // A 204 means the server held the request without an archive, so the next poll starts at
        // once; other non-auth failures wait 30 s after 429 and 10 s otherwise, and network errors
        // also wait 10 s.
        while (archiveKey == null) {
            if (System.currentTimeMillis() > deadline) {
                event("error", "code", "TIMEOUT");
                return 3;
            }
            event("waiting");
            Request req = new Request.Builder()
                    .url(SERVER + "/v1/devices/transfer_archive?timeout=300")
                    .header("Authorization", basic)
                    .header("User-Agent", userAgent)
                    .build();
            try (Response res = api.newCall(req).execute()) {
                if (res.code() == 204) {
                    continue; // no archive yet, poll again
                }
                String body = res.body().string();
                if (res.code() == 200) {
                    JsonNode answer = JSON.readTree(body);
                    if (answer.hasNonNull("error")) {
                        event("none", "reason", answer.path("error").asText());
                        return 0;
                    }
                    // A missing cdn reads as -1 and a missing key as null, and either gives
                    // BAD_ANSWER.
                    archiveCdn = answer.path("cdn").asInt(-1);
                    archiveKey = answer.path("key").asText(null);
                    if (archiveCdn < 0 || archiveKey == null || archiveKey.isEmpty()) {
                        event("error", "code", "BAD_ANSWER");
                        return 4;
                    }
                    break;
                }
                if (res.code() == 401 || res.code() == 403) {
                    event("error", "code", "AUTH");
                    return 2;
                }
                System.err.println("transfer_archive " + res.code());
                Thread.sleep(res.code() == 429 ? 30_000 : 10_000);
            } catch (IOException e) {
                System.err.println("transfer_archive: " + e);
                Thread.sleep(10_000);
            }
        }

        Files.createDirectories(outDir);
        Path archive = outDir.resolve("archive.bin");
        // URLEncoder form-encodes spaces as "+", which a URL path would not read as a space, so
        // they are turned into %20; Long.MAX_VALUE puts no size limit on the archive.
        download(cdn, cdnHost(archiveCdn) + "/attachments/"
                        + URLEncoder.encode(archiveKey, StandardCharsets.UTF_8).replace("+", "%20"),
                userAgent, archive, Long.MAX_VALUE,
                (done, total) -> event("downloading", "bytes", done, "total", total));

        event("decrypting");
        // The root key comes from the ephemeral key and the backup id from the ACI;
        // MessageBackupKey then yields the AES and HMAC keys that openSealed needs.
        BackupKey root = new BackupKey(ephemeral);
        MessageBackupKey messageKey = new MessageBackupKey(root,
                root.deriveBackupId(ServiceId.Aci.parseFromString(account.aci())));
        Path frames = outDir.resolve("frames.jsonl");
        List<Pointer> pointers = new ArrayList<>();
        // Writes frames.jsonl, fills pointers with every downloadable blob reference and returns
        // chat and message counts.
        int[] counts = exportFrames(archive, messageKey.getAesKey(), messageKey.getHmacKey(), frames, pointers);
        Files.deleteIfExists(archive); // the frames are exported, the ciphertext is no longer needed

        // Attachments are fetched only after all frames are written, since the pointers come from
        // the exported messages.
        int[] fileCounts = attachments(cdn, userAgent, pointers, outDir);
        event("done",
                "chats", counts[0], "messages", counts[1],
                "attachments", fileCounts[0], "attachmentsFailed", fileCounts[1]);
        return 0;
    }

    // --- HTTP ---------------------------------------------------------

    static void download(OkHttpClient client, String url, String userAgent, Path target,
                         long max, Progress progress) throws IOException {
        // A 404 or 410 becomes FileNotFoundException("GONE"), which attachments reports as GONE;
        // other failures carry "HTTP" and the status code.
        try (Response res = client.newCall(new Request.Builder()
                .url(url).header("User-Agent", userAgent).build()).execute()) {
            if (res.code() == 404 || res.code() == 410) {
                throw new FileNotFoundException("GONE");
            }
            if (!res.isSuccessful()) {
                throw new IOException("HTTP " + res.code());
            }
            ResponseBody body = res.body();
            long contentLength = body.contentLength();
            // An announced length above max is refused before any byte is read; an unknown length
            // of -1 passes and is checked while copying.
            if (contentLength > max) {
                throw new IOException("TOO_LARGE");
            }
            long total = 0;
            long reported = 0;
            // The target is overwritten, and after an exception the partial file stays on disk;
            // attachments passes a .part name for this reason.
            try (InputStream in = body.byteStream(); OutputStream out = Files.newOutputStream(target)) {
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    total += n;
                    if (total > max) {
                        throw new IOException("TOO_LARGE"); // protects against a wrong length header
                    }
                    // Progress fires at most once per MiB: with 64 KiB reads that is every 16th
                    // full buffer, plus one final call with the total.
                    if (progress != null && total - reported >= 1024 * 1024) {
                        reported = total;
                        progress.at(total, contentLength);
                    }
                }
            }
            if (progress != null) {
                progress.at(total, contentLength);
            }
        }
    }

    // --- Decryption ---------------------------------------------------

    /**
     * Opens a file in the encryption of backups and attachments (AES-CBC with
     * HMAC-SHA256). Both use it identically:
     *   [16 bytes IV][encrypted payload][32 bytes HMAC of IV+payload]
     * The MAC is checked before any plaintext byte is returned.
     */
    static InputStream openSealed(Path sealed, byte[] aesKey, byte[] hmacKey) throws Exception {
        // The file is read twice: once to check the MAC over IV and payload, then again to
        // decrypt. At least 64 bytes are required, 16 IV, 32 MAC and one 16-byte AES block, so a
        // 1,048,624-byte file has a 1,048,576-byte payload.
        long size = Files.size(sealed);
        if (size < 64) {
            throw new IOException("too short");
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(hmacKey, "HmacSHA256"));
        byte[] expected = new byte[32];
        byte[] iv = new byte[16];
        long payload = size - 16 - 32;
        try (InputStream in = new BufferedInputStream(Files.newInputStream(sealed))) {
            byte[] buf = new byte[64 * 1024];
            in.readNBytes(iv, 0, 16);
            mac.update(iv);
            for (long left = payload; left > 0; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) {
                    throw new EOFException();
                }
                mac.update(buf, 0, n);
                left -= n;
            }
            in.readNBytes(expected, 0, 32);
        }
        // MessageDigest.isEqual compares in time independent of where the bytes differ.
        if (!MessageDigest.isEqual(mac.doFinal(), expected)) {
            throw new IOException("BAD_MAC");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        // The returned stream owns this file handle and the caller must close it;
        // CipherInputStream closes the stream it wraps.
        InputStream in = Files.newInputStream(sealed);
        in.skipNBytes(16);
        return new CipherInputStream(new BoundedInput(in, payload), cipher);
    }

    /**
     * Limits the cipher's input to the payload, so the MAC trailer is not
     * decrypted.
     */
    static final class BoundedInput extends FilterInputStream {
        /**
         * Payload bytes still allowed to pass; the IV was already skipped and the MAC trailer lies
         * after them.
         */
        long left;

        BoundedInput(InputStream in, long left) {
            super(in);
            this.left = left;
        }

        @Override
        public int read() throws IOException {
            // Returning -1 at the payload's end lets CipherInputStream finish the cipher and strip
            // the padding without ever reading the 32 MAC bytes.
            if (left <= 0) {
                return -1;
            }
            int b = super.read();
            if (b >= 0) {
                left--;
            }
            return b;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            if (left <= 0) {
                return -1;
            }
            int n = super.read(buf, off, (int) Math.min(len, left));
            if (n > 0) {
                left -= n;
            }
            return n;
        }
    }

    /**
     * Little-endian base-128: bytes 0xAC 0x02 give 0x2C | 0x02 << 7 = 44 + 256 = 300. End of
     * stream before the first byte returns -1, inside a varint it throws, and more than ten bytes
     * are rejected.
     */
    static long varint(InputStream in) throws IOException {
        long result = 0;
        int shift = 0;
        while (shift < 64) {
            int b = in.read();
            if (b < 0) {
                if (shift == 0) {
                    return -1; // exact end of the stream
                }
                throw new EOFException();
            }
            result |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
            shift += 7;
        }
        throw new IOException("bad varint");
    }

    /**
     * Inverse of varint: 300 is written as 0xAC 0x02; the unsigned shift makes a negative value
     * end after ten bytes instead of looping forever.
     */
    static void putVarint(ByteArrayOutputStream out, long v) {
        while ((v & ~0x7fL) != 0) {
            out.write((int) (v & 0x7f | 0x80));
            v >>>= 7;
        }
        out.write((int) v);
    }

    // --- Backup parsing and export ------------------------------------

    record Pointer(String cdnKey, int cdn, String key, String plaintextHash,
                   String encryptedDigest, long size, long ts) {
    }

    /**
     * The sealed archive is decrypted, gunzipped and read as length-prefixed frames. The first
     * frame starts the exporter, the rest are collected into batches and exported, and each
     * exported line is counted, scanned for blob pointers, stripped of group master keys and
     * written to out.
     */
    static int[] exportFrames(Path sealed, byte[] aesKey, byte[] macKey, Path out,
                              List<Pointer> pointers) throws Exception {
        int[] counts = new int[2]; // chats, messages
        try (InputStream plain = new BufferedInputStream(
                new GZIPInputStream(openSealed(sealed, aesKey, macKey), 64 * 1024));
             BufferedWriter writer = Files.newBufferedWriter(out, StandardCharsets.UTF_8)) {
            // -1 here means the decrypted archive held no bytes at all.
            long headerLen = varint(plain);
            if (headerLen < 0) {
                throw new EOFException("empty backup");
            }
            // The first length-prefixed frame is the backup info header.
            BackupJsonExporter exporter = BackupJsonExporter.start(plain.readNBytes((int) headerLen), false).getFirst();
            try (exporter) {
                ByteArrayOutputStream batch = new ByteArrayOutputStream();
                boolean done = false;
                while (!done) {
                    long length = varint(plain);
                    if (length < 0) {
                        done = true;
                    } else {
                        // readNBytes returns fewer bytes only at end of stream, which means the
                        // archive stops inside a frame.
                        byte[] frame = plain.readNBytes((int) length);
                        if (frame.length != length) {
                            throw new EOFException("cut frame");
                        }
                        // The length prefix is written back because the batch handed to
                        // exportFrames uses the same length-delimited framing as the archive.
                        putVarint(batch, length);
                        batch.write(frame);
                    }
                    // Batches amortize the JNI boundary crossing.
                    if (batch.size() >= 512 * 1024 || (done && batch.size() > 0)) {
                        for (FrameExportResult frameResult : exporter.exportFrames(batch.toByteArray())) {
                        if (frameResult.getErrorMessage() != null) {
                            System.err.println("frame: " + frameResult.getErrorMessage());
                        }
                        String frameJson = frameResult.getLine();
                        if (frameJson == null) {
                            continue; // nothing to write for this frame
                        }
                        // A line with a chat field counts as a chat, one with a chatItem field as
                        // a message, and only chatItems are scanned for pointers.
                        JsonNode node = JSON.readTree(frameJson);
                        if (node.has("chat")) {
                            counts[0]++;
                        }
                        if (node.has("chatItem")) {
                            counts[1]++;
                            collect(node.path("chatItem"), pointers);
                        }
                        // Raw group master keys are not written out; the group
                        // identifier derived from them is stored instead.
                        JsonNode group = node.path("recipient").path("group");
                        // The line is reserialised only when a master key was present; if deriving
                        // the id fails, the key is still removed and no id is added.
                        if (group.hasNonNull("masterKey")) {
                            try {
                                byte[] master = Base64.getDecoder().decode(group.path("masterKey").asText());
                                byte[] gid = GroupSecretParams.deriveFromMasterKey(new GroupMasterKey(master))
                                        .getPublicParams().getGroupIdentifier().serialize();
                                ((ObjectNode) group).put("nexaGroupId", Base64.getEncoder().encodeToString(gid));
                            } catch (Exception e) {
                                System.err.println("group id: " + e);
                            }
                            ((ObjectNode) group).remove("masterKey");
                            frameJson = node.toString();
                        }
                        writer.write(frameJson);
                        writer.newLine();
                        }
                        batch.reset();
                    }
                }
                // Called after the last batch and before the exporter is closed by the try block.
                exporter.finishExport();
            }
        }
        return counts;
    }

    /** All blob pointers of a message, wherever they come from. */
    static void collect(JsonNode item, List<Pointer> out) {
        // path returns a missing node for absent fields and iterating one yields nothing, so
        // absent parts add no pointers. Sources are message attachments, long text, link preview
        // images and sticker data, all stamped with dateSent for the newest-first order.
        long ts = item.path("dateSent").asLong();
        JsonNode std = item.path("standardMessage");
        for (JsonNode a : std.path("attachments")) {
            add(a.path("pointer"), ts, out);
        }
        add(std.path("longText"), ts, out);
        for (JsonNode p : std.path("linkPreview")) {
            add(p.path("image"), ts, out);
        }
        JsonNode sticker = item.path("stickerMessage").path("sticker");
        add(sticker.path("data"), ts, out);
    }

    static void add(JsonNode pointer, long ts, List<Pointer> out) {
        // Only pointers with a transit CDN key and a key can be downloaded.
        JsonNode loc = pointer.path("locatorInfo");
        // A missing transitCdnNumber defaults to CDN 0, and missing hashes stay null so their
        // checks are skipped later.
        if (!loc.hasNonNull("transitCdnKey") || !loc.hasNonNull("key")) {
            return;
        }
        out.add(new Pointer(loc.path("transitCdnKey").asText(), loc.path("transitCdnNumber").asInt(0),
                loc.path("key").asText(), loc.path("plaintextHash").asText(null),
                loc.path("encryptedDigest").asText(null),
                loc.path("size").asLong(), ts));
    }

    /**
     * File id derived from the CDN key: the first 32 hex digits of its
     * SHA-256.
     */
    static String fileId(String cdnKey) throws NoSuchAlgorithmException {
        // 32 hex digits are the first 128 bits of the hash; the same CDN key always gives the same
        // file name, which contains only hex characters.
        return HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(cdnKey.getBytes(StandardCharsets.UTF_8)))
                .substring(0, 32);
    }

    /**
     * Downloads each distinct CDN key at most once, on 4 threads, writes one result line per key
     * to attachments.jsonl and returns {ok, failed}.
     */
    static int[] attachments(OkHttpClient client, String userAgent,
                             List<Pointer> pointers, Path outDir) throws Exception {
        // CDN keys can repeat; each one is downloaded only once.
        Map<String, Pointer> byKey = new LinkedHashMap<>();
        // Newest first, so the budget goes to the most recent attachments.
        pointers.stream()
                .sorted(Comparator.comparingLong(Pointer::ts).reversed())
                .forEach(p -> byKey.putIfAbsent(p.cdnKey(), p));

        Path dir = outDir.resolve("att");
        Files.createDirectories(dir);
        AtomicInteger ok = new AtomicInteger();
        AtomicInteger failed = new AtomicInteger();
        AtomicInteger done = new AtomicInteger();
        int total = byKey.size();
        AtomicLong budget = new AtomicLong(MAX_ATTACHMENTS_TOTAL);
        event("attachments", "done", 0, "total", total);

        // At most four downloads run at once.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try (BufferedWriter refs = Files.newBufferedWriter(outDir.resolve("attachments.jsonl"),
                StandardCharsets.UTF_8)) {
            List<Future<?>> results = new ArrayList<>();
            for (Pointer p : byKey.values()) {
                results.add(pool.submit(() -> {
                    ObjectNode ref = JSON.createObjectNode().put("cdnKey", p.cdnKey());
                    try {
                        if (p.size() > MAX_ATTACHMENT) {
                            throw new IOException("TOO_LARGE");
                        }
                        // The declared size is reserved before downloading and never given back,
                        // even when the download fails; once the budget is negative every later
                        // reservation fails too, for example after 2,147,483,000 bytes a
                        // 1,000-byte file already gives TOO_MUCH.
                        if (budget.addAndGet(-p.size()) < 0) {
                            throw new IOException("TOO_MUCH");
                        }
                        String file = fileId(p.cdnKey());
                        Path part = dir.resolve(file + ".part");
                        Path target = dir.resolve(file);
                        download(client, cdnHost(p.cdn()) + "/attachments/"
                                        + URLEncoder.encode(p.cdnKey(), StandardCharsets.UTF_8).replace("+", "%20"),
                                userAgent, part, p.size() * 2 + 1024 * 1024, null);

                        // The digest covers the whole downloaded file, IV and MAC included, read
                        // fully into memory; the check is skipped when no digest was given.
                        if (p.encryptedDigest() != null && !p.encryptedDigest().isEmpty()
                                && !MessageDigest.isEqual(
                                        MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(part)),
                                        Base64.getDecoder().decode(p.encryptedDigest()))) {
                            throw new IOException("BAD_DIGEST");
                        }

                        // Bytes 0 to 31 of the key are the AES key and bytes 32 to 63 the HMAC
                        // key.
                        byte[] key = Base64.getDecoder().decode(p.key());
                        MessageDigest hash = MessageDigest.getInstance("SHA-256");
                        long left = p.size(); // stop at the declared size
                        try (InputStream in = openSealed(part, Arrays.copyOfRange(key, 0, 32),
                                Arrays.copyOfRange(key, 32, 64));
                             OutputStream out = Files.newOutputStream(target)) {
                            byte[] buf = new byte[64 * 1024];
                            for (int n; left > 0
                                    && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0; ) {
                                out.write(buf, 0, n);
                                hash.update(buf, 0, n);
                                left -= n;
                            }
                        }
                        // The .part file is removed only on this path; earlier exceptions leave it
                        // in the att directory.
                        Files.deleteIfExists(part);
                        // left stays above zero when the decrypted stream ended before the
                        // declared size.
                        if (left != 0) {
                            Files.deleteIfExists(target); // a short file is not a successful download
                            throw new IOException("SHORT");
                        }
                        if (p.plaintextHash() != null && !p.plaintextHash().isEmpty()
                                && !MessageDigest.isEqual(hash.digest(), Base64.getDecoder().decode(p.plaintextHash()))) {
                            Files.deleteIfExists(target);
                            throw new IOException("BAD_HASH");
                        }
                        ref.put("ok", true).put("file", file).put("size", p.size());
                        ok.incrementAndGet();
                    } catch (Exception e) {
                        // FileNotFoundException gives GONE, messages made only of capitals and
                        // underscores such as TOO_MUCH or BAD_MAC are passed on, and anything
                        // else, for example "HTTP 500", becomes FAILED and is logged.
                        String code = e instanceof FileNotFoundException ? "GONE"
                                : e.getMessage() != null && e.getMessage().matches("[A-Z_]+") ? e.getMessage()
                                : "FAILED";
                        if (code.equals("FAILED")) {
                            System.err.println("attachment: " + e);
                        }
                        ref.put("ok", false).put("error", code);
                        failed.incrementAndGet();
                    }
                    // The writer is shared by all pool threads; locking on it keeps each result
                    // line whole.
                    synchronized (refs) {
                        try {
                            refs.write(ref.toString());
                            refs.newLine();
                        } catch (IOException ignored) {
                            // the entry is lost
                        }
                    }
                    int count = done.incrementAndGet();
                    // With 25 attachments, progress events fire at 10, 20 and 25.
                    if (count % 10 == 0 || count == total) {
                        event("attachments", "done", count, "total", total);
                    }
                    return null;
                }));
            }
            // Waiting on every future keeps the results file open until each task has written its
            // line.
            for (Future<?> f : results) {
                f.get();
            }
        } finally {
            // Ends the pool threads even when waiting for a task throws.
            pool.shutdownNow();
        }
        return new int[]{ok.get(), failed.get()};
    }
}
