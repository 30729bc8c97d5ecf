// Stand-in for wheelview's inertia step (com.contrarywind.timer.InertiaTimerTask), under the name
// app.wheel.FlingListener uses: runs every 5 ms after a fling, moves the wheel and slows it down, and
// lets it come to rest on an item when the speed is spent.
package timer;

import com.contrarywind.view.WheelView;

public final class FlingTask implements Runnable {
    public final WheelView wheelView;
    /** px per second; a downward fling (positive) shows earlier items. */
    public float velocity;

    public FlingTask(WheelView wheelView, float velocityY) {
        this.wheelView = wheelView;
        this.velocity = velocityY;
    }

    @Override
    public void run() {
        if (Math.abs(velocity) < 100f) {
            wheelView.cancelFling();
            wheelView.post(wheelView::settle);
            return;
        }
        final float dy = -velocity * 0.005f;
        velocity *= 0.97f;
        wheelView.post(() -> wheelView.scrollBy(dy));
    }
}
