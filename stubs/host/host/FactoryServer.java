package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's factory server, the other end of io/RestAPI, on 127.0.0.1. It keeps a
 * record per pedal serial (loaded from a JSON file such as stubs/factory-records.json) and the
 * uploaded logs, and answers GET devices/{serial}, POST devices/{serial}/history (operation 0 sets
 * the firmware value, 1 the calibration sensitivities and calibrationFixed) and POST logs.
 */
public class FactoryServer {

    public final JSONObject records;
    public final List<JSONObject> logs = new ArrayList<>();
    private final int port;
    private HttpServer server;

    public FactoryServer(int port, String recordsFile) {
        this.port = port;
        try {
            records = new JSONObject(new String(Files.readAllBytes(Paths.get(recordsFile)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        boolean device = path.length > 1 && path[0].equals("devices");
        JSONObject record = device ? records.optJSONObject(path[1]) : null;
        int code = 200;
        JSONObject answer;
        try {
            if (device && record == null) {
                code = 404;
                answer = message("Unknown serial " + path[1]);
            } else if (device && path.length == 2 && method.equals("GET")) {
                answer = record;
            } else if (device && path.length == 3 && path[2].equals("history") && method.equals("POST")) {
                JSONObject entry = new JSONObject(read(exchange.getRequestBody()));
                JSONObject data = entry.getJSONObject("data");
                if (entry.getInt("operation") == 0) {
                    record.put("firmware", new JSONObject().put("value", data.getInt("value")));
                } else if (entry.getInt("operation") == 1) {
                    record.put("calibration", new JSONObject()
                            .put("compSensitivity1", data.getInt("compSensitivity1"))
                            .put("compSensitivity2", data.getInt("compSensitivity2")));
                    record.put("calibrationFixed", true);
                } else {
                    throw new JSONException("Unknown operation " + entry.get("operation"));
                }
                answer = record;
            } else if (path.length == 1 && path[0].equals("logs") && method.equals("POST")) {
                JSONObject log = new JSONObject(read(exchange.getRequestBody()));
                if (log.optString("email").trim().isEmpty()) {
                    throw new JSONException("The e-mail address is missing");
                }
                logs.add(log);
                code = 201;
                answer = new JSONObject().put("id", logs.size());
            } else {
                code = 404;
                answer = message("No such request: " + method + " " + exchange.getRequestURI());
            }
        } catch (JSONException e) {
            code = 400;
            answer = message(e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static JSONObject message(String text) {
        JSONObject message = new JSONObject();
        try {
            message.put("message", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return message;
    }

    private static String read(InputStream is) throws IOException {
        try (InputStream in = is) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
