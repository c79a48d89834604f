/*
 * Stand-in for the update server (unreachable here): serves version.json on loopback, 404 while it has
 * none, and routes https://tcw2.updates.example/ to itself, so that no lookup of that host leaves the machine.
 */
package com.fenraren.chatfix.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

public final class UpdateServerStandIn {

    private static final String HOST = "tcw2.updates.example";

    public volatile String versionJson;
    private final HttpServer server;

    public UpdateServerStandIn(String versionJson) throws IOException {
        this.versionJson = versionJson;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/version.json", exchange -> {
            String body = this.versionJson;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        route(server.getAddress().getPort());
    }

    public void stop() { server.stop(0); }

    /** The JVM takes one URL handler factory: set once, it reads the port from a property. */
    private static synchronized void route(int port) throws IOException {
        System.setProperty("chatfix.update.port", Integer.toString(port));
        if (System.getProperty("chatfix.update.routed") != null) return;
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                if (!HOST.equals(u.getHost())) throw new IOException("only the update host is served here");
                return new URL("http", "127.0.0.1", Integer.getInteger("chatfix.update.port"), u.getFile())
                        .openConnection();
            }
        });
        System.setProperty("chatfix.update.routed", "true");
    }
}
