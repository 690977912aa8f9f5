package stubs.trnmod;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the bank's transport module (TRNMOD), the file server the component uploads
 * attachments to and downloads them from. A POST (multipart/form-data with one part
 * "attached-file") to any path stores the file under a random name in the storage folder and
 * answers 200 with the header {@code URI-Name: <path>/<name>?localURI=<original name, URL-encoded
 * in windows-1251>}; a GET of that URL returns the bytes; anything else answers 404.
 * <p>
 * Usage: {@code FileManagerServer port storageFolder [keystore password]}; with a keystore
 * (PKCS#12 or JKS) it serves https with that key.
 */
public final class FileManagerServer {

    private static final Charset CP1251 = Charset.forName("windows-1251");

    private final File folder;
    private final String scheme;
    private final SecureRandom random = new SecureRandom();

    private FileManagerServer(File folder, String scheme) {
        this.folder = folder;
        this.scheme = scheme;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: FileManagerServer port storageFolder [keystore password]");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]),
                args.length > 2 ? new File(args[2]) : null, args.length > 3 ? args[3].toCharArray() : new char[0]);
        System.out.println("file server on port " + server.getAddress().getPort() + ", storage " + args[1]);
    }

    /** Starts the server (port 0: any free port); a null keystore gives plain http. */
    public static HttpServer start(int port, File folder, File keystore, char[] password) throws Exception {
        Files.createDirectories(folder.toPath());
        HttpServer server;
        if (keystore != null) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(KeyStore.getInstance(keystore, password), password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        } else {
            server = HttpServer.create(new InetSocketAddress(port), 0);
        }
        server.createContext("/", new FileManagerServer(folder, keystore != null ? "https" : "http")::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                upload(exchange);
            } else if ("GET".equals(exchange.getRequestMethod())) {
                download(exchange);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int boundaryAt = type.indexOf("boundary=");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (boundaryAt < 0) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        String boundary = type.substring(boundaryAt + 9).split(";")[0].replace("\"", "").trim();
        byte[] end = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(end, 2, end.length), 0);
        while (pos >= 0) {
            int head = pos + end.length; // past "--boundary\r\n"
            int data = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head) + 4;
            int next = data < 4 ? -1 : indexOf(body, end, data);
            if (next < 0) {
                break;
            }
            // The client writes the part's headers in windows-1251.
            String headers = new String(body, head, data - 4 - head, CP1251);
            if (headers.contains("name=\"attached-file\"")) {
                int filenameAt = headers.indexOf("filename=\"");
                String name = filenameAt < 0 ? "" : headers.substring(filenameAt + 10, headers.indexOf('"', filenameAt + 10));
                byte[] idBytes = new byte[16];
                random.nextBytes(idBytes);
                String id = HexFormat.of().formatHex(idBytes);
                Files.write(new File(folder, id).toPath(), Arrays.copyOfRange(body, data, next));
                String host = exchange.getRequestHeaders().getFirst("Host");
                if (host == null) {
                    host = exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
                }
                String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
                exchange.getResponseHeaders().set("URI-Name", scheme + "://" + host + path + "/" + id
                        + "?localURI=" + URLEncoder.encode(name, CP1251));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            pos = next + 2;
        }
        exchange.sendResponseHeaders(400, -1);
    }

    private void download(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String id = path.substring(path.lastIndexOf('/') + 1);
        File file = new File(folder, id);
        if (!id.matches("[0-9a-f]{32}") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream os = exchange.getResponseBody()) {
            Files.copy(file.toPath(), os);
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
