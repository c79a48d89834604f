/*
 * Holds one OBD session per application context and turns chat requests into ELM327 commands.
 * setVehicleFromText chooses a profile and its ATSP command. connect tries each listed adapter
 * until one answers ATZ, sends the setup commands and probes the bus with 0100. readCodes,
 * clearCodes, liveSnapshot and readiness each need an open transport. Every reply is built by
 * result as ok, text and one payload key. All public instance methods are synchronized, so a slow
 * adapter exchange holds up the other calls until it ends.
 */
package com.fenraren.chatfix.obd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** The app's one OBD session: the vehicle profile, the adapter link and the ELM327 requests. */
public final class ObdSession {

    /**
     * Matches a four-digit year, whitespace, then a name of one to three words whose first word
     * starts with a letter; for example, "2006 Jeep Liberty" gives the year 2006 and the name
     * "Jeep Liberty".
     */
    private static final Pattern VEHICLE =
            Pattern.compile("\\b(\\d{4})\\s+([A-Za-z][\\w-]*(?:\\s+[A-Za-z0-9][\\w-]*){0,2})");
    /**
     * Monitor names for bits 0-2 of readiness byte B.
     */
    private static final String[] CONTINUOUS = {"Misfire", "Fuel system", "Components"};
    /**
     * Names for bits 0-7 of bytes C and D when bit 3 of byte B is clear.
     */
    private static final String[] SPARK = {"Catalyst", "Heated catalyst", "EVAP", "Secondary air",
            "A/C refrigerant", "O2 sensor", "O2 sensor heater", "EGR"};
    /**
     * Names for bits 0-7 of bytes C and D when bit 3 of byte B is set; decodeReadiness skips the
     * null slots.
     */
    private static final String[] COMPRESSION = {"NMHC catalyst", "NOx/SCR", null, "Boost pressure",
            null, "Exhaust gas sensor", "PM filter", "EGR/VVT"};
    /**
     * Each row holds a mode 01 PID, its label and its unit; liveSnapshot queries them in this
     * order.
     */
    private static final String[][] LIVE = {
            {"0C", "Engine RPM", "rpm"}, {"0D", "Vehicle speed", "km/h"}, {"05", "Coolant temp", "°C"},
            {"0F", "Intake air temp", "°C"}, {"11", "Throttle position", "%"}, {"04", "Engine load", "%"}};

    /**
     * get creates a new session, with no profile set, whenever it is handed a different
     * application context.
     */
    private static ObdSession instance;

    private final Context context;
    private String profileId;
    private String profileLabel;
    private String protocolCommand;
    private ElmTransport transport;
    /**
     * Set by connect and cleared by closeTransport, together with busOk.
     */
    private String protocol;
    private boolean busOk;

    private ObdSession(Context context) { this.context = context; }

    public static synchronized ObdSession get(Context ctx) {
        Context app = ctx.getApplicationContext();
        // Compares application contexts, so any Activity or Service of one application gets the
        // same instance.
        if (instance == null || instance.context != app) instance = new ObdSession(app);
        return instance;
    }

    public synchronized JSONObject snapshot() {
        JSONObject s = new JSONObject();
        // A transport that exists but reports not open counts as disconnected, and bus_ok,
        // protocol and port are then false or null.
        boolean open = transport != null && transport.isOpen();
        try {
            s.put("status", open ? "connected" : "disconnected");
            s.put("bus_ok", open && busOk);
            s.put("protocol", open ? protocol : null);
            s.put("port", open ? transport.label() : null);
            s.put("vehicle_profile", profileId);
            s.put("vehicle_label", profileLabel);
        } catch (Exception ignored) {}
        return s;
    }

    /** Sets the vehicle from a model year (1996 on) followed by its name; null when the text names none. */
    public synchronized String setVehicleFromText(String text) {
        Matcher m = VEHICLE.matcher(text);
        while (m.find()) {
            int year = Integer.parseInt(m.group(1));
            // Years outside 1996 to next year are skipped and the search moves on to the next
            // match; for example, "1995 Ford Taurus" returns null.
            if (year < 1996 || year > Calendar.getInstance().get(Calendar.YEAR) + 1) continue;
            String name = m.group(2);
            // Only a 2002-2007 Liberty gets the Jeep profile, with one id per year and ATSP3 for
            // ISO 9141-2. Any other year in range gets the generic profile and automatic search
            // with ATSP0.
            if (name.toLowerCase(Locale.US).contains("liberty") && year >= 2002 && year <= 2007) {
                profileId = "jeep_liberty_" + year;
                profileLabel = "2002-2007 Jeep Liberty (KJ)";
                protocolCommand = "ATSP3";
            } else {
                profileId = "generic_obd2";
                profileLabel = year + " " + name;
                protocolCommand = "ATSP0";
            }
            // Returns on the first year in range, so any later vehicle in the same text is
            // ignored.
            return "Vehicle set: " + profileLabel + ".";
        }
        return null;
    }

