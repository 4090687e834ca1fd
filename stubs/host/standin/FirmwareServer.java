/*
 * Stand-in for the firmware server, which can't be had here. It serves a folder of firmware files
 * kept per chip key as <root>/<key>/<fw>_<hw>.bin (the id of a file is "<fw>_<hw>"):
 *   GET /firmware/list?key=K&fw=F&hw=H  -> [{"fw":..,"hw":..,"id":..}, ...], K's files for hardware H,
 *                                          oldest firmware first (F, the running version, is not used)
 *   GET /firmware/url?key=K&id=I        -> {"url":"<base>/firmware/file/K/I.bin"}
 *   GET /firmware/url?key=K&fw=F&hw=H   -> the same for id F_H
 *   GET /firmware/file/K/I.bin          -> the file's bytes
 * Anything not in the folder gets 404. Start it on port 0 (any free port on 127.0.0.1) and point
 * the app at it with -Dtruedx.firmware.server=<getBaseUrl()>.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirmwareServer {
    private final File root;
    private HttpServer server;

    public FirmwareServer(File root) {
        this.root = root;
    }

    /** Writes a firmware file into the folder. */
    public static File addFirmware(File root, String key, String fw, String hw, byte[] data) throws IOException {
        File dir = new File(root, key);
        dir.mkdirs();
        File file = new File(dir, fw + "_" + hw + ".bin");
        Files.write(file.toPath(), data);
        return file;
    }

    public FirmwareServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/firmware/", this::handle);
        server.start();
        return this;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        String key = query.get("key");
        byte[] body = null;
        String type = "application/json; charset=utf-8";
        if (path.equals("/firmware/list")) {
            List<String[]> versions = new ArrayList<>();
            File[] files = new File(root, String.valueOf(key)).listFiles();
            for (File file : files == null ? new File[0] : files) {
                String name = file.getName();
                if (!name.endsWith(".bin")) continue;
                String[] fwHw = name.substring(0, name.length() - 4).split("_", 2);
                if (fwHw.length == 2 && fwHw[1].equals(query.get("hw"))) versions.add(fwHw);
            }
            versions.sort((a, b) -> compareVersions(a[0], b[0]));
            StringBuilder json = new StringBuilder("[");
            for (String[] v : versions) {
                if (json.length() > 1) json.append(',');
                json.append("{\"fw\":\"").append(v[0]).append("\",\"hw\":\"").append(v[1])
                        .append("\",\"id\":\"").append(v[0]).append('_').append(v[1]).append("\"}");
            }
            body = json.append(']').toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/firmware/url")) {
            String id = query.containsKey("id") ? query.get("id") : query.get("fw") + "_" + query.get("hw");
            if (new File(new File(root, String.valueOf(key)), id + ".bin").isFile()) {
                body = ("{\"url\":\"" + getBaseUrl() + "/firmware/file/" + key + "/" + id + ".bin\"}")
                        .getBytes(StandardCharsets.UTF_8);
            }
        } else if (path.startsWith("/firmware/file/")) {
            File file = new File(root, path.substring("/firmware/file/".length()));
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
                type = "application/octet-stream";
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** Compares dotted versions part by part, numerically where both parts are numbers. */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c = x[i].matches("\\d+") && y[i].matches("\\d+")
                    ? Integer.compare(Integer.parseInt(x[i]), Integer.parseInt(y[i])) : x[i].compareTo(y[i]);
            if (c != 0) return c;
        }
        return Integer.compare(x.length, y.length);
    }
}
