// Plain stand-in for the servers the ad code talks to and that can't be had here (the API server
// of 001_fun, the DsAd settings server, the SDK's config and report host). It serves what the data
// files in stubserver/ hold and records every request it is sent.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A small HTTP server on 127.0.0.1. {@code stubserver/routes.properties} maps each path to the data
 * file that answers it; {@link #route} adds answers that depend on the request.
 */
public class StubServer {

    /** One request as the server received it. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final String body;

        Request(HttpExchange exchange, String body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = exchange.getRequestURI().getRawQuery();
            this.headers = exchange.getRequestHeaders();
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " " + body;
        }
    }

    /** Answers a request: the body to send back, or null for a 404. */
    public interface Answer {
        byte[] answer(Request request) throws IOException;
    }

    private final Map<String, Answer> routes = Collections.synchronizedMap(new LinkedHashMap<String, Answer>());
    private final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());
    private HttpServer server;

    public StubServer() throws IOException {
        Properties files = new Properties();
        try (InputStream in = resource("routes.properties")) {
            files.load(in);
        }
        for (final String path : files.stringPropertyNames()) {
            final String file = files.getProperty(path);
            route(path, new Answer() {
                @Override
                public byte[] answer(Request request) throws IOException {
                    return data(file);
                }
            });
        }
        route("/adx/v2/intergration", new Answer() {
            @Override
            public byte[] answer(Request request) throws IOException {
                return adxAnswer("adx_intergration.json", request);
            }
        });
        route("/adx/v2/dsp", new Answer() {
            @Override
            public byte[] answer(Request request) throws IOException {
                return adxAnswer("adx_dsp.json", request);
            }
        });
    }

    /**
     * The SDK's config answers: {ret, msg, data} with the entry of the data file's "configs" for the
     * adType of the request's JSON body. An app key that the file lists in "closedApps" gets ret 3002
     * (app closed), an adType without an entry ret 3003 (block closed). "{server}" in the data stands
     * for {@link #url()}.
     */
    private byte[] adxAnswer(String file, Request request) throws IOException {
        try {
            JSONObject body = new JSONObject(request.body);
            JSONObject app = body.optJSONObject("app");
            String appKey = app == null ? "" : app.optString("appKey");
            JSONObject data = new JSONObject(
                    new String(data(file), StandardCharsets.UTF_8).replace("{server}", url()));
            JSONArray closedApps = data.optJSONArray("closedApps");
            boolean closed = false;
            for (int i = 0; closedApps != null && i < closedApps.length(); i++) {
                closed |= appKey.equals(closedApps.optString(i));
            }
            JSONObject config = data.getJSONObject("configs").optJSONObject(body.optString("adType"));
            JSONObject answer = new JSONObject();
            if (closed) {
                answer.put("ret", 3002).put("msg", "App state is closed.");
            } else if (config == null) {
                answer.put("ret", 3003).put("msg", "Block state is closed.");
            } else {
                answer.put("ret", 0).put("msg", "success").put("data", config);
            }
            return answer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            return "{\"ret\":1,\"msg\":\"Bad request.\"}".getBytes(StandardCharsets.UTF_8);
        }
    }

    /** Reads a data file of the server's. */
    public static byte[] data(String name) throws IOException {
        try (InputStream in = resource(name)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static InputStream resource(String name) {
        return StubServer.class.getResourceAsStream("/stubserver/" + name);
    }

    public StubServer route(String path, Answer answer) {
        routes.put(path, answer);
        return this;
    }

    /** Starts on the given port of 127.0.0.1 (0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** The server's base URL, ending in a slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** What the server was sent on that path, oldest first. */
    public List<Request> received(String path) {
        List<Request> list = new ArrayList<>();
        synchronized (received) {
            for (Request request : received) {
                if (request.path.equals(path)) {
                    list.add(request);
                }
            }
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            Request request = new Request(exchange, new String(body.toByteArray(), StandardCharsets.UTF_8));
            received.add(request);
            Answer answer = routes.get(request.path);
            byte[] reply = answer == null ? null : answer.answer(request);
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        } finally {
            exchange.close();
        }
    }
}
