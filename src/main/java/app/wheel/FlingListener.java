/*
 * Turns a fling gesture on a WheelView into repeated scroll steps run on the wheel's own executor.
 */
package app.wheel;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.contrarywind.view.WheelView;

import java.util.concurrent.TimeUnit;

import timer.FlingTask;

public final class FlingListener extends GestureDetector.SimpleOnGestureListener {
    public final WheelView wheelView;

    public FlingListener(WheelView wheelView) {
        this.wheelView = wheelView;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        WheelView wheelView = this.wheelView;
        // Cancelling first keeps only one fling running. FlingTask gets the vertical velocity and
        // runs every 5 ms from now, and its future is stored for the next cancelFling.
        wheelView.cancelFling();
        wheelView.flingFuture = wheelView.flingExecutor.scheduleWithFixedDelay(new FlingTask(wheelView, velocityY), 0L, 5L, TimeUnit.MILLISECONDS);
        return true;
    }
}
