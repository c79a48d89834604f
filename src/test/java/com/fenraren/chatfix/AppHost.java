/*
 * Base class for the Robolectric tests. Before each test it opens a WiFi ELM listener, saves its
 * host and port where ObdSession reads them, attaches the Bluetooth and USB adapters and starts an
 * update server. It then launches MainActivity and creates the ObdService that the activity asked
 * to start, which brings up the local server. After each test the service is destroyed and both
 * servers close. http, chat and ws talk to that server on port 8765.
 */
package com.fenraren.chatfix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.fenraren.chatfix.stubs.Elm327StandIn;
import com.fenraren.chatfix.stubs.HardwareStandIns;
import com.fenraren.chatfix.stubs.UpdateServerStandIn;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Launches the app as Android would, after the stand-ins and the WiFi setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

    protected final Elm327StandIn bluetoothElm = new Elm327StandIn();
    protected final Elm327StandIn usbElm = new Elm327StandIn();
    protected ServerSocket wifi;
    protected UpdateServerStandIn updates;
    private ServiceController<ObdService> service;

    @Before
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The wifi.port system property fixes the port; 0 lets the system pick a free one.
        wifi = new Elm327StandIn().listen(Integer.getInteger("wifi.port", 0));
        // Uses commit rather than apply, so the values are on disk before the activity starts.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("wifi_host", "127.0.0.1").putInt("wifi_port", wifi.getLocalPort()).commit();
        HardwareStandIns.attach(app, bluetoothElm, usbElm);
        // A versionCode of 3 at launch produces no update dialog, as UpdateCheckTest's
        // same-version case expects.
        updates = new UpdateServerStandIn("{\"android\":{\"versionCode\":3}}");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric only records the start request, so the recorded intent is used to create the
        // service; without this step no local server would run.
        service = Robolectric.buildService(ObdService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @After
    public void shutDown() throws Exception {
        // Destroying the service stops the local server, so the next test's launch can start it on
        // port 8765 again.
        service.destroy();
        wifi.close();
        updates.stop();
    }

    /** GETs path, or POSTs json; returns "CODE BODY". */
    protected static String http(String path, String json) throws Exception {
        HttpRequest.Builder r = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8765" + path));
        if (json != null) r.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
        HttpResponse<String> res = HttpClient.newHttpClient().send(r.build(), HttpResponse.BodyHandlers.ofString());
        // Statuses that aren't 2xx come back as text rather than an exception; for example, "404
        // Not found".
        return res.statusCode() + " " + res.body();
    }

    protected static JSONObject chat(String message) throws Exception {
        // substring(4) drops the three-digit status code and its space.
        return new JSONObject(http("/api/chat", new JSONObject().put("message", message).toString()).substring(4));
    }

    /** Sends frames over one WebSocket; returns those back, up to each answer that is not a status. */
    protected static List<JSONObject> ws(String... frames) throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:8765/ws/chat"), new WebSocket.Listener() {
                    // Joins partial fragments until the last one completes a message.
                    private final StringBuilder text = new StringBuilder();

                    @Override public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                        text.append(data);
                        if (last) {
                            received.add(text.toString());
                            text.setLength(0);
                        }
                        // Asks for the next message; the listener receives nothing more until it
                        // does.
                        ws.request(1);
                        return null;
                    }
                }).join();
        List<JSONObject> out = new ArrayList<>();
        for (String frame : frames) {
            socket.sendText(frame, true).join();
            do {
                // Keeps reading while the last frame is a status, waiting up to 20 s for each
                // frame, so each sent frame yields its status frames plus one final answer.
                out.add(new JSONObject(received.poll(20, TimeUnit.SECONDS)));
            } while ("status".equals(out.get(out.size() - 1).getString("type")));
        }
        // abort drops the connection without a close handshake.
        socket.abort();
        return out;
    }
}
