/*
 * Stand-in for the push server (it can't be had here): a small HTTP server on a loopback port.
 * POST /push/bindCid with a form field cid records the cid and answers {"message": ...} built from
 * it; a request with no cid answers 400. Point the setting push.server.url at getBaseUrl().
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PushServerStub {
    private final HttpServer server;
    private final List<String> boundCids = new CopyOnWriteArrayList<>();

    /** Starts on a free loopback port. */
    public PushServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/push/bindCid", this::bindCid);
        server.start();
    }

    public String getBaseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort();
    }

    public List<String> getBoundCids() {
        return boundCids;
    }

    public void stop() {
        server.stop(0);
    }

    private void bindCid(HttpExchange exchange) throws IOException {
        String cid = null;
        try (InputStream body = exchange.getRequestBody()) {
            for (String field : new String(body.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                if (field.startsWith("cid=")) {
                    cid = URLDecoder.decode(field.substring(4), StandardCharsets.UTF_8);
                }
            }
        }
        if (!"POST".equals(exchange.getRequestMethod()) || cid == null || cid.isEmpty()) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        boundCids.add(cid);
        byte[] reply = ("{\"message\":\"cid " + cid.replace("\\", "\\\\").replace("\"", "\\\"")
                + " bound\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
