package cloud;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.login.SignUpActivity;
import com.elnovel.invoicepro.a.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import app.invoice.InvoiceDbHelper;
import local.cloud.CloudStandInServer;

/** Common steps of the cloud job tests: a clean stand-in server and app state, typing, waiting. */
public final class CloudJobs {
    public static final String PREFS = "com.appxy.invoice";

    /** The stand-in server, emptied, and the app as on a fresh install (no user, no database). */
    public static CloudStandInServer freshInstall() throws IOException {
        CloudStandInServer server = CloudStandInServer.start();
        server.clear();
        wipeDevice();
        return server;
    }

    /** A second install: the local database and preferences are gone, the cloud stays. */
    public static void wipeDevice() {
        Context app = RuntimeEnvironment.getApplication();
        if (InvoiceDbHelper.instance != null) InvoiceDbHelper.instance.close();
        InvoiceDbHelper.instance = null;
        app.deleteDatabase("appxy_invoice.db");
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        MyApplication.userId = null;
        MyApplication.userEmail = null;
        MyApplication.companyId = null;
        MyApplication.loginState = 0;
        MyApplication.setupState = 0;
    }

    /** Signs up on the phone's sign-up screen (with the extras given) and waits until it closes. */
    public static void signUp(Intent intent, String email, String password) {
        signUp(SignUpActivity.class, intent, email, password);
    }

    public static void signUp(Class<? extends Activity> screen, Intent intent, String email, String password) {
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        type(activity, R.id.email_et, email);
        type(activity, R.id.password_et, password);
        click(activity, R.id.sign_up_bt);
        waitFor(activity::isFinishing);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done (work on the app's own threads), at most 10 s. */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits until the activity starts the screen of this class (others it starts are passed over) and returns its intent. */
    public static Intent started(Activity activity, Class<?> screen) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The table row with this data_id on the server (DynamoDB JSON), or null. */
    public static JSONObject row(CloudStandInServer server, String dataId) {
        for (JSONObject item : server.items(CloudSync.TABLE)) {
            if (dataId.equals(text(item, "data_id"))) return item;
        }
        return null;
    }

    /** A string attribute of a row in DynamoDB JSON. */
    public static String text(JSONObject item, String name) {
        JSONObject value = item.optJSONObject(name);
        return value == null ? null : value.optString("S", null);
    }
}