    public synchronized boolean vehicleIsSet() { return profileId != null; }

    public synchronized JSONObject connect(String prefer, Consumer<String> progress) {
        // Closes any earlier link first, so a connect that fails leaves the session disconnected.
        closeTransport();
        List<String> tags = new ArrayList<>();
        // Candidate tags keep the order of listAdapters: WiFi, then bonded Bluetooth, then USB
        // serial.
        JSONArray adapters = listAdapters().optJSONArray("adapters");
        for (int i = 0; i < adapters.length(); i++) tags.add(adapters.optJSONObject(i).optString("tag"));
        if (prefer != null && tags.stream().anyMatch(t -> t.startsWith(prefer))) {
            tags.removeIf(t -> !t.startsWith(prefer));
        }
        StringBuilder failures = new StringBuilder();
        for (String tag : tags) {
            if (progress != null) progress.accept("Trying " + tag + "…");
            try {
                open(tag);
                // An empty reply to the reset within 2.5 s throws, which moves the loop on to the
                // next tag.
                if (transport.send("ATZ", 2.5f).isEmpty()) throw new Exception("no answer from an ELM327");
                // Turns echo, linefeeds and headers off, then sends the profile's protocol
                // command; these replies are not checked.
                for (String cmd : new String[]{"ATE0", "ATL0", "ATH0", protocolCommand}) transport.send(cmd, 2.5f);
                // Whitespace is stripped first, so a reply of "41 00 BE 3E" still contains "4100".
                busOk = hex(transport.send("0100", 5f)).contains("4100");
                protocol = transport.send("ATDP", 2.5f);
                String text = (busOk ? "Connected on " + protocol : "No answer from the vehicle bus. Key ON?")
                        + " via " + transport.label();
                // Returns on the first adapter that answered ATZ, even when the bus stayed silent;
                // ok is then false, but the transport stays open.
                return result(busOk, text, "bus_ok", busOk);
            } catch (Exception e) {
                closeTransport();
                // Each failure adds a line of the form "tag: message", and the lines are shown
                // only if every tag fails.
                failures.append('\n').append(tag).append(": ").append(e.getMessage());
            }
        }
        return result(false, "Could not connect:" + failures, "bus_ok", false);
    }

    private void open(String tag) throws Exception {
        if (tag.startsWith("bt://")) {
            transport = new BtElm(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(tag.substring(5)));
            ((BtElm) transport).open();
        } else if (tag.startsWith("usb://")) {
            // The device name in a usb tag is not used; UsbElm gets only the context.
            transport = new UsbElm(context);
            ((UsbElm) transport).open();
        } else {
            // Any other tag counts as WiFi and uses the saved host and port, not the ones written
            // in the tag.
            transport = new WifiElm(wifiHost(), wifiPort());
            ((WifiElm) transport).open();
        }
    }

    public synchronized JSONObject readCodes() throws Exception {
        requireAdapter();
        // Mode 03 returns the stored codes under header 43, and mode 07 returns the pending ones
        // under header 47.
        List<String> stored = decodeCodes(transport.send("03", 5f), "43");
        List<String> pending = decodeCodes(transport.send("07", 5f), "47");
        JSONObject data = new JSONObject();
        data.put("stored", new JSONArray(stored));
        // The *_lines arrays show "(none)" in place of an empty list.
        data.put("stored_lines", new JSONArray(stored.isEmpty() ? List.of("(none)") : stored));
        data.put("pending", new JSONArray(pending));
        data.put("pending_lines", new JSONArray(pending.isEmpty() ? List.of("(none)") : pending));
        return result(true, "Stored: " + stored + ", pending: " + pending, "data", data);
    }

