package navigation;

import android.graphics.drawable.Drawable;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public final class ActivityAppBarListener extends AppBarNavigationListener {

    public final AppCompatActivity host;

    public ActivityAppBarListener(AppCompatActivity host, AppBarConfig config) {
        super(host.getDrawerToggleDelegate().getActionBarThemedContext(), config);
        this.host = host;
    }

    /**
     * A null icon turns home-as-up off and skips the toggle delegate; any other icon turns it on
     * before the delegate receives it with its description.
     */
    @Override
    public final void setNavigationIcon(Drawable icon, int contentDescription) {
        ActionBar actionBar = host.getSupportActionBar();
        if (icon == null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(true);
            host.getDrawerToggleDelegate().setActionBarUpIndicator(icon, contentDescription);
        }
    }
}
