/*
 * Runs tasks one at a time on a background HandlerThread that starts on first use and quits after
 * ten idle seconds. Message 1 carries a Runnable to run, and message 0 is the idle shutdown timer.
 * The timer is rescheduled after each task and cancelled whenever a task is queued. The lock
 * guards the thread and handler fields, which shutdown sets to null and the next execute rebuilds.
 * submitAndWait uses execute and blocks the caller until a WaitingTask signals or the timeout
 * passes.
 */
package app.fonts;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class FontExecutor {
    public final Object lock = new Object();

    public HandlerThread thread;
    public Handler handler;
    public Handler.Callback callback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    synchronized (lock) {
                        // A task queued after the timer fired keeps the thread alive, because the
                        // thread quits only when no message 1 is pending.
                        if (!handler.hasMessages(1)) {
                            thread.quit();
                            thread = null;
                            handler = null;
                        }
                        return true;
                    }
                case 1:
                    ((Runnable) msg.obj).run();
                    synchronized (lock) {
                        handler.removeMessages(0);
                        // The delay is 10000 ms, so the thread quits ten seconds after the last
                        // task ends unless another task arrives first.
                        handler.sendMessageDelayed(handler.obtainMessage(0), 10000);
                        return true;
                    }
            }
            return true;
        }
    };

    /**
     * Posts the given runnable to the font thread, starting the thread if needed.
     */
    public final void execute(Runnable runnable) {
        synchronized (lock) {
            if (thread == null) {
                thread = new HandlerThread("fonts", 10);
                thread.start();
                handler = new Handler(thread.getLooper(), callback);
            }
            // Cancels a pending shutdown so the thread is not quit before it receives this task.
            handler.removeMessages(0);
            handler.sendMessage(handler.obtainMessage(1, runnable));
        }
    }

    /**
     * Receives the result of a task.
     */
    public interface ResultCallback<T> {
        void onResult(T result);
    }

    public final <T> T submitAndWait(Callable<T> callable, int timeout) throws InterruptedException {
        ReentrantLock lock = new ReentrantLock();
        Condition condition = lock.newCondition();

        AtomicReference<T> result = new AtomicReference<>();
        AtomicBoolean waiting = new AtomicBoolean(true);

        execute(new WaitingTask(result, callable, lock, waiting, condition));

        lock.lock();
        try {
            // The task may finish before this thread takes the lock, and checking first avoids
            // waiting for a signal that was already sent.
            if (!waiting.get()) {
                return result.get();
            }

            long remainingNanos = TimeUnit.MILLISECONDS.toNanos(timeout);
            do {
                try {
                    // awaitNanos returns the time left, so after a spurious wakeup or an ignored
                    // interrupt the loop waits only for the remainder. For example, a timeout of
                    // 500 starts at 500,000,000 ns.
                    remainingNanos = condition.awaitNanos(remainingNanos);
                } catch (InterruptedException e) {
                    // Ignore, just wait.
                }
                if (!waiting.get()) {
                    return result.get();
                }
            } while (remainingNanos > 0);
            // A timeout is reported as InterruptedException. The task still runs on the font
            // thread, and its result is never read.
            throw new InterruptedException("timeout");
        } finally {
            lock.unlock();
        }
    }
}
