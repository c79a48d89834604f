/*
 * Drives the running app through its chat API and WebSocket against Elm327StandIn adapters on
 * WiFi, Bluetooth and USB, and checks the replies that ObdSession decodes. Each test sets the Jeep
 * Liberty profile first, because connect asks for a vehicle when none is set.
 */
package com.fenraren.chatfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenraren.chatfix.stubs.HardwareStandIns;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class AdapterJobsTest extends AppHost {

    private static JSONObject data(String message) throws Exception {
        // Returns the first tool result of a chat reply.
        return chat(message).getJSONArray("tool_results").getJSONObject(0);
    }

    @Test
    public void wifiConnectionRunsEveryToolThenDisconnects() throws Exception {
        chat("2006 Jeep Liberty");
        String port = "wifi://127.0.0.1:" + wifi.getLocalPort();
        // Over the WebSocket, frame 2 must be the progress line for the WiFi tag and frame 3 the
        // answer whose session shows ISO 9141-2.
        List<JSONObject> frames = ws("{\"message\":\"connect wifi\"}");
        assertEquals("Trying " + port + "…", frames.get(2).getString("text"));
        assertTrue(frames.get(3).getJSONObject("session").toString().contains("\"protocol\":\"ISO 9141-2\",\"port\""));
        // The expected codes are the ones the Elm327StandIn on the WiFi socket reports.
        assertEquals("Stored: [P0404, P0113], pending: [P0442]", chat("read codes").getString("reply"));
        assertTrue(chat("live data").getString("reply").startsWith("Engine RPM 812 rpm, Vehicle speed 0 km/h, Coolant temp 88 °C"));
        assertTrue(chat("readiness").toString().contains("MIL on, 2 code(s).\",\"tool_results\":[{\"type\":\"readiness\","
                + "\"title\":\"Readiness\",\"ok\":true,\"data\":{\"mil_on\":true,\"dtc_count\":2"));
        // After clearing, a fresh read must show "(none)" for the stored codes.
        assertTrue(data("clear codes").getBoolean("ok"));
        assertEquals("[\"(none)\"]", data("read codes").getJSONObject("data").getJSONArray("stored_lines").toString());
        assertEquals("disconnected", chat("disconnect").getJSONObject("session").getString("status"));
    }

    @Test
    public void listsEveryAdapterAndFailsPlainlyWhenTheDongleIsSilent() throws Exception {
        chat("2006 Jeep Liberty");
        String port = "wifi://127.0.0.1:" + wifi.getLocalPort();
        // The WiFi row carries a check mark when the ping reached the listener; the replace undoes
        // JSON's escaped slashes.
        assertEquals("[[\"WiFi OBD dongle\",\"" + port + " ✓\"],[\"OBDII\",\"bt://00:1D:A5:00:12:34\"],"
                + "[\"OBD-II USB cable\",\"usb:///dev/bus/usb/001/002\"]]",
                data("list adapters").getJSONArray("rows").toString().replace("\\/", "/"));
        // With the listener closed, the WiFi attempt fails and its tag line follows "Could not
        // connect:".
        wifi.close();
        assertTrue(chat("connect wifi").getString("reply").startsWith("Could not connect:\n" + port + ": "));
    }

    @Test
    public void bluetoothConnectionReadsTheDevicesCodes() throws Exception {
        // Changes a stored code on the Bluetooth side only, so the read proves the codes came from
        // that device.
        bluetoothElm.stored.set(0, "U0100");
        chat("2006 Jeep Liberty");
        assertEquals("bt://00:1D:A5:00:12:34", chat("connect bluetooth").getJSONObject("session").getString("port"));
        assertEquals("Stored: [U0100, P0113], pending: [P0442]", chat("read codes").getString("reply"));
    }

    @Test
    public void usbAsksPermissionThenConnects() throws Exception {
        usbElm.rpm = 1500;
        chat("2006 Jeep Liberty");
        // The first USB connect must ask for permission exactly once; the second connect must
        // succeed.
        assertTrue(chat("connect usb").getString("reply").endsWith("USB permission needed — tap Allow, then say connect again"));
        assertEquals(1, HardwareStandIns.usbPermissionRequests.size());
        assertEquals("usb:///dev/bus/usb/001/002", chat("connect usb").getJSONObject("session").getString("port"));
        // The rpm set on usbElm must come back as the first live row.
        assertEquals(1500, data("live data").getJSONArray("data").getJSONObject(0).getInt("value"));
    }
}
