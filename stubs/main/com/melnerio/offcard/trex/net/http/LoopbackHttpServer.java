// Stand-in for a card's HTTP server (GlobalPlatform remote administration and plain requests), on loopback, free port by default.
package com.melnerio.offcard.trex.net.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Answers every request from what it was sent:
 * <ul>
 * <li>a POST of content type application/vnd.globalplatform.card-content-mgt: the request TLV
 * 61{80 version, A1{command}} gets the response TLV 62{80 version, 81 status}. A load
 * (A2{A0{82 name, ...}}) records the module name, a delete of a module (A0{A0{A2{A0{80 name}}}})
 * removes it; status 00 if the command fits the modules loaded, else 01.</li>
 * <li>any other request: status 200, body "METHOD URI" and a line break, then the request body.</li>
 * </ul>
 * Start: {@code java -cp <classes> com.melnerio.offcard.trex.net.http.LoopbackHttpServer [port]}, a
 * free port by default.
 */
public final class LoopbackHttpServer implements AutoCloseable {

    private static final String GP_REQUEST = "application/vnd.globalplatform.card-content-mgt;version=2.0";
    private static final String GP_RESPONSE = "application/vnd.globalplatform.card-content-mgt-response;version=2.0";
    private static final String ADMIN_PROTOCOL = "globalplatform-remote-admin/2.0";

    private final HttpServer server;
    private final Set<String> modules = new HashSet<>();

    public LoopbackHttpServer() throws IOException {
        this(0);
    }

    /** @param port the port to listen on, 0 for a free one */
    public LoopbackHttpServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized Set<String> getModules() {
        return new HashSet<>(modules);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] answer;
        if (GP_REQUEST.equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
            answer = administrate(body);
            exchange.getResponseHeaders().add("Content-Type", GP_RESPONSE);
            exchange.getResponseHeaders().add("X-Admin-Protocol", ADMIN_PROTOCOL);
        } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write((exchange.getRequestMethod() + ' ' + exchange.getRequestURI() + '\n').getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            answer = out.toByteArray();
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
        }
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private synchronized byte[] administrate(byte[] request) {
        byte[] version = find(request, 0x61, 0x80);
        byte[] load = find(request, 0x61, 0xA1, 0xA2, 0xA0, 0x82);
        byte[] delete = find(request, 0x61, 0xA1, 0xA0, 0xA0, 0xA2, 0xA0, 0x80);
        boolean ok = version != null;
        if (load != null && find(request, 0x61, 0xA1, 0xA2, 0xA0, 0xA7) != null) {
            ok &= modules.add(new String(load, StandardCharsets.US_ASCII));
        } else if (delete != null) {
            ok &= modules.remove(new String(delete, StandardCharsets.US_ASCII));
        }
        byte[] v = version != null ? version : new byte[] { 0 };
        byte[] response = new byte[2 + 2 + v.length + 3];
        response[0] = 0x62;
        response[1] = (byte) (response.length - 2);
        response[2] = (byte) 0x80;
        response[3] = (byte) v.length;
        System.arraycopy(v, 0, response, 4, v.length);
        response[4 + v.length] = (byte) 0x81;
        response[5 + v.length] = 1;
        response[6 + v.length] = (byte) (ok ? 0 : 1);
        return response;
    }

    /**
     * Returns the value at the given path of single-byte BER tags (the first tag at the outermost
     * level), or null if there is none.
     */
    private static byte[] find(byte[] data, int... path) {
        int offset = 0;
        int end = data.length;
        for (int level = 0; level < path.length; level++) {
            boolean found = false;
            while (offset + 2 <= end) {
                int tag = data[offset] & 0xFF;
                int length = data[offset + 1] & 0xFF;
                int valueOffset = offset + 2;
                if (length > 0x80) {
                    int count = length & 0x7F;
                    length = 0;
                    for (int i = 0; i < count; i++) {
                        length = (length << 8) | (data[valueOffset++] & 0xFF);
                    }
                }
                if (tag == path[level]) {
                    offset = valueOffset;
                    end = valueOffset + length;
                    found = true;
                    break;
                }
                offset = valueOffset + length;
            }
            if (!found) {
                return null;
            }
        }
        byte[] value = new byte[end - offset];
        System.arraycopy(data, offset, value, 0, value.length);
        return value;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs until the process ends (the server's dispatcher thread keeps it alive). */
    public static void main(String[] args) throws IOException {
        LoopbackHttpServer server = new LoopbackHttpServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("HTTP server listening on 127.0.0.1:" + server.getPort());
    }
}
