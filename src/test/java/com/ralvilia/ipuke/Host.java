package com.ralvilia.ipuke;

import android.os.Looper;

import com.ralvilia.ipuke.host.DecksServer;
import com.ralvilia.ipuke.host.StoreBillingService;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device and the outside world give the app under Robolectric: the store's billing
 * service, handed over the way the host does, and the decks server on this machine, which the
 * app reaches through its decks.api setting.
 */
public final class Host {
    public static StoreBillingService store;
    public static DecksServer server;

    public static void up() throws Exception {
        store = StoreBillingService.handTo(RuntimeEnvironment.getApplication());
        server = DecksServer.start(store.publicKey());
        System.setProperty("decks.api", server.base());
    }

    public static void down() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets background work and the main looper settle for the given time. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        until(() -> System.currentTimeMillis() >= end);
    }
}
