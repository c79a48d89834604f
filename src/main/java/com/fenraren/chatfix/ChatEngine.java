/*
 * Turns free-text chat messages into actions on an ObdSession and packages each answer as a JSON
 * object with four keys: a reply, a "tool_results" array of typed cards, an intent label and a
 * session snapshot. handleMessage first offers the text to the session as a vehicle description.
 * It then classifies the text with ordered keyword checks and sends it to a connect, tool,
 * adapter-list, demo or walkthrough handler. Each handler turns a session result into one card,
 * and the result's "text" becomes the reply. Demo builds its cards from fixed mock results
 * instead. The engine keeps no state of its own beyond the session.
 */
package com.fenraren.chatfix;

import android.content.Context;

import com.fenraren.chatfix.obd.ObdSession;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offline chat handler that maps user messages to OBD session actions.
 */
public final class ChatEngine {

    /**
     * Receives short progress lines before a result is ready. Every caller here checks for null,
     * so passing null simply suppresses progress output, as the HTTP routes do.
     */
    public interface StatusEmitter {
        void emit(String text);
    }

    private final ObdSession session;

    public ChatEngine(Context ctx) {
        this.session = ObdSession.get(ctx);
    }

    /**
     * Builds on the current session snapshot and adds fixed service fields, including a
     * "bypass_paywall" flag set to true. If a put fails, the fields added before it are kept and
     * the object is still returned.
     */
    public JSONObject health() {
        JSONObject h = session.snapshot();
        try {
            h.put("ok", true);
            h.put("service", "tcw2-chat-fix-android");
            h.put("version", "1.0.1-beta");
            h.put("version_code", 3);
            h.put("bypass_paywall", true);
        } catch (Exception ignored) {}
        return h;
    }

    public JSONObject handleMessage(String message, StatusEmitter emit) {
        // Null and whitespace-only messages both reach the idle prompt below.
        String text = message != null ? message.trim() : "";
        if (text.isEmpty()) {
            return reply("Tell me the vehicle, then say connect or read codes.", null, "idle");
        }

        // Called for every non-empty message before intent matching. Its non-null return is shown
        // only when no intent matches; a matched intent replaces it with that intent's reply.
        String vehicleReply = session.setVehicleFromText(text);
        String intent = matchIntent(text);
        if (intent == null) {
            if (vehicleReply != null) {
                return reply(vehicleReply + "\n\nPlug in adapter, key ON, say connect.", null, "set_vehicle");
            }
            return reply("Say connect, read codes, live data, readiness, walkthrough, or demo.", null, "idle");
        }

        switch (intent) {
            case "demo":
                return demoPayload(emit);
            case "walkthrough":
                return walkthroughPayload();
            case "connect":
                // Of the intents, only connect checks for a vehicle here. The four tool intents
                // check inside handleTool. Demo, walkthrough, list_adapters, disconnect and help
                // run without a vehicle.
                if (!session.vehicleIsSet()) {
                    return reply("What vehicle? e.g. 2006 Jeep Liberty", null, "vehicle_needed");
                }
                return handleConnect(text, emit);
            case "read_codes":
                return handleTool("read_codes", emit);
            case "clear_codes":
                return handleTool("clear_codes", emit);
            case "list_adapters":
                return handleListAdapters();
            case "live":
                return handleTool("live_snapshot", emit);
            case "readiness":
                return handleTool("readiness", emit);
            case "disconnect":
                return wrap(
                        session.disconnect().optString("text"),
                        new JSONArray().put(cardDisconnect()),
                        "disconnect");
            case "help":
                return reply(
                        "Vehicle first, then connect. WiFi: join dongle hotspot. BT: pair in Settings. USB: OTG cable.\n"
                                + "Say list adapters, read codes, clear codes, live data, readiness, walkthrough, demo.",
                        new JSONArray().put(helpCard()),
                        "help");
            // matchIntent returns only the names handled above or null, so the shown code does not
            // reach this branch.
            default:
                return reply("Try connect, read codes, or walkthrough.", null, "idle");
        }
    }

