/*
 * Runs a small HTTP and WebSocket server bound to the loopback address on port 8765, so only
 * processes on the device can reach it. The static start and stopServer methods keep at most one
 * running instance, and start does nothing if one is already running. WebSocket upgrades to
 * /ws/chat get a ChatWebSocket that shares this server's ChatEngine. Plain requests are answered
 * by serveHttp on /api/health, /api/chat and /api/demo, and any other path gets 404.
 */
package com.fenraren.chatfix;

import android.content.Context;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Minimal NanoHTTPD server for HTTP /api/* and WebSocket /ws/chat. */
public class Tcw2LocalServer extends NanoWSD {

    /**
     * Read and written only inside the static synchronized methods, so start and stop calls from
     * different threads are serialized.
     */
    private static Tcw2LocalServer running;
    private final ChatEngine engine;

    public Tcw2LocalServer(Context ctx) {
        super(InetAddress.getLoopbackAddress().getHostAddress(), 8765);
        this.engine = new ChatEngine(ctx);
    }

    public static synchronized void start(Context ctx) throws IOException {
        if (running != null) {
            return;
        }
        Tcw2LocalServer server = new Tcw2LocalServer(ctx);
        // running is set only after start succeeds. If start throws IOException, running stays
        // null and a later call can try again. The false argument starts NanoHTTPD with non-daemon
        // threads.
        server.start(SOCKET_READ_TIMEOUT, false);
        running = server;
    }

    public static synchronized void stopServer() {
        if (running != null) {
            running.stop();
            running = null;
        }
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        if ("/ws/chat".equals(handshake.getUri())) {
            return new ChatWebSocket(handshake, engine);
        }
        // Other paths get null. serve routes such upgrade requests to plain HTTP so this null
        // never reaches NanoWSD.
        return null;
    }

    @Override
    public Response serve(IHTTPSession session) {
        // NanoWSD fails on the null socket that openWebSocket gives another path.
        if (isWebsocketRequested(session) && !"/ws/chat".equals(session.getUri())) {
            return serveHttp(session);
        }
        return super.serve(session);
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        try {
            String uri = session.getUri();
            Method method = session.getMethod();
            if (Method.GET.equals(method) && "/api/health".equals(uri)) {
                return jsonResponse(engine.health());
            }
            if (Method.POST.equals(method) && "/api/chat".equals(uri)) {
                Map<String, String> body = new HashMap<>();
                // NanoHTTPD stores a non-form request body under "postData". A missing body
                // becomes an empty JSON object, which leads to the engine's idle prompt.
                session.parseBody(body);
                String raw = body.get("postData");
                JSONObject req = raw != null ? new JSONObject(raw) : new JSONObject();
                String msg = req.optString("message", "");
                return jsonResponse(engine.handleMessage(msg, null));
            }
            if (Method.GET.equals(method) && "/api/demo".equals(uri)) {
                // Same result as posting "demo" to /api/chat. No emitter is passed, so the demo's
                // progress lines are not sent anywhere.
                return jsonResponse(engine.handleMessage("demo", null));
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found");
        } catch (Exception e) {
            // Invalid JSON bodies and any other exception become a 500 response whose body is the
            // exception message.
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.getMessage());
        }
    }

    static Response jsonResponse(JSONObject obj) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", obj.toString());
    }
}
