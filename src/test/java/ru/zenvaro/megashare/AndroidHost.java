/*
 * Test harness that stands in for the Android process under Robolectric. start resets the static
 * service state that a new process would not have and starts the backend; launch also builds main.
 * waitFor and run advance the main looper in 20 ms steps while sleeping as long in real time, so
 * the app's socket threads and the looper move together. Each step first delivers the service
 * starts and stops the app asked for to the single ConnectionService held in service.
 */
package ru.zenvaro.megashare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.zenvaro.megashare.backend.Backend;
import ru.zenvaro.megashare.utils.services.ConnectionService;

/**
 * Plays the part of Android for the app under Robolectric: runs the main looper at about real
 * time and starts and stops the services the app asks for. The service replacement answers on this
 * machine.
 */
public final class AndroidHost {
    /**
     * The one ConnectionService the harness runs, or null while none runs; it is kept across tests
     * in the JVM, which is why start closes it.
     */
    private static ServiceController<ConnectionService> service;
    /**
     * Keeps growing across all starts, so every startCommand gets a new id.
     */
    private static int startId;

    private AndroidHost() {
    }

    /**
     * Begins a test as a new process of the app would begin: the service of an earlier test in
     * this JVM is closed and the app's static service state is cleared. Starts the replacement.
     */
    public static Backend start() {
        if (service != null) {
            ConnectionService old = service.get();
            // Sockets are closed before destroy so an earlier test's channels cannot answer into
            // this test.
            old.closeAllSockets();
            service.destroy();
            service = null;
        }
        ThisApp.setConnectionServiceInstance(null);
        ThisApp.connServiceStarting = false;
        try {
            Field intent = ThisApp.class.getDeclaredField("connectServiceIntent");
            intent.setAccessible(true);
            intent.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return backend();
    }

    /** A new process (see start) and the launcher activity, with the permissions dialog closed. */
    public static ActivityController<main> launch() {
        start();
        ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
        // main shows a dialog during setup, and launch depends on it being there.
        ShadowDialog.getLatestDialog().dismiss();
        return controller;
    }

    public static Backend backend() {
        try {
            return Backend.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the app run until the condition holds; false when it did not within the time. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        // Worked number: run(100) checks at waited 0, 20, ..., 100 and returns after six steps,
        // which is 120 ms of looper time. The condition is always tested at least once, even for 0
        // ms.
        for (long waited = 0; ; waited += 20) {
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            if (waited >= millis) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the app run for this long. */
    public static void run(long millis) {
        waitFor(() -> false, millis);
    }

    private static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        // Stops are handled before starts, so a stop and a start in the same step leave a new
        // service.
        while ((intent = shadow.getNextStoppedService()) != null) {
            if (service != null) service.destroy();
            service = null;
        }
        while ((intent = shadow.getNextStartedService()) != null) {
            // Only the first start creates the service; later starts go to the same instance.
            if (service == null) service = Robolectric.buildService(ConnectionService.class, intent).create();
            service.startCommand(0, ++startId);
        }
    }
}
