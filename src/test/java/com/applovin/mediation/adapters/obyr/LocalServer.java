package com.applovin.mediation.adapters.obyr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

/** A plain HTTP server on 127.0.0.1 for tests: each request's body is answered by a function. */
final class LocalServer {
    private final HttpServer server;

    /** answer: from the request (path, then a newline, then the body) to the status and body, as "code\nbody". */
    LocalServer(Function<String, String> answer) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> respond(exchange, answer.apply(exchange.getRequestURI().getPath() + "\n"
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }

    private static void respond(HttpExchange exchange, String answer) throws IOException {
        int newline = answer.indexOf('\n');
        int code = Integer.parseInt(answer.substring(0, newline));
        byte[] body = answer.substring(newline + 1).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, code == 204 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
