/*
 * Computes a callable's value on the executor thread, then wakes the thread that is blocked in
 * FontExecutor.submitAndWait.
 */
package app.fonts;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class WaitingTask implements Runnable {

    public final AtomicReference result;
    public final Callable callable;
    public final ReentrantLock lock;
    /**
     * True means the caller is still waiting, and run sets it to false to mark that the task is
     * done.
     */
    public final AtomicBoolean done;
    public final Condition condition;

    public WaitingTask(AtomicReference result, Callable callable, ReentrantLock lock, AtomicBoolean done, Condition condition) {
        this.result = result;
        this.callable = callable;
        this.lock = lock;
        this.done = done;
        this.condition = condition;
    }

    @Override
    public final void run() {
        try {
            // When the call throws, the result stays unset but the task still signals, so the
            // waiter returns null at once instead of waiting for the timeout.
            result.set(callable.call());
        } catch (Exception e) {

        }
        // The flag is set under the same lock the waiter holds while checking it, so no wakeup is
        // lost between the waiter's check and its await.
        lock.lock();
        try {
            done.set(false);
            condition.signal();
        } finally {
            lock.unlock();
        }
    }
}
