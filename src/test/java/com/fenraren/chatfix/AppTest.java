/*
 * Tests the local server through AppHost: health, 404 for unknown HTTP and WebSocket paths,
 * restart after a port clash, chat before any vehicle or adapter is set, the demo, and the order
 * of WebSocket frames.
 */
package com.fenraren.chatfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppTest extends AppHost {

    @Test
    public void startServesHealthAndAnswersUnknownPathsWith404() throws Exception {
        JSONObject health = new JSONObject(http("/api/health", null).substring(4));
        // Joins five health fields into one string, so a single assert checks them all.
        assertEquals("tcw2-chat-fix-android 1.0.1-beta 3 true disconnected", health.getString("service") + " "
                + health.getString("version") + " " + health.getInt("version_code") + " " + health.getBoolean("ok")
                + " " + health.getString("status"));
        assertEquals("404 Not found", http("/api/nothing", null));
        // An unknown WebSocket path fails the handshake, and its 404 is read from the
        // WebSocketHandshakeException cause.
        assertEquals(404, (int) HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:8765/ws/other"), new WebSocket.Listener() {})
                .handle((ws, e) -> ((WebSocketHandshakeException) e.getCause()).getResponse().statusCode()).join());
        Tcw2LocalServer.stopServer();
        // While port 8765 is held, start must throw IOException; once the port is freed, a second
        // start must serve again.
        try (ServerSocket held = new ServerSocket(8765)) {
            assertThrows(IOException.class, () -> Tcw2LocalServer.start(RuntimeEnvironment.getApplication()));
        }
        Tcw2LocalServer.start(RuntimeEnvironment.getApplication());
        assertEquals("404 Not found", http("/api/nothing", null));
    }

    @Test
    public void chatAnswersBeforeAnyAdapter() throws Exception {
        // Blank input gets the opening prompt.
        assertEquals("Tell me the vehicle, then say connect or read codes.", chat("  ").getString("reply"));
        // 1995 is before the 1996 cutoff in setVehicleFromText, so no vehicle is set and the
        // intent stays idle.
        assertEquals("idle", chat("1995 Ford Taurus").getString("intent"));
        assertEquals("help", chat("help").getString("intent"));
        // Adapter requests made before a vehicle is set ask for one instead.
        assertEquals("What vehicle are we working on?", chat("read codes").getString("reply"));
        assertEquals("What vehicle? e.g. 2006 Jeep Liberty", chat("connect wifi").getString("reply"));
        assertEquals("generic_obd2", chat("2015 Honda Civic").getJSONObject("session").getString("vehicle_profile"));
        assertEquals("jeep_liberty_2006", chat("2006 Jeep Liberty").getJSONObject("session").getString("vehicle_profile"));
        // With a vehicle set but no connect, requireAdapter's message becomes the reply.
        assertEquals("No adapter connected. Say connect first.", chat("live data").getString("reply"));
        assertEquals("walkthrough", chat("walkthrough").getString("intent"));
    }

    @Test
    public void demoOverChatApiAndWebSocket() throws Exception {
        // The demo returns four tool results without any adapter.
        assertEquals(4, chat("demo").getJSONArray("tool_results").length());
        assertTrue(http("/api/demo", null).startsWith("200 {\"reply\":\"Demo mode"));
        List<JSONObject> frames = ws("{\"message\":\"demo\"}");
        assertEquals("Demo — Jeep Liberty", frames.get(0).getString("text"));
        // Frame 6 is the demo's final answer, after its status frames.
        assertEquals("demo", frames.get(6).getString("intent"));
    }

    @Test
    public void webSocketSendsStatusThenCompleteAndAnErrorForABadFrame() throws Exception {
        // The second, non-JSON frame must get an error frame on the same socket.
        List<JSONObject> frames = ws("{\"message\":\"help\"}", "not json");
        assertEquals("Understanding request…", frames.get(0).getString("text"));
        assertEquals("complete help", frames.get(1).getString("type") + " " + frames.get(1).getString("intent"));
        assertEquals("error", frames.get(2).getString("type"));
    }
}
