package com.elnovel.invoice.testing;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.invoice.InvoiceDbHelper;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.item.ItemFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import model.PendingPayments;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Each test gets a new application, as a new process would, but the JVM keeps static state between
 * tests: the local broadcast manager (with the receivers of the last test's screens), the database
 * helper of the last test's application, the app's own statics and its background sync loop. Before
 * each test they are set back to what a process start gives them.
 */
public class ResetAppState implements TestEnvironmentLifecyclePlugin {
    private static final Class<?>[] APP_STATICS = {MyApplication.class, PendingPayments.class, ItemFragment.class};
    private static Map<Field, Object> initial;

    @Override
    public void onSetupApplicationState() {
        endAppThreads();
        // A user taps only what is on screen: a test's click on a view that is not shown fails.
        org.robolectric.shadows.ShadowView.addGlobalPerformClickListener(v -> {
            if (!v.isShown()) {
                throw new AssertionError("clicked a view that is not shown: " + v);
            }
        });
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            // The file provider keeps the folders of the first application it served.
            Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((java.util.Map<?, ?>) paths.get(null)).clear();
            InvoiceDbHelper.instance = null;
            if (initial == null) {
                initial = new HashMap<>();
                for (Class<?> c : APP_STATICS) {
                    for (Field f : c.getDeclaredFields()) {
                        if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                            f.setAccessible(true);
                            initial.put(f, f.get(null));
                        }
                    }
                }
            }
            for (Map.Entry<Field, Object> e : initial.entrySet()) {
                Object value = e.getValue();
                if (value instanceof Collection) {
                    value = value.getClass().getDeclaredConstructor().newInstance();
                }
                e.getKey().set(null, value);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new process has no threads of the last one: the tablet main screen's sync loop of an earlier
     * test (a pass every 20 s) would look up this test's user in the cloud and sign it out. Other work
     * that an earlier test left running on the app's own threads gets up to 2 s to finish, since what
     * it posts to the main thread while Robolectric sets this test up runs before the application
     * exists.
     */
    @SuppressWarnings("deprecation")
    private static void endAppThreads() {
        long end = System.nanoTime() + 2_000_000_000L;
        boolean running = true;
        while (running && System.nanoTime() < end) {
            running = false;
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                if (e.getKey() == Thread.currentThread()) {
                    continue;
                }
                String name = e.getKey().getName();
                boolean appThread = name.startsWith("pool-") || name.startsWith("Thread-") || name.startsWith("AsyncTask #");
                for (StackTraceElement frame : e.getValue()) {
                    if (frame.getClassName().equals("app.list.SyncLoopTask")) {
                        e.getKey().stop();
                        break;
                    }
                    // An idle pool thread waits in JDK code only.
                    running |= appThread && !frame.getClassName().startsWith("java.") && !frame.getClassName().startsWith("jdk.");
                }
            }
            if (running) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
