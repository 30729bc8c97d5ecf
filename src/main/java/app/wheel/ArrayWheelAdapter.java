package app.wheel;

import com.contrarywind.adapter.WheelAdapter;

import java.util.List;

/**
 * The wheel pickers' adapter over a list of labels.
 */
public final class ArrayWheelAdapter implements WheelAdapter {
    public final List<?> items;
    /** The longest label the wheel is meant for, in characters. */
    public final int length;

    public ArrayWheelAdapter(List<?> items, int length) {
        this.items = items;
        this.length = length;
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : "";
    }
}
