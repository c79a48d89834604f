/*
 * Opens an RFCOMM socket to a bonded Bluetooth device and hands its streams to ElmIo, which
 * handles each command exchange. Call open before send. close drops the socket, after which isOpen
 * reports false.
 */
package com.fenraren.chatfix.obd;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/** ELM327 on a bonded Bluetooth device, over the serial-port profile. */
public class BtElm extends ElmIo {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private BluetoothSocket socket;
    private InputStream in;
    private OutputStream out;

    public BtElm(BluetoothDevice device) { this.device = device; }

    public void open() throws Exception {
        socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        socket.connect();
        in = socket.getInputStream();
        out = socket.getOutputStream();
        // Waits briefly after connecting, then drain discards anything the adapter sent unasked
        // before the first command.
        Thread.sleep(300);
        drain();
    }

    @Override protected InputStream in() { return in; }
    @Override protected OutputStream out() { return out; }
    @Override public void close() {
        // Errors from close are ignored, and the socket reference is cleared either way.
        try { if (socket != null) socket.close(); } catch (Exception ignored) {}
        socket = null;
    }
    @Override public boolean isOpen() { return socket != null && socket.isConnected(); }
    @Override public String label() { return "bt://" + device.getAddress(); }
}
