/*
 * Stand-in for the ad server, not the real service: a small HTTPS server on the JDK's
 * com.sun.net.httpserver at 127.0.0.1 port 443 that answers the SDK's form posts
 * (data=<JSON with "action">) to /api.php from two JSON files, and keeps and prints
 * each request's data JSON, one line each.
 *
 * Run: java stubs/AdServer.java stubs/priority.json stubs/ads.json
 * The SDK reaches it through stubs/hosts (-Djdk.net.hosts.file). Its self-signed certificate
 * (stubs/stand-in.p12, password "stand-in") is the one the SDK's JVM is told to trust
 * (-Djavax.net.ssl.trustStore), and it is read from there.
 */
package com.fentedex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServer {
    private static final char[] KEY_STORE_PASSWORD = "stand-in".toCharArray();
    private static final Pattern ACTION = Pattern.compile("\"action\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpsServer server;
    private final Path priorityFile;
    private final Path adsFile;
    private final List<String> requests = new CopyOnWriteArrayList<String>();

    public AdServer(Path priorityFile, Path adsFile) throws IOException {
        this.priorityFile = priorityFile;
        this.adsFile = adsFile;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/api.php", this::handle);
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore", "stubs/stand-in.p12")))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEY_STORE_PASSWORD);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, KEY_STORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The data JSON of each request so far, in arrival order. */
    public List<String> requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String data = "";
        for (String field : body.split("&")) {
            if (field.startsWith("data=")) {
                data = URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8);
            }
        }
        requests.add(data);
        System.out.println(data);

        Matcher matcher = ACTION.matcher(data);
        String action = matcher.find() ? matcher.group(1) : "";
        int status = 200;
        String answer;
        try {
            switch (action) {
                case "native_ads_priority":
                    answer = "{\"code\":0,\"data\":" + Files.readString(priorityFile) + "}";
                    break;
                case "get_exchange_ad_list":
                    answer = "{\"code\":0,\"data\":" + Files.readString(adsFile) + "}";
                    break;
                case "exchange_ad_shown":
                case "exchange_ad_clicked":
                    answer = "{\"code\":0}";
                    break;
                default:
                    status = 400;
                    answer = "{\"code\":1,\"msg\":\"unknown action\"}";
            }
        } catch (IOException e) {
            status = 500;
            answer = "{\"code\":1,\"msg\":\"cannot read data file\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/AdServer.java <priority file> <ads file>");
            System.exit(2);
        }
        new AdServer(Paths.get(args[0]), Paths.get(args[1])).start();
        System.out.println("stand-in ad server on 127.0.0.1:443");
    }
}
