/*
 * Sets up an account made elsewhere, sitting in the cloud, and tests logging into it on phone and
 * tablet. The setup writes one account record holding settings and two companies in JSON, plus one
 * logo object per company in the bucket. The log-in test first checks the two refusals by their
 * toasts, then checks the settings, both companies and both logos that arrive after the right
 * log-in. BindEmailTest reuses accountInTheCloud and logIn. A separate tablet test checks the
 * password field's eye.
 */
package com.elnovel.invoice.ui.login;

import static cloud.CloudJobs.click;
import static cloud.CloudJobs.type;
import static cloud.CloudJobs.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.widget.EditText;

import app.invoice.InvoiceDao;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.elnovel.invoice.MainActivity;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui_tab.MainActivityTab;
import com.elnovel.invoice.ui_tab.login.LogInActivityTab;
import com.elnovel.invoice.ui_tab.settings.SettingLogInActivity;
import com.elnovel.invoicepro.a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.util.AppUtils;
import cloud.CloudJobs;
import cloud.CloudSync;
import model.CompanyInfo;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class LogInActivityTest {

    /**
     * Five bytes, so each downloaded logo can be matched by length and by content.
     */
    private static final byte[] LOGO = {1, 2, 3, 4, 5};

    /** An account made on another device: settings, two companies, their logos in the bucket. */
    static void accountInTheCloud(Context context) {
        InvoiceTable account = new InvoiceTable();
        account.setDataID("bob@example.com");
        account.setEmail("bob@example.com");
        account.setUserID("user-bob");
        account.setDataType("0");
        account.setPassword("secret");
        account.setCurrency("Euro");
        account.setSetup_state("2");
        account.setSyncAt(AppUtils.formatIsoDateGmt(System.currentTimeMillis()));
        account.setCompanyInfo("{\"company_id\":\"c1\",\"name\":\"Bob Ltd\",\"logo_id\":\"logo1\",\"setup\":true}");
        account.setData_attribute1("{\"company_id\":\"c2\",\"name\":\"Bob Two\",\"logo_id\":\"logo2\"}");
        CloudSync.saveTable(account);
        for (String key : new String[]{"logo1.jpg", "logo2.jpg"}) {
            ObjectMetadata meta = new ObjectMetadata();
            meta.setContentLength(LOGO.length);
            CloudSync.getS3Client(context).putObject(CloudSync.BUCKET, key, new ByteArrayInputStream(LOGO), meta);
        }
    }

    /**
     * Only types and taps; log-in finishes in the background, so callers wait for its outcome.
     */
    static void logIn(Activity activity, String email, String password) {
        type(activity, R.id.email_et, email);
        type(activity, R.id.password_et, password);
        click(activity, R.id.log_in_bt);
    }

    /** Wrong password and unknown e-mail are refused; the right one brings settings, companies and logos. */
    @Test
    public void logInDownloadsSettingsCompaniesAndLogos() throws Exception {
        logInDownloadsSettingsCompaniesAndLogos(LogInActivity.class, MainActivity.class);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void logInDownloadsSettingsCompaniesAndLogosOnTablet() throws Exception {
        logInDownloadsSettingsCompaniesAndLogos(LogInActivityTab.class, MainActivityTab.class);
    }

    private void logInDownloadsSettingsCompaniesAndLogos(Class<? extends Activity> screen, Class<?> main) throws Exception {
        // Each log-in scenario starts from a fresh install before the cloud account is written.
        CloudJobs.freshInstall();
        Context app = RuntimeEnvironment.getApplication();
        accountInTheCloud(app);

        Activity activity = Robolectric.buildActivity(screen).setup().get();
        logIn(activity, "bob@example.com", "wrong");
        // Waits until the latest toast is the password mismatch, since the refusal arrives
        // asynchronously.
        waitFor(() -> activity.getString(R.string.password_not_match).equals(ShadowToast.getTextOfLatestToast()));
        logIn(activity, "nobody@example.com", "secret");
        // An e-mail with no cloud account gets the not-signed-up toast.
        waitFor(() -> activity.getString(R.string.email_not_sign_up).equals(ShadowToast.getTextOfLatestToast()));

        // An upper-case letter and a trailing space still log in, so the typed e-mail is matched
        // without them.
        logIn(activity, "Bob@example.com ", "secret");
        // Waits for the main screen class given for this layout to be started.
        CloudJobs.started(activity, main);
        assertEquals("user-bob", MyApplication.userId);
        assertEquals("Euro", MyApplication.currencyName);
        // The company from the company info (c1) becomes the chosen one.
        assertEquals("c1", app.getSharedPreferences(CloudJobs.PREFS, 0).getString("company_chose_id", null));
        List<String> names = new ArrayList<>();
        for (CompanyInfo company : new InvoiceDao(app).getCompanies("user-bob")) names.add(company.name);
        // Sorted, so the check does not rest on the order the database returns the companies in.
        names.sort(null);
        assertEquals("[Bob Ltd, Bob Two]", names.toString());
        // The logos are stored as logo1.png and logo2.png under Image/photos in the app storage
        // dir; each is awaited until it has all five bytes, since the download runs in the
        // background.
        File photos = new File(AppUtils.getStorageDirPath(app), "Image/photos");
        for (String name : new String[]{"logo1.png", "logo2.png"}) {
            File logo = new File(photos, name);
            waitFor(() -> logo.length() == LOGO.length);
            assertArrayEquals(LOGO, Files.readAllBytes(logo.toPath()));
        }
    }

    /** Tapping the eye at the right edge of the tablet password fields shows and hides the typed password. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void passwordEyeKeepsTheTypedPasswordOnTablet() {
        // Both tablet password screens get the same check.
        for (Class<? extends Activity> screen : List.of(LogInActivityTab.class, SettingLogInActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            type(activity, R.id.password_et, "secret");
            EditText password = activity.findViewById(R.id.password_et);
            // Two taps: the first shows the password and the second hides it; the text must stay
            // "secret" after each.
            for (int i = 0; i < 2; i++) {
                long now = SystemClock.uptimeMillis();
                // The ACTION_UP lands one pixel inside the right edge, at half height, where the
                // eye is.
                password.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                        password.getWidth() - 1, password.getHeight() / 2f, 0));
                assertEquals(screen.getSimpleName(), "secret", password.getText().toString());
            }
            // After an even number of taps the field masks its text again.
            assertTrue(screen.getSimpleName(), password.getTransformationMethod() instanceof PasswordTransformationMethod);
        }
    }
}
