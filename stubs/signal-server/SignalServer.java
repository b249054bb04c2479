// Stand-in for Signal's server, its CDN and the user's phone, for trying
// NexaSignalLink on one machine: HTTPS on port 443 of this machine for
// chat.signal.org and cdn*.signal.org (stubs/hosts points them here), with the
// self-signed certificate in server.p12 that signal-cli's whisper.store trusts.
// The phone's folder (argument) holds account.json (aci, number), its history
// frames.jsonl and the files it names. Each line on stdin is a link URI that the
// phone scans.
//   java -cp … SignalServer stubs/phone
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.BinaryNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.protobuf.ProtobufMapper;
import com.fasterxml.jackson.dataformat.protobuf.schema.FieldType;
import com.fasterxml.jackson.dataformat.protobuf.schema.ProtobufField;
import com.fasterxml.jackson.dataformat.protobuf.schema.ProtobufMessage;
import com.fasterxml.jackson.dataformat.protobuf.schema.ProtobufSchema;
import com.fasterxml.jackson.dataformat.protobuf.schema.ProtobufSchemaLoader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.signal.libsignal.messagebackup.BackupJsonExporter;
import org.signal.libsignal.messagebackup.BackupKey;
import org.signal.libsignal.messagebackup.MessageBackupKey;
import org.signal.libsignal.protocol.ServiceId;

public final class SignalServer {
    static final ObjectMapper JSON = new ObjectMapper();
    static final ProtobufMapper PROTOBUF = new ProtobufMapper();
    static final SecureRandom RANDOM = new SecureRandom();
    static final Base64.Encoder B64 = Base64.getEncoder();

    static Path phone;
    static JsonNode account;
    static ProtobufSchema schema;
    // provisioning address -> message; provisioning code -> message
    static final Map<String, ObjectNode> provisioning = new ConcurrentHashMap<>();
    static final Map<String, ObjectNode> codes = new ConcurrentHashMap<>();
    // "<aci>.<deviceId>" -> password; -> CDN key of its archive
    static final Map<String, String> passwords = new ConcurrentHashMap<>();
    static final Map<String, String> archives = new ConcurrentHashMap<>();
    static final Map<String, byte[]> cdn = new ConcurrentHashMap<>();
    // the phone's files, each uploaded once: file name -> locatorInfo
    static final Map<String, ObjectNode> uploaded = new ConcurrentHashMap<>();
    static int nextDeviceId = 2;

