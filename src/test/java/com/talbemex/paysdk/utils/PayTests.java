package com.talbemex.paysdk.utils;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.URI;
import java.util.function.BooleanSupplier;

import payserver.PayServerStub;

/**
 * What the tests and the example share: the stand-in pay server at paysdk.server, and running the
 * main looper, where the pay tasks deliver, while they wait.
 */
public final class PayTests {
    private PayTests() {
    }

    /** Keys as in src/main/AndroidManifest.xml. */
    public static PayServerStub startServer() throws IOException {
        return new PayServerStub(URI.create(System.getProperty("paysdk.server")).getPort(), "demo-app-key", "demo-channel-key");
    }

    /** Runs the main looper until done holds, for ten seconds at the most. */
    public static void idleUntil(BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 1000) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
