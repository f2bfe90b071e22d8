package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;

/**
 * Stand-in for the Dropbox API's upload call (/2/files/upload) over HTTPS on this machine. It makes a self-signed
 * key when it starts, writes the trust store that the program's JVM is to trust (javax.net.ssl.trustStore), and
 * keeps each uploaded file under its Dropbox path in the folder dropbox/ of the output folder.
 */
public class DropboxStandIn {

    static final String PASSWORD = "changeit";

    private final File output;
    private HttpsServer server;

    public DropboxStandIn(File output) {
        this.output = output;
    }

    public File trustStore() {
        return new File(output, "dropbox-trust.p12");
    }

    public File folder() {
        return new File(output, "dropbox");
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    public DropboxStandIn start(int port) throws IOException, GeneralSecurityException, InterruptedException {
        output.mkdirs();
        File keyStore = new File(output, "dropbox-key.p12"), cert = new File(output, "dropbox.cer");
        FileUtils.deleteQuietly(keyStore);
        FileUtils.deleteQuietly(trustStore());
        keytool("-genkeypair", "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias",
                "dropbox", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost");
        keytool("-exportcert", "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-alias", "dropbox", "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-keystore", trustStore().getPath(), "-storetype", "PKCS12", "-storepass",
                PASSWORD, "-alias", "dropbox", "-file", cert.getPath());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/2/files/upload", this::upload);
        server.start();
        return this;
    }

    public String host() {
        return "127.0.0.1";
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange exchange) throws IOException {
        try {
            // Unlike the Dropbox API, which requires a bearer token in the Authorization header
            // and honours the write mode in Dropbox-API-Arg, this stub skips any token check and
            // reads only path. It always overwrites an existing file, and its reply lacks metadata
            // fields such as content_hash.
            JSONObject arg = JSON.parseObject(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"));
            String path = arg.getString("path");
            byte[] content = exchange.getRequestBody().readAllBytes();
            File file = new File(folder(), path);
            FileUtils.writeByteArrayToFile(file, content);
            JSONObject metadata = new JSONObject(true);
            String time = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
            metadata.put("name", file.getName());
            metadata.put("id", "id:" + java.util.UUID.nameUUIDFromBytes(path.getBytes()).toString().replace("-", ""));
            metadata.put("client_modified", time);
            metadata.put("server_modified", time);
            metadata.put("rev", String.format("%016x", System.nanoTime()));
            metadata.put("size", content.length);
            metadata.put("path_lower", path.toLowerCase());
            metadata.put("path_display", path);
            StandIn.send(exchange, 200, "application/json", metadata.toJSONString());
        } catch (RuntimeException e) {
            StandIn.send(exchange, 400, "text/plain", "Error in call to API function \"files/upload\": " + e.getMessage());
        } finally {
            exchange.close();
        }
    }
}
