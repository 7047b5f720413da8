/*
 * Stand-in for the stats server that the library reports to, which can't be reached from here.
 * It answers POST /data.do with 200 and decodes each body as the library builds it: URL-decode,
 * take off "__yafm=gzip&param=", Base64-decode, gunzip, then split on char 1 into records, the
 * session record first. Tests and the example start it in-process; alone it prints each record:
 *   java stubs/server/stats/StatsServer.java
 * It listens on 127.0.0.1:80, as the library's URLs carry no port; stubs/hosts points
 * stats.example and report.example at it.
 */
package stats;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class StatsServer {

    private static final String PARAM_HEADER = "__yafm=gzip&param=";

    private final HttpServer server;
    /** Every record received, in order, each as its name/value pairs. */
    private final List<Map<String, String>> records = Collections.synchronizedList(new ArrayList<>());

    public StatsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/data.do", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public List<Map<String, String>> records() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    /** Waits up to timeoutMs for a record with this name and value, and returns it, or null. */
    public Map<String, String> await(String name, String value, long timeoutMs) throws InterruptedException {
        // Counts its naps: a host that fakes the clock may hold currentTimeMillis still.
        for (long waited = 0; waited <= timeoutMs; waited += 50) {
            for (Map<String, String> record : records()) {
                if (value.equals(record.get(name))) {
                    return record;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else {
            try (InputStream in = exchange.getRequestBody()) {
                for (String record : decode(new String(in.readAllBytes(), StandardCharsets.UTF_8))) {
                    Map<String, String> pairs = pairs(record);
                    records.add(pairs);
                    System.out.println("[stats server] " + pairs);
                }
            } catch (IOException | IllegalArgumentException e) {
                status = 400;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /** The records of one request body, the session record first. */
    static String[] decode(String body) throws IOException {
        String text = URLDecoder.decode(body, StandardCharsets.UTF_8);
        if (!text.startsWith(PARAM_HEADER)) {
            throw new IllegalArgumentException("no " + PARAM_HEADER);
        }
        byte[] gzip = Base64.getMimeDecoder().decode(text.substring(PARAM_HEADER.length()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
            in.transferTo(out);
        }
        return out.toString(StandardCharsets.UTF_8).split("\u0001");
    }

    /** "a=1&b=2" as its pairs; a value keeps any '=' after the first. */
    static Map<String, String> pairs(String record) {
        Map<String, String> pairs = new LinkedHashMap<>();
        for (String pair : record.split("&")) {
            int eq = pair.indexOf('=');
            pairs.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return pairs;
    }

    public static void main(String[] args) throws IOException {
        new StatsServer();
        System.out.println("[stats server] listening on 127.0.0.1:80, POST /data.do");
    }
}
