package com.elnovel.invoice.ui.login;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import com.elnovel.invoicepro.a.R;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starting screens as the system does, and what a user does on the start and passcode screens. */
final class LoginKit {
    private LoginKit() {}

    /** Starts the activity the intent names and returns it once it is resumed. */
    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Runs the manifest's launcher and returns the intent of the screen it routed to (it finishes itself). */
    static Intent launch() throws Exception {
        return launch(launcher());
    }

    /** The intent the home screen starts the app with. */
    static Intent launcher() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    static Intent launch(Intent launcher) throws Exception {
        // Started screens are kept in one queue for the whole app: what came before is not the launcher's.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        Activity empty = start(launcher);
        assertTrue(empty.isFinishing());
        return next(empty);
    }

    /** The next screen of the app that was started (system prompts, such as a permission request, skipped). */
    static Intent next(Activity a) {
        Intent i;
        do {
            i = shadowOf(a).getNextStartedActivity();
        } while (i != null && i.getComponent() == null);
        return i;
    }

    static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return next(a);
    }

    /** Types a four-digit passcode, one digit a box. */
    static void type(Activity a, String code) {
        int[] boxes = {R.id.et_1, R.id.et_2, R.id.et_3, R.id.et_4};
        for (int i = 0; i < 4; i++) {
            ((EditText) a.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
