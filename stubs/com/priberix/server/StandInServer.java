/*
 * Stand-in for the app store's servers, not the real ones: one HTTP server on a loopback port
 * that plays the update API (UpdateProtocol.url), the crash intake (Constant.CrashEndpoint) and
 * the time source (RegisterService.timeSource), over a folder of releases it is given.
 *
 * A release is an APK file with a properties file of the same base name beside it, e.g.
 * app-2.apk and app-2.properties holding packageName, versionCode, versionName, changeLog and
 * (optionally) appName.
 *
 *   GET  /api/latest/?packageName=P...  the newest release of P as a JSON array of one object
 *                                       (404 when the folder holds none)
 *   GET  /apk/NAME                      the APK file NAME of the folder
 *   POST /api/crash/                    a crash report; needs "Authorization: Token ...", each
 *                                       body is kept (reports()) and written to FOLDER/crash/
 *   any other GET                       an empty page (the time source reads its Date header)
 *
 * Every answer carries a Date header. Run on its own: main(folder, port); port 0 lets the OS pick.
 */
package com.priberix.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class StandInServer {
    private final File folder;
    private final HttpServer server;
    private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

    public StandInServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Stand-in server on " + s.url() + " over " + s.folder.getAbsolutePath());
        System.out.println("  update API:   " + s.url() + "api/latest/");
        System.out.println("  crash intake: " + s.url() + "api/crash/");
        System.out.println("  time source:  " + s.url());
    }

    /** Base address with a trailing slash, e.g. http://127.0.0.1:41234/ */
    public String url() {
        InetSocketAddress a = server.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort() + "/";
    }

    /** The crash report bodies received, oldest first. */
    public List<String> reports() {
        return new ArrayList<String>(reports);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            ex.getResponseHeaders().set("Date",
                    DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/api/crash")) {
                crash(ex, method);
            } else if (!method.equals("GET")) {
                send(ex, 405, "text/plain", new byte[0]);
            } else if (path.startsWith("/api/latest")) {
                latest(ex, param(ex.getRequestURI().getRawQuery(), "packageName"));
            } else if (path.startsWith("/apk/")) {
                File apk = new File(folder, new File(path.substring(5)).getName());
                if (apk.isFile() && apk.getName().endsWith(".apk")) {
                    send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
                } else {
                    send(ex, 404, "text/plain", new byte[0]);
                }
            } else {
                send(ex, 200, "text/plain", new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    private void crash(HttpExchange ex, String method) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (!method.equals("POST")) {
            send(ex, 405, "text/plain", new byte[0]);
        } else if (auth == null || !auth.startsWith("Token ")) {
            send(ex, 401, "text/plain", new byte[0]);
        } else {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (reports) {
                reports.add(body);
                File dir = new File(folder, "crash");
                dir.mkdirs();
                Files.write(new File(dir, "report-" + reports.size() + ".json").toPath(),
                        body.getBytes(StandardCharsets.UTF_8));
            }
            send(ex, 201, "text/plain", new byte[0]);
        }
    }

    private void latest(HttpExchange ex, String packageName) throws IOException {
        Properties newest = null;
        File newestApk = null;
        File[] files = folder.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (!f.getName().endsWith(".apk")) continue;
            File info = new File(folder, f.getName().replaceAll("\\.apk$", ".properties"));
            if (!info.isFile()) continue;
            Properties p = new Properties();
            try (Reader in = Files.newBufferedReader(info.toPath())) {
                p.load(in);
            }
            if (!p.getProperty("packageName", "").equals(packageName)) continue;
            if (newest == null || code(p) > code(newest)) {
                newest = p;
                newestApk = f;
            }
        }
        if (newest == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("versionCode", code(newest));
        o.addProperty("versionName", newest.getProperty("versionName"));
        o.addProperty("changeLog", newest.getProperty("changeLog"));
        o.addProperty("apkName", newestApk.getName());
        o.addProperty("appName", newest.getProperty("appName", packageName));
        // Built from the address the client used, so it points back at this server.
        o.addProperty("apkDownloadUrl", "http://" + ex.getRequestHeaders().getFirst("Host") + "/apk/" + newestApk.getName());
        o.addProperty("apkHash", md5(newestApk));
        JsonArray a = new JsonArray();
        a.add(o);
        send(ex, 200, "application/json", a.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static int code(Properties p) {
        return Integer.parseInt(p.getProperty("versionCode", "0").trim());
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String md5(File f) throws IOException {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
