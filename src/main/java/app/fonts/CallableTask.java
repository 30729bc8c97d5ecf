/*
 * Runs a callable on whatever thread calls run, then posts the outcome through the handler so that
 * the callback runs on the handler's thread.
 */
package app.fonts;

import android.os.Handler;

import java.util.concurrent.Callable;

/**
 * Runs the callable and delivers its result to the callback on the given handler.
 */
public final class CallableTask implements Runnable {

    public final Callable callable;
    public final FontExecutor.ResultCallback callback;
    public final Handler handler;

    public CallableTask(Callable callable, Handler handler, FontExecutor.ResultCallback callback) {
        this.callable = callable;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // The value stays null when the call throws, because the exception is swallowed, so the
        // callback then receives null.
        Object result = null;
        try {
            result = callable.call();
        } catch (Exception e) {}
        // Copied into a final local so the anonymous Runnable can capture it.
        final Object finalResult = result;
        handler.post(new Runnable() {
            @Override
            public final void run() {
                callback.onResult(finalResult);
            }
        });
    }
}
