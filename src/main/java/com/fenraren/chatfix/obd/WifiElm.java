package com.fenraren.chatfix.obd;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/** ELM327 over WiFi — an OBD-WiFi dongle broadcasts its own AP
 *  (then 192.168.0.10:35000) or sits on the car's LAN. */
public class WifiElm extends ElmIo {

    public static final int DEFAULT_PORT = 35000;
    public static final String DEFAULT_HOST = "192.168.0.10";

    private final String host;
    private final int port;
    private Socket socket;

    public WifiElm(String host, int port) {
        this.host = (host != null) ? host : DEFAULT_HOST;
        this.port = (port > 0) ? port : DEFAULT_PORT;
    }

    /** Quick reachability probe. */
    public static boolean ping(String host, int port) {
        // Try-with-resources closes the probe socket; any failure, including a timeout, yields
        // false.
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), 2000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void open() throws Exception {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), 5000);
        // With this read timeout, blocking reads on in() give up after 200 ms with a
        // SocketTimeoutException instead of hanging.
        socket.setSoTimeout(200);
        Thread.sleep(300);
        drain();
    }

    /**
     * Any exception, including a null socket before open, is rethrown unchecked.
     */
    @Override protected InputStream in() {
        try { return socket.getInputStream(); } catch (Exception e) { throw new RuntimeException(e); }
    }
    @Override protected OutputStream out() {
        try { return socket.getOutputStream(); } catch (Exception e) { throw new RuntimeException(e); }
    }
    @Override public void close() {
        try { if (socket != null) socket.close(); } catch (Exception ignored) {}
        socket = null;
    }
    @Override public boolean isOpen() { return socket != null && socket.isConnected() && !socket.isClosed(); }
    @Override public String label() { return "wifi://" + host + ":" + port; }
}
