package ws.cysano.im.settings;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A small HTTP server on this machine's loopback, for the settings part's tests. */
public class LocalHttp {
    public final List<String> requests = new ArrayList<>();
    public final Map<String, String> authHeaders = new HashMap<>();
    public final Map<String, String> bodies = new HashMap<>();
    private final Map<String, Object[]> answers = new HashMap<>();
    private final HttpServer server;

    public LocalHttp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    body.write(buf, 0, n);
                }
                synchronized (LocalHttp.this) {
                    requests.add(ex.getRequestMethod() + " " + path);
                    bodies.put(path, body.toString("UTF-8"));
                    String auth = ex.getRequestHeaders().getFirst("Authorization");
                    if (auth != null) {
                        authHeaders.put(path, auth);
                    }
                }
                Object[] answer = answers.get(path);
                int code = answer == null ? 404 : (Integer) answer[0];
                byte[] out = (answer == null ? "" : (String) answer[1]).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
                if (out.length > 0) {
                    OutputStream os = ex.getResponseBody();
                    os.write(out);
                    os.close();
                }
                ex.close();
            }
        });
        server.start();
    }

    public void answer(String path, int code, String body) {
        answers.put(path, new Object[] {code, body});
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