    private JSONObject handleConnect(String text, StatusEmitter emit) {
        String prefer = null;
        // Keywords are checked in order: wifi, then bluetooth or " bt", then usb. So "wifi or usb"
        // prefers wifi. With no keyword, prefer stays null and the choice is left to the session.
        String tl = text.toLowerCase(Locale.US);
        if (tl.contains("wifi")) prefer = "wifi://";
        else if (tl.contains("bluetooth") || tl.contains(" bt")) prefer = "bt://";
        else if (tl.contains("usb")) prefer = "usb://";

        if (emit != null) emit.emit("Searching adapters…");
        // The emitter is passed on as a method reference, or as null when there is none, so the
        // session can report progress while it connects.
        JSONObject result = session.connect(prefer, emit != null ? emit::emit : null);
        // connectCard reads Port and Protocol from a snapshot taken after connect returns, so they
        // show the state that connect left behind.
        return wrap(result.optString("text"), new JSONArray().put(connectCard(result)), "connect");
    }

    /**
     * Any tool name other than the three tested explicitly falls through to readiness. Exceptions
     * from the session calls become an "error" reply carrying the exception message.
     */
    private JSONObject handleTool(String tool, StatusEmitter emit) {
        if (!session.vehicleIsSet()) {
            return reply("What vehicle are we working on?", null, "vehicle_needed");
        }
        try {
            if ("read_codes".equals(tool)) {
                if (emit != null) emit.emit("Reading trouble codes…");
                JSONObject result = session.readCodes();
                return wrap(result.optString("text"), new JSONArray().put(dtcCard(result)), "read_codes");
            }
            if ("live_snapshot".equals(tool)) {
                if (emit != null) emit.emit("Live snapshot…");
                JSONObject result = session.liveSnapshot();
                return wrap(result.optString("text"), new JSONArray().put(liveCard(result)), "live_snapshot");
            }
            if ("clear_codes".equals(tool)) {
                if (emit != null) emit.emit("Clearing trouble codes…");
                JSONObject result = session.clearCodes();
                return wrap(result.optString("text"), new JSONArray().put(clearCard(result)), "clear_codes");
            }
            if (emit != null) emit.emit("Checking readiness…");
            JSONObject result = session.readiness();
            return wrap(result.optString("text"), new JSONArray().put(readinessCard(result)), "readiness");
        } catch (Exception e) {
            // If the exception has no message, the "reply" key is left out, because org.json drops
            // null values on put.
            return reply(e.getMessage(), null, "error");
        }
    }

    private JSONObject handleListAdapters() {
        JSONObject result = session.listAdapters();
        return wrap(result.optString("text"), new JSONArray().put(adaptersCard(result)), "list_adapters");
    }

    /**
     * Emits five fixed progress lines and then builds four cards from mock results. The demo never
     * calls the session's connect or read methods.
     */
    private JSONObject demoPayload(StatusEmitter emit) {
        if (emit != null) {
            for (String step : new String[]{"Vehicle locked", "COM4 @ 115200", "Bus ISO9141-2", "Reading codes…", "Live snapshot…"}) {
                emit.emit(step);
            }
        }
        JSONArray cards = new JSONArray();
        try {
            JSONObject mockSession = new JSONObject();
            mockSession.put("status", "connected");
            mockSession.put("bus_ok", true);
            mockSession.put("protocol", "ISO9141-2 (Chrysler)");
            mockSession.put("port", "COM4");
            mockSession.put("vehicle_profile", "jeep_liberty_2006");
            mockSession.put("vehicle_label", "2002-2007 Jeep Liberty (KJ)");

            // Only the connect card's ok flag and Status row come from the mock. connectCard still
            // reads its Port and Protocol rows from the real session snapshot.
            cards.put(connectCard(mockConnect()));
            cards.put(dtcCard(mockCodes()));
            cards.put(liveCard(mockLive()));
            cards.put(readinessCard(mockReady()));

            JSONObject out = wrap(
                    "Demo mode — mock Jeep Liberty. Say connect for your real adapter.",
                    cards,
                    "demo");
            // Replaces the real snapshot that wrap stored under "session" with the mock session.
            // Callers therefore see the mock vehicle and port in the session data.
            out.put("session", mockSession);
            return out;
        } catch (Exception e) {
            return reply("Demo failed.", null, "demo");
        }
    }

