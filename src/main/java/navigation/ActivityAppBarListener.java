package navigation;

import android.graphics.drawable.Drawable;

import d.a_2;
import d.h_2;
import d.k_2;

public final class ActivityAppBarListener extends AppBarNavigationListener {

    public final h_2 host;

    public ActivityAppBarListener(h_2 host, AppBarConfig config) {
        super(((k_2.b_2) host.e()).a(), config);
        this.host = host;
    }

    /**
     * A null icon turns m off and skips host.e(); any other icon turns m on before host.e()
     * receives it with its description.
     */
    @Override
    public final void setNavigationIcon(Drawable icon, int contentDescription) {
        a_2 actionBar = host.A();
        if (icon == null) {
            actionBar.m(false);
        } else {
            actionBar.m(true);
            host.e().b(icon, contentDescription);
        }
    }
}
