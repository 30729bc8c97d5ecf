/*
 * Runs three reset-password screens, one after another, through an empty, an unknown and a known
 * e-mail, and checks the toast each input produces. It also checks the mail the server from
 * freshInstall records for the known address. The server and the account from accountInTheCloud
 * are set up once and shared by the whole loop, so sent mails pile up. The i-th screen's mail is
 * therefore found at index i, and the count after it is i + 1.
 */
package com.elnovel.invoice.ui.login;

import static cloud.CloudJobs.click;
import static cloud.CloudJobs.type;
import static cloud.CloudJobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elnovel.invoice.ui_tab.login.ResetPasswordActivityTab;
import com.elnovel.invoice.ui_tab.settings.SettingResetPasswordActivity;
import com.elnovel.invoicepro.a.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudJobs;
import local.cloud.CloudStandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class ResetPasswordActivityTest {

    /** The password reset from the phone, tablet and tablet-settings screens: an empty or unknown e-mail is refused, a known one gets the reset mail. */
    @Test
    public void resetMailReachesTheMailApiWithTheAccountsLink() throws Exception {
        CloudStandInServer server = CloudJobs.freshInstall();
        LogInActivityTest.accountInTheCloud(RuntimeEnvironment.getApplication());
        // All three screens run against one server in this order, so the mail count checked inside
        // the loop depends on how many screens came before.
        Class<?>[] screens = {ResetPasswordActivity.class, ResetPasswordActivityTab.class, SettingResetPasswordActivity.class};
        for (int i = 0; i < screens.length; i++) {
            Activity activity = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup().get();
            type(activity, R.id.email_et, "");
            click(activity, R.id.send_email_bt);
            // The empty input is read straight after the click, without waitFor, so this refusal
            // must be shown synchronously by the click itself.
            assertEquals(activity.getString(R.string.enter_account_email), ShadowToast.getTextOfLatestToast());
            type(activity, R.id.email_et, "nobody@example.com");
            click(activity, R.id.send_email_bt);
            // An unknown address must produce no_account and must not send a mail; the count check
            // below would fail if it did.
            waitFor(() -> activity.getString(R.string.no_account).equals(ShadowToast.getTextOfLatestToast()));

            type(activity, R.id.email_et, "bob@example.com");
            click(activity, R.id.send_email_bt);
            waitFor(() -> activity.getString(R.string.reset_sucs_notice).equals(ShadowToast.getTextOfLatestToast()));
            // Mails accumulate across screens: after the first screen there is one, after the
            // third there are three.
            assertEquals(i + 1, server.mails().size());
            JSONObject message = server.mails().get(i).getJSONObject("message");
            assertEquals("bob@example.com", message.getJSONArray("to").getJSONObject(0).getString("email"));
            assertEquals(activity.getString(R.string.reset_psw_request), message.getString("subject"));
            // The link must be RESET_LINK followed directly by "user-bob", the id this test
            // expects for the bob account.
            assertTrue(message.getString("html").contains("href=\"" + ResetPasswordActivity.RESET_LINK + "user-bob\""));
            // The mail shows the recovery link nowhere without the account's id.
            assertFalse(message.getString("html").replace(ResetPasswordActivity.RESET_LINK + "user-bob", "").contains(ResetPasswordActivity.RESET_LINK));
            // Clears the toast record, so the next screen's checks see only the toasts that screen
            // shows.
            ShadowToast.reset();
        }
    }
}
