/*
 * All state sits in two static fields that start sets, so store, the handlers and stop work only
 * after start, and every request uses the same temp folder. Uploads and store both go through
 * take, which parses the YAML, requires the two info maps, matches the checksum, and then writes
 * the baseline with a random salt under an id equal to the folder's file count plus one. Search
 * and download read the .ptm files again on each request, so a stored baseline is visible at once.
 * Search turns each file into a row, filters and sorts the rows, and writes at most resultsPerPage
 * of them as XML elements named by the row keys.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * A stand-in for the results server, which can't be had. It keeps the baselines it is given in a
 * temp folder and answers from them.
 *
 * API (test scope: stubs/host is a test source root):
 *   int ResultsServer.start(int port)  serves on 127.0.0.1:port (0: any free port) from a new temp
 *                                      folder, sets the system property pt.server to 127.0.0.1:PORT
 *                                      (the setting libPerformanceTimer's URL functions read) and
 *                                      returns the port.
 *   void ResultsServer.stop()          stops it, drops its baselines and clears pt.server.
 *   int ResultsServer.store(String yaml)  stores a baseline as an upload does and returns its id
 *                                      (-1 if it is no baseline).
 *   main(args)                         the start command: port args[0], else PT_SERVER's (host:port),
 *                                      else 8099; runs until killed.
 *
 * Requests, at the URLs libPerformanceTimer gives:
 *   GET /search/VERCODE?resultsPerPage=N[&searchTerm=T&searchField=manufacturer|baselineId|phone_model]
 *       [&sortType=model|date|passmarkRating|cpuRating|g2dRating|g3dRating|diskRating|memRating|id]
 *       [&sortDescending][&pastVersions][&searchExact]
 *     -> <results><baseline>...</baseline></results>: a term is found in the field, ignoring case
 *        (with searchExact it is the whole field); without pastVersions only baselines whose VerCode
 *        is at least VERCODE; ascending by sortType (by id without it), descending with
 *        sortDescending; at most N.
 *   GET /download/ID -> the baseline's YAML (BaselineInfo.WebDBID = ID), 404 when there is none.
 *   POST /upload, multipart/form-data: apikey, systemid, the .ptm file
 *     -> YAML map Success, Message, DBId, filenameSalt, Checksum. A baseline is taken when its
 *        Checksum is the SHA-1 of the text before it plus the PhoneModel. Files are ID-SALT.ptm.
 */
public final class ResultsServer {

    private static HttpServer server;
    private static File folder;

    public static synchronized int start(int port) throws IOException {
        folder = Files.createTempDirectory("results-server").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/search/", ResultsServer::search);
        server.createContext("/download/", ResultsServer::download);
        server.createContext("/upload", ResultsServer::upload);
        server.start();
        port = server.getAddress().getPort();
        System.setProperty("pt.server", "127.0.0.1:" + port);
        return port;
    }

    public static synchronized void stop() {
        server.stop(0);
        for (File f : folder.listFiles()) f.delete();
        folder.delete();
        System.clearProperty("pt.server");
    }

    public static void main(String[] args) throws IOException {
        String setting = System.getenv("PT_SERVER");
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : setting != null && setting.contains(":") ? Integer.parseInt(setting.substring(setting.indexOf(':') + 1)) : 8099;
        System.out.println("Results server on 127.0.0.1:" + start(port) + ", baselines in " + folder);
    }

    public static synchronized int store(String yaml) {
        return (Integer) take(yaml).getOrDefault("DBId", -1);
    }