    public static void main(String[] args) throws Exception {
        phone = Path.of(args[0]);
        account = JSON.readTree(phone.resolve("account.json").toFile());
        schema = ProtobufSchemaLoader.std.load(BackupJsonExporter.class.getResource("backup.proto"), "Frame");

        char[] password = "whisper".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs/signal-server/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/v1/provisioning/", SignalServer::provisioningMessage);
        server.createContext("/v1/devices/link", SignalServer::linkDevice);
        server.createContext("/v1/devices/transfer_archive", SignalServer::transferArchive);
        server.createContext("/attachments/", SignalServer::download);
        server.start();
        System.out.println("Signal server stand-in on port 443, phone " + account.path("number").asText());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                scan(URI.create(line.trim()));
            }
        }
    }

    /** The phone scans a link URI: its provisioning message waits for the device at that address. */
    static void scan(URI link) {
        Map<String, String> query = new HashMap<>();
        for (String pair : link.getQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        UUID aci = UUID.fromString(account.path("aci").asText());
        ObjectNode message = JSON.createObjectNode()
                .put("aciBinary", ByteBuffer.allocate(16).putLong(aci.getMostSignificantBits())
                        .putLong(aci.getLeastSignificantBits()).array())
                .put("number", account.path("number").asText())
                .put("provisioningCode", B64.encodeToString(random(12)));
        if (Arrays.asList(query.getOrDefault("capabilities", "").split(",")).contains("backup5")) {
            message.put("ephemeralBackupKey", random(32));
        }
        codes.put(message.path("provisioningCode").asText(), message);
        provisioning.put(query.get("uuid"), message);
        System.out.println("phone scanned " + query.get("uuid"));
    }

    static void provisioningMessage(HttpExchange ex) throws IOException {
        String address = ex.getRequestURI().getPath().substring("/v1/provisioning/".length());
        // The message goes out in answer to a GET that holds for about five seconds and then gives
        // 204, while the real server pushes it to the device over a websocket.
        ObjectNode message = await(() -> provisioning.remove(address));
        answer(ex, message == null ? 204 : 200, message);
    }

    static void linkDevice(HttpExchange ex) throws IOException {
        // Only verificationCode is read from the body, while the real server also takes the new
        // device's account attributes and signed pre-keys in this request.
        JsonNode body = JSON.readTree(ex.getRequestBody());
        ObjectNode message = codes.remove(body.path("verificationCode").asText());
        String[] login = login(ex);
        if (message == null || login == null || !login[0].equals(message.path("number").asText())) {
            answer(ex, 403, null);
            return;
        }
        String aci = account.path("aci").asText();
        int deviceId;
        synchronized (SignalServer.class) {
            deviceId = nextDeviceId++;
        }
        String device = aci + "." + deviceId;
        passwords.put(device, login[1]);
        if (message.has("ephemeralBackupKey") && Files.exists(phone.resolve("frames.jsonl"))) {
            byte[] ephemeral = message.path("ephemeralBackupKey").binaryValue();
            new Thread(() -> {
                try {
                    archives.put(device, upload(archive(ephemeral, aci)));
                    System.out.println("phone uploaded the archive for device " + deviceId);
                } catch (Throwable e) {
                    System.err.println("archive for device " + deviceId + ": " + e);
                }
            }).start();
        }
        // The real server's answer also carries the PNI, while this one gives only uuid and
        // deviceId.
        answer(ex, 200, JSON.createObjectNode().put("uuid", aci).put("deviceId", deviceId));
    }

    static void transferArchive(HttpExchange ex) throws IOException {
        String[] login = login(ex);
        if (login == null || !login[1].equals(passwords.get(login[0]))) {
            answer(ex, 401, null);
        } else if (!Files.exists(phone.resolve("frames.jsonl"))) {
            answer(ex, 200, JSON.createObjectNode().put("error", "CONTINUE_WITHOUT_UPLOAD"));
        } else {
            String key = await(() -> archives.get(login[0]));
            answer(ex, key == null ? 204 : 200, key == null ? null : JSON.createObjectNode().put("cdn", 3).put("key", key));
        }
    }

    static void download(HttpExchange ex) throws IOException {
        // Any Host starting with "cdn" is served from the one in-memory map, whereas the real CDNs
        // are separate services.
        byte[] file = ex.getRequestHeaders().getFirst("Host").startsWith("cdn")
                ? cdn.get(ex.getRequestURI().getPath().substring("/attachments/".length())) : null;
        answer(ex, file == null ? 404 : 200, file);
    }

    /** The Basic credentials as user and password, or null. */
    static String[] login(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String[] login = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return login.length == 2 ? login : null;
    }

    /** Waits a few seconds for a value, so that callers poll again after a "not yet". */
    static <T> T await(Supplier<T> value) {
        try {
            for (int i = 0; i < 50; i++) {
                T t = value.get();
                if (t != null) {
                    return t;
                }
                Thread.sleep(100);
            }
        } catch (InterruptedException ignored) {
            // not yet
        }
        return null;
    }

    static void answer(HttpExchange ex, int code, Object body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body instanceof byte[] b ? b : JSON.writeValueAsBytes(body);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The history archive for a device: a BackupInfo and the phone's frames,
     * each protobuf after its varint length, gzipped, sealed with the keys that
     * libsignal derives from the ephemeral backup key and the ACI.
     */
    static byte[] archive(byte[] ephemeral, String aci) throws Exception {
        BackupKey root = new BackupKey(ephemeral);
        MessageBackupKey key = new MessageBackupKey(root, root.deriveBackupId(ServiceId.Aci.parseFromString(aci)));
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(plain)) {
            ObjectNode info = JSON.createObjectNode().put("version", 1).put("backupTimeMs", System.currentTimeMillis());
            delimited(gzip, PROTOBUF.writer(schema.withRootType("BackupInfo")).writeValueAsBytes(info));
            for (String line : Files.readAllLines(phone.resolve("frames.jsonl"))) {
                if (!line.isBlank()) {
                    JsonNode frame = JSON.readTree(line);
                    attach(frame);
                    binary(frame, schema.getRootType());
                    delimited(gzip, PROTOBUF.writer(schema).writeValueAsBytes(frame));
                }
            }
        }
        return seal(plain.toByteArray(), key.getAesKey(), key.getHmacKey());
    }

    static void delimited(OutputStream out, byte[] message) throws IOException {
        long v = message.length;
        for (; v > 0x7f; v >>>= 7) {
            out.write((int) (v & 0x7f | 0x80));
        }
        out.write((int) v);
        out.write(message);
    }

    /** Uploads the files that the frame's pointers name and gives the pointers their locatorInfo. */
    static void attach(JsonNode node) {
        String name = node.path("fileName").asText("");
        if (!node.has("locatorInfo") && !name.isEmpty() && Files.isRegularFile(phone.resolve(name))) {
            ((ObjectNode) node).set("locatorInfo", uploaded.computeIfAbsent(name, SignalServer::uploadFile).deepCopy());
        }
        node.forEach(SignalServer::attach);
    }

    static ObjectNode uploadFile(String name) {
        try {
            byte[] file = Files.readAllBytes(phone.resolve(name));
            byte[] key = random(64);
            String cdnKey = upload(seal(file, Arrays.copyOf(key, 32), Arrays.copyOfRange(key, 32, 64)));
            return JSON.createObjectNode().put("key", B64.encodeToString(key)).put("size", file.length)
                    .put("transitCdnKey", cdnKey).put("transitCdnNumber", 3)
                    .put("plaintextHash", B64.encodeToString(MessageDigest.getInstance("SHA-256").digest(file)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Bytes fields stand in the JSON as base64; the protobuf writer wants them binary. */
    static void binary(JsonNode node, ProtobufMessage type) {
        for (Map.Entry<String, JsonNode> field : node.properties()) {
            ProtobufField f = type.field(field.getKey());
            if (f != null && f.type == FieldType.BYTES) {
                field.setValue(BinaryNode.valueOf(Base64.getDecoder().decode(field.getValue().asText())));
            } else if (f != null && f.type == FieldType.MESSAGE) {
                for (JsonNode v : field.getValue().isArray() ? field.getValue() : List.of(field.getValue())) {
                    binary(v, f.getMessageType());
                }
            }
        }
    }

    /** 16-byte IV, AES-256-CBC ciphertext, HMAC-SHA256 of both. */
    static byte[] seal(byte[] plain, byte[] aesKey, byte[] hmacKey) throws Exception {
        byte[] iv = random(16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream sealed = new ByteArrayOutputStream();
        sealed.write(iv);
        sealed.write(cipher.doFinal(plain));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(hmacKey, "HmacSHA256"));
        sealed.write(mac.doFinal(sealed.toByteArray()));
        return sealed.toByteArray();
    }

    /** Puts the bytes on the CDN under a new key. */
    static String upload(byte[] bytes) {
        String key = Base64.getUrlEncoder().withoutPadding().encodeToString(random(15));
        cdn.put(key, bytes);
        return key;
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }
}
