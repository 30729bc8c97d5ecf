/*
 * A drawer toggle subclass whose two overrides move the indicator position to one end, 1.0 in a()
 * and 0.0 in d(), and, only while the indicator is enabled, set the delegate's matching opened or
 * closed action description.
 */
package com.elnovel.invoice;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import base.ToolbarDrawerToggle;

public final class DrawerToggle extends ToolbarDrawerToggle {

    @Override
    public final void a() {
        setPosition(1.0F);
        if (indicatorEnabled) {
            delegate.setActionDescription(openedDescription);
        }
    }

    @Override
    public final void d() {
        setPosition(0.0F);
        if (indicatorEnabled) {
            delegate.setActionDescription(closedDescription);
        }
    }

    public DrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar) {
        super(activity, drawerLayout, toolbar);
    }
}
