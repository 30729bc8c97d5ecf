// Stand-in for com.contrarywind.adapter.WheelAdapter (wheelview, not served): what WheelView reads from its adapter.
package com.contrarywind.adapter;

public interface WheelAdapter {
    int getItemsCount();

    Object getItem(int index);
}
