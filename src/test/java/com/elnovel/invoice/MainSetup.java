package com.elnovel.invoice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import app.invoice.InvoiceDao;

import java.util.UUID;

import model.ClientInfo;
import model.CompanyInfo;
import model.InvoiceInfo;

import org.robolectric.RuntimeEnvironment;

/** Test setup of the main screens: a local account as "sign later" writes it, and its rows. */
public final class MainSetup {
    public final Context app = RuntimeEnvironment.getApplication();
    public final InvoiceDao db = new InvoiceDao(app);
    public final SharedPreferences prefs = app.getSharedPreferences("com.appxy.invoice", Context.MODE_PRIVATE);
    public final String userId = UUID.randomUUID().toString();
    public final String companyId;

    /** The rows and prefs StartActivity's "sign later" writes, with a first company of this name. */
    public MainSetup(String companyName) {
        MyApplication.userEmail = null;
        MyApplication.loginState = 0;
        MyApplication.needsPasswordCheck = false;
        companyId = addCompany(companyName);
        db.insertSettings(userId, null, null, "{}", null, null, null, null, 0);
        db.setSettingsSyncTime(userId, System.currentTimeMillis());
        db.insertDefaultCategories(app, userId);
        prefs.edit().putString("userID", userId).putString("company_chose_id", companyId).commit();
        MyApplication.userId = userId;
        MyApplication.companyId = companyId;
    }

    public String addCompany(String name) {
        CompanyInfo c = new CompanyInfo();
        c.companyId = UUID.randomUUID().toString();
        c.name = name;
        db.insertCompany(userId, c, 0);
        return c.companyId;
    }

    public String addClient(String name, String company) {
        ClientInfo c = new ClientInfo();
        c.id = UUID.randomUUID().toString();
        c.name = name;
        db.insertClient(c, userId, 0, company);
        return c.id;
    }

    /** An invoice (type 0) or estimate (type 1) of the client in the company. */
    public String addInvoice(int type, int number, double total, String clientId, String company) {
        InvoiceInfo in = new InvoiceInfo();
        in.id = UUID.randomUUID().toString();
        in.type = type;
        in.number = number;
        in.clientId = clientId;
        in.totalAmount = in.balanceAmount = total;
        in.date0 = in.date1 = in.createAt = in.editAt = System.currentTimeMillis();
        db.insertInvoice(userId, in, 0, company);
        return in.id;
    }

    /** The phone main screen, once its company list has loaded. */
    public static MainActivity startMain(android.content.Intent intent) {
        MyApplication.isTablet = false;
        MainActivity a = org.robolectric.Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle(() -> a.companyAdapter.getCount() > 0);
        return a;
    }

    /** Adds a reminder of the invoice at the time, unread, as ReminderActivity does. */
    public void addReminder(String invoiceId, String clientId, long date) {
        db.insertReminder(invoiceId, clientId, date, 0, userId, companyId);
    }

    /** Idles the main looper while the app's own executors work, until done (at most 15 s). */
    public static void settle(java.util.function.BooleanSupplier done) {
        long end = System.nanoTime() + 15_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (done.getAsBoolean() || System.nanoTime() > end) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }
}