    /** SAE J2012 codes from mode 03/07 reply lines; padding 0000 and the count byte of CAN lines skipped. */
    static List<String> decodeCodes(String reply, String header) {
        List<String> codes = new ArrayList<>();
        // Each reply line is decoded separately.
        for (String line : reply.split("[\\r\\n]+")) {
            String h = hex(line);
            // Lines with another header, or with text that isn't hex such as NO DATA, are skipped.
            if (!h.startsWith(header) || !h.matches("[0-9A-F]+")) continue;
            h = h.substring(2);
            // After the mode byte, two leftover digits mark a CAN count byte. For example,
            // "430204040113" leaves "0204040113", ten digits; 10 % 4 = 2, so "02" is dropped.
            if (h.length() % 4 == 2) h = h.substring(2);
            for (int i = 0; i + 4 <= h.length(); i += 4) {
                int v = Integer.parseInt(h.substring(i, i + 4), 16);
                // The top two bits pick P, C, B or U, the next two give the first digit, and the
                // low 12 bits give three hex digits; for example, 0x0404 gives P0404 and 0xC100
                // gives U0100.
                if (v != 0) codes.add("PCBU".charAt(v >> 14) + String.format("%d%03X", (v >> 12) & 3, v & 0xFFF));
            }
        }
        return codes;
    }

    public synchronized JSONObject clearCodes() throws Exception {
        requireAdapter();
        // A positive mode 04 reply starts with 44; anything else, including NO DATA, counts as a
        // failure.
        boolean ok = hex(transport.send("04", 5f)).startsWith("44");
        return result(ok, ok ? "Trouble codes cleared, MIL off." : "The vehicle did not clear the codes.", null, null);
    }

    public synchronized JSONObject liveSnapshot() throws Exception {
        requireAdapter();
        JSONArray rows = new JSONArray();
        List<String> parts = new ArrayList<>();
        for (String[] pid : LIVE) {
            // RPM (0C) needs two data bytes; every other PID needs one.
            int[] b = pidBytes(transport.send("01" + pid[0], 2.5f), pid[0], "0C".equals(pid[0]) ? 2 : 1);
            // PIDs that get no usable answer are left out instead of failing the whole snapshot.
            if (b == null) continue;
            double value = pidValue(pid[0], b);
            rows.put(new JSONObject().put("label", pid[1]).put("value", value).put("unit", pid[2]));
            // numberToString writes a whole double without ".0", so 812.0 rpm reads as "812".
            parts.add(pid[1] + " " + JSONObject.numberToString(value) + " " + pid[2]);
        }
        // ok is true when at least one PID answered.
        return result(!parts.isEmpty(), parts.isEmpty() ? "No live data from the vehicle." : String.join(", ", parts),
                "data", rows);
    }

