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
 * helper of the last test's application and the app's own statics. Before each test they are set
 * back to what a process start gives them.
 */
public class ResetAppState implements TestEnvironmentLifecyclePlugin {
    private static final Class<?>[] APP_STATICS = {MyApplication.class, PendingPayments.class, ItemFragment.class};
    private static Map<Field, Object> initial;

    @Override
    public void onSetupApplicationState() {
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
}