    /**
     * Unlike wrap's output, this object has "intro" and an empty "steps" array but no
     * "tool_results" or "session" keys.
     */
    private JSONObject walkthroughPayload() {
        try {
            JSONObject w = new JSONObject();
            w.put("reply", "Mock walkthrough — bundled offline steps.");
            w.put("intro", "Mock walkthrough starting — sit back and watch the chat.");
            w.put("intent", "walkthrough");
            w.put("steps", new JSONArray());
            return w;
        } catch (Exception e) {
            return reply("Walkthrough unavailable.", null, "walkthrough");
        }
    }

    /**
     * The first match wins, so the order of checks decides overlapping phrases. For example, "show
     * me how to read codes" becomes walkthrough, and "read codes over wifi" becomes read_codes
     * because connect is tested last. The \b anchors require whole words, while "help" and
     * "disconnect" match as plain substrings.
     */
    private String matchIntent(String message) {
        String m = message.toLowerCase(Locale.US).trim();
        if (Pattern.compile("\\b(walkthrough|walk thru|tour|show me how)\\b").matcher(m).find()) {
            return "walkthrough";
        }
        if (Pattern.compile("\\b(demo|mock session|sample data)\\b").matcher(m).find()
                || "preview".equals(m)) {
            return "demo";
        }
        // A substring test, so any word containing "help", such as "helpful", selects help ahead
        // of every later intent.
        if (m.contains("help")) return "help";
        if (m.contains("disconnect")) return "disconnect";
        if (Pattern.compile("\\b(readiness|monitors|im ready|smog)\\b").matcher(m).find()) return "readiness";
        if (Pattern.compile("\\b(live data|live snapshot|live pid|gauges)\\b").matcher(m).find()) return "live";
        if (Pattern.compile("\\b(read codes|trouble codes|dtc|check engine)\\b").matcher(m).find()) return "read_codes";
        if (Pattern.compile("\\b(clear codes|erase codes|reset codes|delete codes)\\b").matcher(m).find()) return "clear_codes";
        if (Pattern.compile("\\b(list adapters|list ports|show adapters|find adapter)\\b").matcher(m).find()) return "list_adapters";
        if (Pattern.compile("\\b(connect|plug in|pair|hook up|bluetooth|wifi|usb)\\b").matcher(m).find()) return "connect";
        return null;
    }

    /**
     * Gives every handler result the same four keys. The snapshot is taken at this point, after
     * the action has run, so it shows the updated session. A null tools array becomes an empty
     * one.
     */
    private JSONObject wrap(String reply, JSONArray tools, String intent) {
        JSONObject o = new JSONObject();
        try {
            o.put("reply", reply);
            o.put("tool_results", tools != null ? tools : new JSONArray());
            o.put("intent", intent);
            o.put("session", session.snapshot());
        } catch (Exception ignored) {}
        return o;
    }

    /**
     * Same as wrap. Used for answers that are text-only or are not results of a session action.
     */
    private JSONObject reply(String reply, JSONArray tools, String intent) {
        return wrap(reply, tools, intent);
    }

