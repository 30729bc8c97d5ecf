package com.elnovel.invoice.view.dslv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows can be dragged to a new place. A drag is started by the controller (see
 * app.dslv.DragSortController); while the finger moves, the row under it is reported to the
 * listener as a move from the dragged position, and the drop ends the drag.
 */
public class DragSortListView extends ListView {

    /** Drag listener: a(from, to) on each step of the drag, b() on the drop, remove() unused. */
    public interface g {
        void a(int from, int to);

        void remove();

        void b();
    }

    /** Makes, moves and drops the floating copy of the dragged row. */
    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDragFloatView(Point location);

        void onDestroyFloatView(View floatView);
    }

    private FloatViewManager floatViewManager;
    private g dragSortListener;
    private View floatView;
    private int dragPosition = INVALID_POSITION;
    private final Point floatLocation = new Point();

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFloatViewManager(FloatViewManager manager) {
        this.floatViewManager = manager;
    }

    public void setDragSortListener(g listener) {
        this.dragSortListener = listener;
    }

    public boolean isDragging() {
        return dragPosition != INVALID_POSITION;
    }

    /** Starts dragging the row at position (an adapter position, headers included). */
    public boolean startDrag(int position, int x, int y) {
        if (isDragging() || position == INVALID_POSITION || floatViewManager == null) {
            return false;
        }
        floatView = floatViewManager.onCreateFloatView(position);
        if (floatView != null) {
            floatView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            floatView.layout(0, 0, floatView.getMeasuredWidth(), floatView.getMeasuredHeight());
        }
        dragPosition = position;
        moveFloat(x, y);
        return true;
    }

    private void moveFloat(int x, int y) {
        floatLocation.set(x, y);
        if (floatViewManager != null) {
            floatViewManager.onDragFloatView(floatLocation);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isDragging()) {
            return super.onTouchEvent(ev);
        }
        int x = (int) ev.getX(), y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int over = pointToPosition(x, y);
                if (over != INVALID_POSITION && over != dragPosition && over < getCount() - getFooterViewsCount()) {
                    if (dragSortListener != null) {
                        dragSortListener.a(dragPosition, over);
                    }
                    dragPosition = over;
                }
                moveFloat(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragPosition = INVALID_POSITION;
                if (floatViewManager != null && floatView != null) {
                    floatViewManager.onDestroyFloatView(floatView);
                }
                floatView = null;
                if (dragSortListener != null) {
                    dragSortListener.b();
                }
                invalidate();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (floatView != null) {
            canvas.save();
            canvas.translate(0, floatLocation.y - floatView.getHeight() / 2f);
            floatView.draw(canvas);
            canvas.restore();
        }
    }
}