    /** The data bytes of a mode 01 reply to pid; null for NO DATA or too few bytes. */
    static int[] pidBytes(String reply, String pid, int needed) {
        String h = hex(reply);
        // Looks for 41 plus the PID anywhere in the stripped reply, which skips any echo in front
        // of it.
        int at = h.indexOf("41" + pid);
        if (at < 0) return null;
        // Keeps the hex right after the PID and cuts at the first character that isn't hex; for
        // example, "410C0CB0" leaves "0CB0".
        h = h.substring(at + 4).replaceAll("[^0-9A-F].*", "");
        // An odd trailing digit is dropped by the integer division.
        int[] b = new int[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b.length < needed ? null : b;
    }

    static double pidValue(String pid, int[] b) {
        switch (pid) {
            // RPM is (A*256+B)/4; for example, bytes 0C B0 give (12*256+176)/4 = 812.
            case "0C": return (b[0] * 256 + b[1]) / 4.0;
            // Temperatures are A minus 40; for example, 0x80 = 128 gives 88 °C.
            case "05": case "0F": return b[0] - 40;
            // Percent is A*100/255, rounded to one decimal; for example, A=64 gives 250.98 per
            // mille, rounded to 251, which is 25.1.
            case "11": case "04": return Math.round(b[0] * 1000 / 255.0) / 10.0;
            // Speed (0D), and any other PID, is the raw byte.
            default: return b[0];
        }
    }

    public synchronized JSONObject readiness() throws Exception {
        requireAdapter();
        // PID 01 must return all four bytes, A to D.
        int[] b = pidBytes(transport.send("0101", 2.5f), "01", 4);
        if (b == null) throw new Exception("The vehicle did not answer the readiness request.");
        JSONObject data = decodeReadiness(b);
        String text = "MIL " + (data.getBoolean("mil_on") ? "on" : "off") + ", " + data.getInt("dtc_count") + " code(s).";
        return result(true, text, "data", data);
    }

    /** PID 01 bytes A-D: MIL and code count, then each supported monitor (spark or compression ignition). */
    static JSONObject decodeReadiness(int[] b) throws Exception {
        JSONObject data = new JSONObject();
        // Bit 7 of A is the MIL and its low seven bits are the code count; for example, A=0x82
        // means MIL on with 2 codes.
        data.put("mil_on", (b[0] & 0x80) != 0);
        data.put("dtc_count", b[0] & 0x7F);
        JSONArray monitors = new JSONArray();
        for (int i = 0; i < 3; i++) {
            // Bits 0-2 of byte B mark a continuous monitor as supported, and bits 4-6 mark it as
            // incomplete; a clear bit means complete.
            if ((b[1] & (1 << i)) != 0) monitors.put(monitor(CONTINUOUS[i], (b[1] & (0x10 << i)) == 0));
        }
        // Bit 3 of byte B selects the compression-ignition names over the spark names.
        String[] names = (b[1] & 0x08) != 0 ? COMPRESSION : SPARK;
        for (int i = 0; i < 8; i++) {
            // Byte C marks support and byte D marks incompleteness for the same bit, and null
            // slots are never reported.
            if (names[i] != null && (b[2] & (1 << i)) != 0) monitors.put(monitor(names[i], (b[3] & (1 << i)) == 0));
        }
        data.put("monitors", monitors);
        return data;
    }

    private static JSONObject monitor(String name, boolean complete) throws Exception {
        return new JSONObject().put("name", name).put("complete", complete);
    }

    public synchronized JSONObject listAdapters() {
        JSONArray list = new JSONArray();
        String host = wifiHost();
        int port = wifiPort();
        // The WiFi entry is always listed, and its reachable value comes from WifiElm.ping;
        // Bluetooth and USB entries get null.
        addAdapter(list, "WiFi OBD dongle", "wifi://" + host + ":" + port, WifiElm.ping(host, port));
        try {
            // Any exception while listing bonded devices leaves the Bluetooth entries out.
            for (BluetoothDevice d : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                addAdapter(list, d.getName() != null ? d.getName() : "Bluetooth device", "bt://" + d.getAddress(), null);
            }
        } catch (Exception noBluetoothOrNoPermission) {
        }
        // Any exception during USB probing likewise leaves the USB entries out.
        try {
            UsbManager um = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            for (UsbSerialDriver d : UsbSerialProber.getDefaultProber().findAllDrivers(um)) {
                String name = d.getDevice().getProductName();
                // The USB tag carries the system device name of the driver's device.
                addAdapter(list, name != null ? name : "USB serial adapter", "usb://" + d.getDevice().getDeviceName(), null);
            }
        } catch (Exception noUsbHost) {
        }
        return result(true, list.length() + " adapter(s) found.", "adapters", list);
    }

    private static void addAdapter(JSONArray list, String label, String tag, Boolean reachable) {
        try {
            // A null reachable is stored as JSONObject.NULL, so the key is still present.
            list.put(new JSONObject().put("label", label).put("tag", tag).put("reachable", reachable == null ? JSONObject.NULL : reachable));
        } catch (Exception ignored) {}
    }

    public synchronized JSONObject disconnect() {
        // ok reports only whether a transport object existed, even if its link had already
        // dropped.
        boolean was = transport != null;
        closeTransport();
        return result(was, was ? "Disconnected." : "No adapter was connected.", null, null);
    }

    private void closeTransport() {
        if (transport != null) transport.close();
        transport = null;
        protocol = null;
        busOk = false;
    }

    private void requireAdapter() throws Exception {
        // Each adapter request checks this first, and the message comes back unchanged as the chat
        // reply.
        if (transport == null || !transport.isOpen()) throw new Exception("No adapter connected. Say connect first.");
    }

    private SharedPreferences prefs() {
        // This is the preferences file that AppHost writes wifi_host and wifi_port into.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    private String wifiHost() { return prefs().getString("wifi_host", WifiElm.DEFAULT_HOST); }

    private int wifiPort() { return prefs().getInt("wifi_port", WifiElm.DEFAULT_PORT); }

    /**
     * Removes all whitespace and upper-cases the rest; for example, "41 0c 0c b0\r" becomes
     * "410C0CB0".
     */
    private static String hex(String reply) { return reply.replaceAll("\\s", "").toUpperCase(Locale.US); }

    /**
     * A null key adds no payload; put failures are ignored, so a JSONObject is always returned.
     */
    private static JSONObject result(boolean ok, String text, String key, Object value) {
        JSONObject o = new JSONObject();
        try {
            o.put("ok", ok);
            o.put("text", text);
            if (key != null) o.put(key, value);
        } catch (Exception ignored) {}
        return o;
    }
}
