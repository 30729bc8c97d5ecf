/*
 * Keeps the app bar in step with navigation. On each destination change it fills the placeholders
 * in the destination's label from the arguments and sets the result as the title. It then decides
 * whether the destination is top level and picks the navigation icon. Subclasses supply
 * setNavigationIcon; the icon is either null or a DrawerArrowDrawable that is created once and
 * reused, with its progress moved between the hamburger and arrow shapes. The title step reaches
 * the action bar through ActivityAppBarListener's host.
 */
package navigation;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import com.elnovel.invoicepro.a.R;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AppBarNavigationListener implements NavController.OnDestinationChangedListener {

    public final WeakReference<DrawerLayout> drawerRef = null;

    public final Context context;

    public final Set<Integer> topLevelIds;

    public DrawerArrowDrawable drawerArrow;

    public ObjectAnimator animator;

    public AppBarNavigationListener(Context context, AppBarConfig config) {
        this.context = context;
        topLevelIds = config.topLevelIds;
    }

    @Override
    public final void onDestinationChanged(NavController controller, NavDestination destination, Bundle arguments) {
        DrawerLayout drawer = null;
        if (drawerRef != null) {
            drawer = drawerRef.get();
        }

        // A reference that was set but whose drawer has been collected means the screen is gone,
        // so the listener unregisters itself and stops.
        if (drawerRef != null && drawer == null) {
            controller.removeOnDestinationChangedListener(this);
            return;
        }

        CharSequence label = destination.getLabel();
        if (!TextUtils.isEmpty(label)) {
            // replace every {argument} placeholder in the label with its value
            StringBuffer title = new StringBuffer();
            // With the label Invoice {id} and the argument id=42 the loop builds Invoice 42. A
            // placeholder whose name is missing from the arguments throws instead.
            Matcher matcher = Pattern.compile("\\{(.+?)\\}").matcher(label);
            while (matcher.find()) {
                String argName = matcher.group(1);
                if (arguments != null && arguments.containsKey(argName)) {
                    // Appending an empty replacement and then the raw value keeps characters such
                    // as $ or a backslash in the value from being read as replacement syntax.
                    matcher.appendReplacement(title, "");
                    title.append(arguments.get(argName).toString());
                } else {
                    throw new IllegalArgumentException("Could not find " + argName + " in "
                            + arguments + " to fill label " + label);
                }
            }
            matcher.appendTail(title);
            ((ActivityAppBarListener) this).host.getSupportActionBar().setTitle(title);
        }

        // A destination counts as top level if it or any ancestor reached through getParent has an
        // id in topLevelIds.
        boolean isTopLevelDestination = false;
        NavDestination currentDestination = destination;
        while (currentDestination != null) {
            if (this.topLevelIds.contains(currentDestination.getId())) {
                isTopLevelDestination = true;
                break;
            }
            currentDestination = currentDestination.getParent();
        }
        // With no drawer, a top-level destination shows no navigation icon and every other
        // destination gets the up arrow.
        if (drawer == null && isTopLevelDestination) {
            setNavigationIcon(null, 0);
        } else {
            // The drawer description and shape are used only when a drawer exists and the
            // destination is top level. Otherwise the up description and arrow are used.
            boolean shouldShowDrawerIcon = drawer != null && isTopLevelDestination;
            boolean changeDrawable = drawerArrow == null;
            if (changeDrawable) {
                drawerArrow = new DrawerArrowDrawable(context);
            }
            setNavigationIcon(drawerArrow, shouldShowDrawerIcon
                    ? R.string.nav_app_bar_open_drawer_description
                    : R.string.nav_app_bar_navigate_up_description);

            // A progress of 0 draws the hamburger shape and a progress of 1 draws the arrow.
            float targetArrowProgress = shouldShowDrawerIcon ? 0f : 1f;
            // a freshly created drawable jumps to its state, an existing one animates
            if (!changeDrawable) {
                float currentValue = drawerArrow.getProgress();
                // A running animation is cancelled first so two animators never drive the same
                // drawable. The new one starts from the current progress, so a half-finished
                // change reverses smoothly.
                if (animator != null) {
                    animator.cancel();
                }
                animator = ObjectAnimator.ofFloat(drawerArrow, "progress", currentValue,
                        targetArrowProgress);
                animator.start();
            } else {
                drawerArrow.setProgress(targetArrowProgress);
            }
        }
    }

    /**
     * Implemented by subclasses to show the given icon with the given content description
     * resource. A null icon means no navigation icon.
     */
    public abstract void setNavigationIcon(Drawable icon, int contentDescription);

}
