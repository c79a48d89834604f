/*
 * Stand-in for an ELM327 OBD-II adapter on an ISO 9141-2 vehicle (a device, so a plain stand-in): replies
 * computed from a small vehicle state, each ending in the ">" prompt, fed directly or over TCP on loopback.
 */
package com.fenraren.chatfix.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Elm327StandIn {

    public final List<String> stored = new ArrayList<>(List.of("P0404", "P0113"));
    public final List<String> pending = new ArrayList<>(List.of("P0442"));
    public volatile int rpm = 812;
    public volatile int speed = 0;
    public volatile int coolant = 88;
    public volatile int intake = 31;
    /** PID 01 byte C: the monitors supported, and those not complete. */
    private int monitors = 0xE5;
    private int incomplete = 0x04;
    private boolean echo = true;
    private final StringBuilder line = new StringBuilder();

    /** Takes bytes that the app wrote; returns the replies to the commands that they complete. */
    public synchronized String feed(byte[] bytes, int off, int len) {
        StringBuilder out = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            char c = (char) (bytes[i] & 0xFF);
            if (c == '\r') {
                // An empty line gets NO DATA here, whereas an ELM327 repeats the last command when
                // it is sent a lone carriage return.
                String cmd = line.toString().trim();
                line.setLength(0);
                out.append(echo ? cmd + "\r" : "").append(reply(cmd.toUpperCase(Locale.US).replace(" ", ""))).append("\r\r>");
            } else if (c != '\n') {
                line.append(c);
            }
        }
        return out.toString();
    }

    private String reply(String cmd) {
        if (cmd.startsWith("AT")) {
            String at = cmd.substring(2);
            if (at.startsWith("E") || at.equals("Z")) echo = !at.equals("E0");
            if (at.equals("Z") || at.equals("I")) return "ELM327 v1.5";
            // Every other AT command answers OK here, while an ELM327 answers ? to a command it
            // does not know.
            return at.equals("DP") ? "ISO 9141-2" : "OK";
        }
        switch (cmd) {
            case "0100": return "41 00 88 1A 00 00";
            case "03": return frames("43", stored);
            case "07": return frames("47", pending);
            case "04":
                stored.clear();
                pending.clear();
                incomplete = monitors;
                return "44";
            case "0101": return "41 01" + hex((stored.isEmpty() ? 0 : 0x80) | stored.size(), 1)
                    + hex(0x07, 1) + hex(monitors, 1) + hex(incomplete, 1);
            case "0105": return "41 05" + hex(coolant + 40, 1);
            case "010C": return "41 0C" + hex(rpm * 4, 2);
            case "010D": return "41 0D" + hex(speed, 1);
            case "010F": return "41 0F" + hex(intake + 40, 1);
            default: return "NO DATA";
        }
    }

    /** ISO 9141-2 frames: three codes each, padded with 0000. */
    private static String frames(String mode, List<String> codes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i == 0 || i < codes.size(); i += 3) {
            sb.append(sb.length() > 0 ? "\r" : "").append(mode);
            for (int j = i; j < i + 3; j++) {
                String c = j < codes.size() ? codes.get(j) : null;
                sb.append(c == null ? " 00 00"
                        : hex(("PCBU".indexOf(c.charAt(0)) << 14) | Integer.parseInt(c.substring(1), 16), 2));
            }
        }
        return sb.toString();
    }

    private static String hex(long value, int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = bytes - 1; i >= 0; i--) sb.append(String.format(" %02X", (value >> (8 * i)) & 0xFF));
        return sb.toString();
    }

    /** Answers on a loopback TCP port (0 picks a free one) until the returned socket is closed. */
    public ServerSocket listen(int port) throws Exception {
        ServerSocket server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    daemon(() -> serve(s));
                } catch (Exception closed) {
                    return;
                }
            }
        });
        return server;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "elm327-stand-in");
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket s) {
        try (s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            byte[] buf = new byte[256];
            for (int n; (n = in.read(buf)) > 0; ) out.write(feed(buf, 0, n).getBytes(StandardCharsets.US_ASCII));
        } catch (Exception closedByTheApp) {
        }
    }
}
