package com.fenraren.chatfix.obd;

/** A link to an ELM327 adapter: one command out, its reply back up to the ">" prompt. */
public interface ElmTransport {

    String send(String command, float timeoutSec) throws Exception;

    void close();

    boolean isOpen();

    String label();
}
