/*
 * Finds the first USB-serial adapter, asks for USB permission if it is missing, and opens that
 * adapter's first port at 115200 baud, 8 data bits, 1 stop bit, no parity. Each send clears stale
 * input, writes the command ending in a carriage return, and reads until the '>' prompt or the
 * deadline. The shared port field is null until open succeeds, so open must complete before send.
 * Close sets it back to null.
 */
package com.fenraren.chatfix.obd;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * ELM327 over a USB OBD cable. Android exposes serial dongles as USB-serial;
 * usb-serial-for-android handles the driver. The port is opened at 115200 baud.
 *
 * Needs a USB permission grant before the cable can be opened.
 */
public class UsbElm implements ElmTransport {

    /**
     * Holds the application context, so a long-lived transport does not keep an Activity alive.
     */
    private final Context context;
    private UsbSerialPort port;
    /**
     * Placeholder until open replaces it with the device name.
     */
    private String label = "usb://otg";

    public UsbElm(Context context) { this.context = context.getApplicationContext(); }

    public void open() throws Exception {
        UsbManager um = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (um == null) throw new Exception("USB not available");
        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(um);
        if (drivers.isEmpty()) throw new Exception("No USB serial OBD adapter found");
        // Only the first detected adapter is used; any others attached are ignored.
        UsbSerialDriver driver = drivers.get(0);
        UsbDevice device = driver.getDevice();
        // Without a grant, the system permission dialog is shown and open fails; the user must
        // call open again after tapping Allow.
        if (!um.hasPermission(device)) {
            PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                    new Intent("com.fenraren.chatfix.USB_PERMISSION"),
                    PendingIntent.FLAG_IMMUTABLE);
            um.requestPermission(device, pi);
            throw new Exception("USB permission needed — tap Allow, then say connect again");
        }
        // On a multi-port adapter, only port 0 is used.
        port = driver.getPorts().get(0);
        port.open(um.openDevice(device));
        port.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
        label = "usb://" + device.getDeviceName();
        // Pauses briefly, then discards whatever the adapter emitted on opening so it cannot
        // prefix the first reply.
        Thread.sleep(300);
        drain();
    }

    @Override
    public String send(String command, float timeoutSec) throws Exception {
        // Clearing stale bytes first makes the reply belong to this command. The drain always
        // waits out its full 200 ms window.
        drain();
        port.write((command + "\r").getBytes(StandardCharsets.US_ASCII), 2000);
        // For example, a timeoutSec of 1.5 gives a deadline 1500 ms from now.
        return readUntilPrompt(System.currentTimeMillis() + (long)(timeoutSec * 1000));
    }

    /**
     * Reads and throws away data for a fixed 200 ms window; only time ends the loop, not silence.
     */
    private void drain() throws Exception {
        byte[] buf = new byte[256];
        long end = System.currentTimeMillis() + 200;
        while (System.currentTimeMillis() < end) {
            int n = port.read(buf, 200);
            if (n <= 0) Thread.sleep(15);
        }
    }

    /**
     * Stops at '>', at the deadline, or once 4096 characters have accumulated. On timeout it
     * returns whatever partial text arrived, possibly empty.
     */
    private String readUntilPrompt(long deadline) throws Exception {
        StringBuilder sb = new StringBuilder();
        byte[] buf = new byte[64];
        while (System.currentTimeMillis() < deadline && sb.length() < 4096) {
            int n = port.read(buf, 200);
            if (n <= 0) { Thread.sleep(15); continue; }
            sb.append(new String(buf, 0, n, StandardCharsets.US_ASCII));
            if (sb.indexOf(">") >= 0) break;
        }
        return sb.toString().replace(">", "").trim();
    }

    @Override public void close() {
        // Close errors are swallowed and port is nulled either way, so calling close twice is
        // harmless.
        try { if (port != null) port.close(); } catch (Exception ignored) {}
        port = null;
    }

    @Override public boolean isOpen() { return port != null; }
    @Override public String label() { return label; }
}
