// Stand-in for signal-cli's ProvisioningManagerImpl: waits at the server for the
// phone's provisioning message, links the device with its provisioning code and
// writes the account files of the data directory.
package org.asamk.signal.manager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okio.ByteString;

/**
 * Unlike signal-cli, which receives the provisioning message over a websocket as an envelope
 * encrypted to a key pair it generates, this stub polls the address with HTTPS GETs and reads the
 * message as plain JSON.
 */
public class ProvisioningManagerImpl implements ProvisioningManager {
    static final ObjectMapper JSON = new ObjectMapper();
    static final SecureRandom RANDOM = new SecureRandom();

    private final SignalAccountFiles files;
    private final String address = UUID.randomUUID().toString();
    private final HttpClient http;
    private final CompletableFuture<Success> messageFuture;

    ProvisioningManagerImpl(SignalAccountFiles files) {
        this.files = files;
        try (InputStream in = getClass().getResourceAsStream("config/whisper.store")) {
            KeyStore store = KeyStore.getInstance("BKS");
            store.load(in, "whisper".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(store);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, tmf.getTrustManagers(), null);
            http = HttpClient.newBuilder().sslContext(tls).build();
        } catch (Exception e) {
            throw new IllegalStateException("whisper.store", e);
        }
        messageFuture = CompletableFuture.supplyAsync(this::receive, r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            t.start();
        });
    }

    @Override
    public URI getDeviceLinkUri() {
        // The URI carries only the address, while signal-cli's also carries the public key that
        // the phone encrypts its message to.
        return URI.create("sgnl://linkdevice?uuid=" + address);
    }

    /** Asks the server for the message sent to this address until the phone has sent it. */
    private Success receive() {
        try {
            while (true) {
                HttpResponse<String> res = send(HttpRequest.newBuilder(url("/v1/provisioning/" + address)).GET(), null);
                if (res.statusCode() == 200) {
                    return new Success(JSON.readValue(res.body(), ProvisionMessage.class));
                }
                if (res.statusCode() != 204) {
                    throw new IOException("provisioning: HTTP " + res.statusCode());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String finishDeviceLink(String deviceName) throws IOException, InterruptedException {
        ProvisionMessage message = messageFuture.join().getMessage();
        byte[] secret = new byte[18];
        RANDOM.nextBytes(secret);
        String password = Base64.getEncoder().encodeToString(secret);
        ObjectNode body = JSON.createObjectNode()
                .put("verificationCode", message.provisioningCode).put("name", deviceName);
        HttpResponse<String> res = send(HttpRequest.newBuilder(url("/v1/devices/link"))
                .PUT(HttpRequest.BodyPublishers.ofString(body.toString())), message.number + ":" + password);
        if (res.statusCode() != 200) {
            throw new IOException("link refused: HTTP " + res.statusCode());
        }
        int deviceId = JSON.readTree(res.body()).path("deviceId").asInt();
        ByteBuffer aciBytes = ByteBuffer.wrap(message.aciBinary.toByteArray());
        String aci = new UUID(aciBytes.getLong(), aciBytes.getLong()).toString();

        File data = new File(files.dataDir, "data");
        data.mkdirs();
        String path = String.valueOf(100000 + RANDOM.nextInt(900000));
        ObjectNode index = JSON.createObjectNode();
        index.putArray("accounts").addObject().put("path", path).put("number", message.number).put("uuid", aci);
        JSON.writeValue(new File(data, "accounts.json"), index);
        // Only the number, device id, password and ACI are written here, whereas signal-cli also
        // generates and stores identity keys and pre-keys for the new device.
        ObjectNode account = JSON.createObjectNode().put("number", message.number)
                .put("deviceId", deviceId).put("password", password);
        account.putObject("aciAccountData").put("serviceId", aci);
        JSON.writeValue(new File(data, path), account);
        return message.number;
    }

    private URI url(String path) {
        return URI.create(files.serviceEnvironment.url + path);
    }

    private HttpResponse<String> send(HttpRequest.Builder req, String login) throws IOException, InterruptedException {
        req.header("User-Agent", files.userAgent);
        if (login != null) {
            req.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
        }
        return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The phone's provisioning message. */
    public static class ProvisionMessage {
        public ByteString aciBinary;
        public String number;
        public String provisioningCode;
        public ByteString ephemeralBackupKey;

        public void setAciBinary(byte[] aciBinary) {
            this.aciBinary = ByteString.of(aciBinary);
        }

        public void setEphemeralBackupKey(byte[] ephemeralBackupKey) {
            this.ephemeralBackupKey = ByteString.of(ephemeralBackupKey);
        }
    }

    /** The outcome of waiting for the provisioning message. */
    public static class Success {
        private final ProvisionMessage message;

        Success(ProvisionMessage message) {
            this.message = message;
        }

        public ProvisionMessage getMessage() {
            return message;
        }
    }
}
