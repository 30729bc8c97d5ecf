package com.elnovel.invoice.testing;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.invoice.InvoiceDbHelper;

import java.lang.reflect.Field;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Each test gets a new application, as a new process would, but the JVM keeps static state between
 * tests: the local broadcast manager (with the receivers of the last test's screens) and the
 * database helper of the last test's application. Cleared before each test, as a process start would.
 */
public class ResetAppState implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        InvoiceDbHelper.instance = null;
    }
}
