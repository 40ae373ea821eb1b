package com.cydanix.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cydanix.stubs.Backend;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the backend stand-in once per sandbox and waits on the main looper for results. */
public final class TestSupport {
    private static Backend backend;

    public static synchronized Backend backend() throws IOException {
        if (backend == null) backend = Backend.start(0);
        ApiClient.baseUrl = backend.baseUrl();
        return backend;
    }

    /** How many requests the started backend stand-in has had whose URI contains part. */
    public static int asked(String part) {
        List<String> requests = backend.requests;
        synchronized (requests) {
            return (int) requests.stream().filter(r -> r.contains(part)).count();
        }
    }

    /** Runs the main looper, its clock in step with real time, until cond holds; fails after 20 s. */
    public static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