    /** Checks and stores an uploaded baseline; returns the reply. */
    private static synchronized Map<String, Object> take(String text) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("Success", false);
        Object loaded;
        try {
            loaded = new Yaml().load(text);
        } catch (RuntimeException e) {
            loaded = null;
        }
        if (!(loaded instanceof Map) || !(((Map) loaded).get("SystemInformation") instanceof Map)
                || !(((Map) loaded).get("BaselineInfo") instanceof Map)) {
            reply.put("Message", "The file is not a baseline.");
            return reply;
        }
        Map<String, Object> baseline = (Map<String, Object>) loaded;
        String checksum = String.valueOf(baseline.remove("Checksum"));
        int end = text.indexOf("\nChecksum");
        if (end < 0 || !checksum.equals(sha1(text.substring(0, end) + value(baseline, "SystemInformation", "PhoneModel")))) {
            reply.put("Message", "The baseline's checksum does not match.");
            return reply;
        }
        int id = folder.list().length + 1;
        int salt = new SecureRandom().nextInt(1000000);
        ((Map<String, Object>) baseline.get("BaselineInfo")).put("WebDBID", id);
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            Files.write(new File(folder, id + "-" + salt + ".ptm").toPath(), new Yaml(options).dump(baseline).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            reply.put("Message", "The baseline could not be stored: " + e.getMessage());
            return reply;
        }
        reply.put("Success", true);
        reply.put("Message", "Baseline uploaded as BL#" + id + ".");
        reply.put("DBId", id);
        reply.put("filenameSalt", salt);
        reply.put("Checksum", checksum);
        return reply;
    }

    private static void upload(HttpExchange exchange) throws IOException {
        // ISO-8859-1 keeps one char per byte, so the parts can be cut by the boundary as text.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String file = null;
        if (type.contains("boundary=")) {
            for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd >= 0 && part.substring(0, headerEnd).contains("filename=")) {
                    file = new String(part.substring(headerEnd + 4, part.lastIndexOf("\r\n")).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                }
            }
        }
        Map<String, Object> reply;
        if (file == null) {
            reply = new LinkedHashMap<>();
            reply.put("Success", false);
            reply.put("Message", "No baseline file in the upload.");
        } else {
            reply = take(file);
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        send(exchange, 200, new Yaml(options).dump(reply));
    }

    private static void download(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/download/".length());
        for (File f : baselineFiles()) {
            if (f.getName().startsWith(id + "-")) {
                send(exchange, 200, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                return;
            }
        }
        send(exchange, 404, "No baseline " + id);
    }

    private static void search(HttpExchange exchange) throws IOException {
        int verCode = Integer.parseInt(exchange.getRequestURI().getPath().substring("/search/".length()));
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String term = query.getOrDefault("searchTerm", "").toLowerCase();
        String field = query.getOrDefault("searchField", "phone_model");
        String sort = query.getOrDefault("sortType", "id");

        List<Map<String, Object>> rows = new ArrayList<>();
        for (File f : baselineFiles()) {
            Map<String, Object> b = new Yaml().load(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("baselineId", Integer.parseInt(f.getName().substring(0, f.getName().indexOf('-'))));
            row.put("ptVersion", value(b, "Version", "Version"));
            row.put("ptVerCode", number(b, "Version", "VerCode").intValue());
            row.put("dateSubmitted", f.lastModified() / 1000);
            row.put("manufacturer", value(b, "SystemInformation", "Manufacturer"));
            row.put("PhoneModel", value(b, "SystemInformation", "PhoneModel"));
            row.put("passmarkRating", number(b, "Results", "PASSMARK_RATING").doubleValue());
            row.put("cpuRating", number(b, "Results", "SUMM_CPU").doubleValue());
            row.put("g2dRating", number(b, "Results", "SUMM_G2D").doubleValue());
            row.put("g3dRating", number(b, "Results", "SUMM_G3D").doubleValue());
            row.put("diRating", number(b, "Results", "SUMM_DI").doubleValue());
            row.put("meRating", number(b, "Results", "SUMM_ME").doubleValue());

            String searched = String.valueOf(row.get(field.equals("manufacturer") ? "manufacturer"
                    : field.equals("baselineId") ? "baselineId" : "PhoneModel")).toLowerCase();
            boolean found = !query.containsKey("searchTerm") || (query.containsKey("searchExact") ? searched.equals(term) : searched.contains(term));
            if (found && (query.containsKey("pastVersions") || (Integer) row.get("ptVerCode") >= verCode))
                rows.add(row);
        }

        String key = sort.equals("model") ? "PhoneModel" : sort.equals("date") ? "dateSubmitted"
                : sort.equals("diskRating") ? "diRating" : sort.equals("memRating") ? "meRating"
                : sort.equals("id") ? "baselineId" : sort;
        Comparator<Map<String, Object>> order = Comparator.comparing(row -> (Comparable) row.get(key));
        rows.sort(query.containsKey("sortDescending") ? order.reversed() : order);

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results>\n");
        int limit = Integer.parseInt(query.getOrDefault("resultsPerPage", "100"));
        for (Map<String, Object> row : rows.subList(0, Math.min(limit, rows.size()))) {
            xml.append("<baseline>");
            for (Map.Entry<String, Object> e : row.entrySet()) {
                String text = String.valueOf(e.getValue()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                xml.append('<').append(e.getKey()).append('>').append(text).append("</").append(e.getKey()).append('>');
            }
            xml.append("</baseline>\n");
        }
        send(exchange, 200, xml.append("</results>\n").toString());
    }

    private static File[] baselineFiles() {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".ptm"));
        return files == null ? new File[0] : files;
    }

    private static String value(Map<String, Object> baseline, String section, String key) {
        Object v = ((Map<String, Object>) baseline.getOrDefault(section, new HashMap<>())).get(key);
        return v == null ? "" : String.valueOf(v);
    }

    private static Number number(Map<String, Object> baseline, String section, String key) {
        Object v = ((Map<String, Object>) baseline.getOrDefault(section, new HashMap<>())).get(key);
        return v instanceof Number ? (Number) v : 0;
    }

    private static String sha1(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
