package com.fenraren.chatfix.obd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** ELM327 over a pair of streams (a TCP or RFCOMM socket). */
public abstract class ElmIo implements ElmTransport {

    protected abstract InputStream in();

    protected abstract OutputStream out();

    @Override
    public String send(String command, float timeoutSec) throws Exception {
        drain();
        out().write((command + "\r").getBytes(StandardCharsets.US_ASCII));
        out().flush();
        long deadline = System.currentTimeMillis() + (long) (timeoutSec * 1000);
        StringBuilder sb = new StringBuilder();
        byte[] buf = new byte[64];
        while (System.currentTimeMillis() < deadline && sb.length() < 4096) {
            int n = readAvailable(buf);
            if (n <= 0) { Thread.sleep(15); continue; }
            sb.append(new String(buf, 0, n, StandardCharsets.US_ASCII));
            if (sb.indexOf(">") >= 0) break;
        }
        return sb.toString().replace(">", "").trim();
    }

    /** Discards whatever the adapter has sent unasked. */
    protected void drain() throws Exception {
        byte[] buf = new byte[256];
        while (readAvailable(buf) > 0) {
            // discarded
        }
    }

    /** Reads only what has arrived, so that a stream without a read timeout never blocks. */
    private int readAvailable(byte[] buf) throws IOException {
        InputStream in = in();
        int available = in.available();
        return available > 0 ? in.read(buf, 0, Math.min(available, buf.length)) : 0;
    }
}
