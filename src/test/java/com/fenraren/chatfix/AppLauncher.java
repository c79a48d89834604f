/*
 * Keeps the app and its WiFi ELM listener running for app.seconds, 60 by default, for use by hand.
 * It idles the main looper every 100 ms so that work posted to it runs.
 */
package com.fenraren.chatfix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

/** The README's start command: the app answers on 127.0.0.1:8765 for -Dapp.seconds. */
public class AppLauncher extends AppHost {

    @Test
    public void run() throws Exception {
        System.out.println("App on http://127.0.0.1:8765, WiFi ELM327 stand-in on 127.0.0.1:" + wifi.getLocalPort());
        for (long end = System.currentTimeMillis() + Long.getLong("app.seconds", 60) * 1000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
