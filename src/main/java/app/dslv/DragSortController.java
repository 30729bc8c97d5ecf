package app.dslv;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.elnovel.invoice.view.dslv.DragSortListView;

/**
 * Starts drags on a DragSortListView: a touch on the drag handle (view id dragHandleId) of a row
 * starts dragging that row, while dragEnabled is true. Subclasses make the floating view.
 */
public abstract class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {

    public final DragSortListView listView;
    public int dragHandleId;
    public boolean dragEnabled = true;
    private final Rect hit = new Rect();

    /** dragInitMode, removeMode, clickRemoveId and flingHandleId are kept for the callers; only handle drags exist. */
    public DragSortController(DragSortListView listView, int dragHandleId, int dragInitMode, int removeMode,
                              int clickRemoveId, int flingHandleId) {
        this.listView = listView;
        this.dragHandleId = dragHandleId;
    }

    /** The position whose drag handle is under the touch, or INVALID_POSITION. */
    public int startDragPosition(MotionEvent ev) {
        return viewIdHitPosition(ev, dragHandleId);
    }

    /** The adapter position of the row whose view with id is under the touch, or INVALID_POSITION. */
    public int viewIdHitPosition(MotionEvent ev, int id) {
        int x = (int) ev.getX(), y = (int) ev.getY();
        int position = listView.pointToPosition(x, y);
        if (position == AdapterView.INVALID_POSITION
                || position >= listView.getCount() - listView.getFooterViewsCount()) {
            return AdapterView.INVALID_POSITION;
        }
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        View handle = id == 0 ? row : row.findViewById(id);
        if (handle == null) {
            return AdapterView.INVALID_POSITION;
        }
        handle.getHitRect(hit);
        View parent = handle == row ? null : (View) handle.getParent();
        while (parent != row && parent != null) {
            hit.offset(parent.getLeft(), parent.getTop());
            parent = (View) parent.getParent();
        }
        if (handle != row) {
            hit.offset(row.getLeft(), row.getTop());
        }
        return hit.contains(x, y) ? position : AdapterView.INVALID_POSITION;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (dragEnabled && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int position = startDragPosition(ev);
            if (position != AdapterView.INVALID_POSITION) {
                listView.startDrag(position, (int) ev.getX(), (int) ev.getY());
            }
        }
        return false;
    }

    @Override
    public void onDragFloatView(Point location) {
    }
}
