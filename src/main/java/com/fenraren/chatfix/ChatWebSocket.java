/*
 * Serves one chat connection over a WebSocket. Each incoming text frame must be JSON with a
 * "message" field. Status frames go out first, then one "complete" frame that copies the engine's
 * reply, tool results, session and intent. A failure anywhere sends an "error" frame instead. The
 * lifecycle callbacks other than onMessage do nothing.
 */
package com.fenraren.chatfix;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.io.IOException;

import org.json.JSONObject;

public class ChatWebSocket extends NanoWSD.WebSocket {

    private final ChatEngine engine;

    public ChatWebSocket(NanoHTTPD.IHTTPSession handshake, ChatEngine engine) {
        super(handshake);
        this.engine = engine;
    }

    @Override
    protected void onOpen() {}

    @Override
    protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {}

    @Override
    protected void onMessage(NanoWSD.WebSocketFrame message) {
        try {
            JSONObject msg = new JSONObject(message.getTextPayload());
            String text = msg.optString("message", "");
            // The first status frame is chosen here, before the engine runs. A message of exactly
            // "demo", in any case and after trimming, gets the demo label.
            if ("demo".equalsIgnoreCase(text.trim())) {
                sendStatus("Demo — Jeep Liberty");
            } else {
                sendStatus("Understanding request…");
            }

            // sendStatus serves as the emitter, so the engine's progress lines arrive as status
            // frames on this socket before the complete frame.
            JSONObject out = engine.handleMessage(text, this::sendStatus);
            JSONObject complete = new JSONObject();
            complete.put("type", "complete");
            complete.put("reply", out.optString("reply"));
            // Keys missing from the engine output are dropped from the frame. For walkthrough this
            // removes tool_results and session, and its "intro" and "steps" are not copied.
            complete.put("tool_results", out.optJSONArray("tool_results"));
            complete.put("session", out.optJSONObject("session"));
            complete.put("intent", out.optString("intent"));
            if (out.has("demo_steps")) {
                complete.put("demo_steps", out.optJSONArray("demo_steps"));
            }
            send(complete.toString());
        } catch (Exception e) {
            try {
                JSONObject err = new JSONObject();
                err.put("type", "error");
                err.put("message", e.getMessage());
                send(err.toString());
            } catch (Exception ignored) {}
        }
    }

    private void sendStatus(String text) {
        try {
            JSONObject st = new JSONObject();
            st.put("type", "status");
            st.put("text", text);
            send(st.toString());
        } catch (Exception ignored) {}
    }

    @Override
    protected void onPong(NanoWSD.WebSocketFrame pong) {}

    @Override
    protected void onException(IOException exception) {}
}