    /**
     * Cards share "type", "title" and "ok". The rows are two-element [label, value] arrays built
     * by row. A missing port or protocol shows as "—".
     */
    private JSONObject connectCard(JSONObject result) {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "connect");
            c.put("title", "Adapter connect");
            c.put("ok", result.optBoolean("ok"));
            JSONArray rows = new JSONArray();
            rows.put(row("Status", result.optString("text")));
            rows.put(row("Port", session.snapshot().optString("port", "—")));
            rows.put(row("Protocol", session.snapshot().optString("protocol", "—")));
            c.put("rows", rows);
        } catch (Exception ignored) {}
        return c;
    }

    private JSONObject dtcCard(JSONObject result) {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "dtc");
            c.put("title", "Trouble codes");
            c.put("ok", result.optBoolean("ok"));
            // optJSONObject gives null when "data" is missing or is not an object, and putting
            // null omits the key from the card.
            c.put("data", result.optJSONObject("data"));
        } catch (Exception ignored) {}
        return c;
    }

    private JSONObject liveCard(JSONObject result) {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "live");
            c.put("title", "Live snapshot");
            c.put("ok", result.optBoolean("ok"));
            // Live data is an array of rows, unlike the object used by the dtc and readiness
            // cards.
            c.put("data", result.optJSONArray("data"));
        } catch (Exception ignored) {}
        return c;
    }

    private JSONObject readinessCard(JSONObject result) {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "readiness");
            c.put("title", "Readiness");
            c.put("ok", result.optBoolean("ok"));
            c.put("data", result.optJSONObject("data"));
        } catch (Exception ignored) {}
        return c;
    }

    private JSONObject clearCard(JSONObject result) {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "clear");
            c.put("title", "Clear codes");
            c.put("ok", result.optBoolean("ok"));
            JSONArray rows = new JSONArray();
            rows.put(row("Result", result.optString("text")));
            c.put("rows", rows);
        } catch (Exception ignored) {}
        return c;
    }

    /**
     * Marks each adapter with ✓ or ✗ only when "reachable" is present and not null. For example,
     * {label:"A", tag:"x", reachable:false} becomes ["A","x ✗"], and a missing label shows as "?".
     * If any list element is not an object, getJSONObject throws, and the card is returned without
     * "rows".
     */
    private JSONObject adaptersCard(JSONObject result) {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "adapters");
            c.put("title", "Available adapters");
            c.put("ok", true);
            JSONArray rows = new JSONArray();
            JSONArray list = result.optJSONArray("adapters");
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject a = list.getJSONObject(i);
                    String reach = "";
                    if (!a.isNull("reachable")) {
                        reach = a.optBoolean("reachable") ? " ✓" : " ✗";
                    }
                    rows.put(row(a.optString("label", "?"), a.optString("tag", "") + reach));
                }
            }
            c.put("rows", rows);
        } catch (Exception ignored) {}
        return c;
    }

    private JSONObject cardDisconnect() {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "disconnect");
            c.put("title", "Disconnected");
            c.put("ok", true);
        } catch (Exception ignored) {}
        return c;
    }

    private JSONObject helpCard() {
        JSONObject c = new JSONObject();
        try {
            c.put("type", "help");
            c.put("title", "Commands");
            c.put("ok", true);
        } catch (Exception ignored) {}
        return c;
    }

    /**
     * Builds one two-element [label, value] row.
     */
    private JSONArray row(String k, String v) throws Exception {
        JSONArray r = new JSONArray();
        r.put(k);
        r.put(v);
        return r;
    }

    private JSONObject mockConnect() throws Exception {
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("text", "Connected on ISO9141-2 (Chrysler)");
        o.put("bus_ok", true);
        return o;
    }

    /**
     * Holds two stored codes, each with a description line, and a single "(none)" pending line.
     * This is the same shape dtcCard passes through as "data".
     */
    private JSONObject mockCodes() throws Exception {
        JSONObject data = new JSONObject();
        data.put("stored", new JSONArray().put("P0404").put("P0113"));
        data.put("stored_lines", new JSONArray().put("P0404 EGR").put("P0113 IAT"));
        data.put("pending_lines", new JSONArray().put("(none)"));
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("data", data);
        return o;
    }

    private JSONObject mockLive() throws Exception {
        JSONArray rows = new JSONArray();
        rows.put(liveRow("Engine RPM", 812, "rpm"));
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("data", rows);
        return o;
    }

    private JSONObject mockReady() throws Exception {
        JSONObject data = new JSONObject();
        data.put("mil_on", true);
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("data", data);
        return o;
    }

    /**
     * Makes one live row with label, numeric value and unit, the shape liveCard expects inside its
     * "data" array.
     */
    private JSONObject liveRow(String label, double val, String unit) throws Exception {
        JSONObject r = new JSONObject();
        r.put("label", label);
        r.put("value", val);
        r.put("unit", unit);
        return r;
    }
}
