package ws.cysano.im.shadows;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stands in for the invite server that the SMS invite screens post to (http://invite.example/i/a/s,
 * SMSInviteFriendActivity and SelectPhoneActivity), which cannot be had. It takes the form the
 * app posts (field "r": "kexinId:../userId:../inviteId:../circleId:../pwId:..") and answers a page
 * with an invitation code made from that request between the markers the app looks for
 * ("cysano_begin" ... "cysano_end").
 *
 * It listens on this machine, at the address the setting "invite.server.host" gives (system
 * property; the pom sets 127.0.0.1 for the tests and the start), on a port of its own; the app's
 * requests for the invite host reach it through ShadowInviteHost. Without the setting the app's
 * requests go to the address in the code.
 */
public final class InviteServer {
    /** The invite server's host, as the app's code names it. */
    static final String HOST = "invite.example";
    static final String BEGIN_MARK = "cysano_begin";
    static final String END_MARK = "cysano_end";

    private static HttpServer server;

    private InviteServer() {
    }

    /** This machine's address for the invite host, or null when the setting is not given. */
    static String settingHost() {
        return System.getProperty("invite.server.host");
    }

    /** Starts the stand-in on first use; returns its port. */
    static synchronized int port() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(settingHost(), 0), 0);
            server.createContext("/i/a/s", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    answer(exchange);
                }
            });
            server.start();
        }
        return server.getAddress().getPort();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String r = formField(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "r");
        byte[] page;
        int status;
        if (!"POST".equals(exchange.getRequestMethod()) || r == null || r.isEmpty()) {
            status = 400;
            page = "<html><body>no invitation request</body></html>".getBytes(StandardCharsets.UTF_8);
        } else {
            status = 200;
            page = ("<html><body>" + BEGIN_MARK + inviteCode(r) + END_MARK + "</body></html>")
                    .getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, page.length);
        OutputStream out = exchange.getResponseBody();
        out.write(page);
        out.close();
        exchange.close();
    }

    /** Eight letters and digits from a digest of the request, the same for the same request. */
    static String inviteCode(String request) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(request.getBytes(StandardCharsets.UTF_8));
            long value = 0;
            for (int i = 0; i < 6; i++) {
                value = (value << 8) | (digest[i] & 0xff);
            }
            String code = Long.toString(value, 36).toUpperCase();
            while (code.length() < 8) {
                code = "0" + code;
            }
            return code.substring(code.length() - 8);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String formField(String form, String name) throws IOException {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && name.equals(URLDecoder.decode(pair.substring(0, eq), "UTF-8"))) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }
}
