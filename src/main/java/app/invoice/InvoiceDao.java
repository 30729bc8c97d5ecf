package app.invoice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.model.InvoiceListItem;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import model.Category;
import model.ClientInfo;
import model.CompanyInfo;
import model.CompanySyncRecord;
import model.CustomLabels;
import model.InvoiceInfo;
import model.InvoiceItem;
import model.InvoiceRecord;
import model.PaymentInfo;
import model.PaymentRecord;
import model.TaxRecord;

import org.json.JSONObject;

/**
 * The app's data access object over the tables of {@link InvoiceDbHelper}.
 * <p>
 * Rows changed on this device are written with upload = 0 and are picked up by
 * SyncHelper.uploadPendingData; rows merged from the cloud and rows whose upload succeeded carry
 * upload = 1 and the cloud time in data_syncAt. A deleted row keeps its place with data_deleteAt
 * set (Company and Notifi rows: isDelete = 1) and drops out of every list. Lists are scoped to a
 * user (data_user_id) and a company (company_id, for items data_attribute4); an empty company id
 * matches rows with no company.
 */
public class InvoiceDao {

    /** The open database. */
    public SQLiteDatabase database;

    public Context context;

    private static final String ALIVE = "(data_deleteAt is null or data_deleteAt = 0)";
    private static final String INV_ALIVE = "(Invoice.data_deleteAt is null or Invoice.data_deleteAt = 0)";
    private static final String ITEM_ALIVE = "(Item.data_deleteAt is null or Item.data_deleteAt = 0)";
    /** Columns of a report row; callers read some of them by position. */
    private static final String INV_COLS = "select Invoice.data_id, Invoice.total_amount, Invoice.balance_amount,"
            + " Invoice.in_tax_inclusive, Invoice.data_date0, Invoice.item_discount_currency_style,"
            + " Invoice.item_discount_style, Invoice.item_discount_value, Invoice.data_date1, Invoice.in_number,"
            + " Client.client_name, Client.data_id as clientID, Client.client_photo_id,"
            + " Invoice.item_discount_currency_style, Invoice.item_discount_style, Invoice.item_discount_value,"
            + " Invoice.in_hasSent, Invoice.in_number_id, Invoice.remindDate, Invoice.data_type,"
            + " Invoice.data_client_id, Invoice.company_id, Invoice.data_createAt, Invoice.data_editAt"
            + " from Invoice left outer join Client on Invoice.data_client_id = Client.data_id";
    private static final String SEP = "<---->";

    public InvoiceDao(Context context) {
        this.context = context;
        // One helper per application (a new application, as in each Robolectric test, gets its own).
        Context app = context.getApplicationContext();
        if (InvoiceDbHelper.instance == null || InvoiceDbHelper.instance.context != app) {
            InvoiceDbHelper.instance = new InvoiceDbHelper(app);
        }
        this.database = InvoiceDbHelper.instance.getWritableDatabase();
    }

    // ---------- helpers ----------

    private Cursor query(String sql, Object... args) {
        String[] s = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            s[i] = String.valueOf(args[i]);
        }
        return database.rawQuery(sql, s);
    }

    private String str(String sql, Object... args) {
        Cursor c = query(sql, args);
        String r = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return r;
    }

    private long lng(String sql, Object... args) {
        Cursor c = query(sql, args);
        long r = c.moveToFirst() ? c.getLong(0) : 0;
        c.close();
        return r;
    }

    private double dbl(String sql, Object... args) {
        Cursor c = query(sql, args);
        double r = c.moveToFirst() ? c.getDouble(0) : 0;
        c.close();
        return r;
    }

    private static ContentValues cv(Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            put(v, (String) kv[i], kv[i + 1]);
        }
        return v;
    }

    private static void put(ContentValues v, String k, Object o) {
        if (o == null) v.putNull(k);
        else if (o instanceof Integer) v.put(k, (Integer) o);
        else if (o instanceof Long) v.put(k, (Long) o);
        else if (o instanceof Double) v.put(k, (Double) o);
        else if (o instanceof Boolean) v.put(k, ((Boolean) o) ? 1 : 0);
        else v.put(k, o.toString());
    }

    private void upd(String table, ContentValues v, String where, Object... args) {
        String[] s = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            s[i] = String.valueOf(args[i]);
        }
        database.update(table, v, where, s);
    }

    /** "col = ?" for a company id, or "no company" for an empty one; the id is added to args. */
    private static String comp(String col, String companyId, ArrayList<Object> args) {
        if (TextUtils.isEmpty(companyId)) {
            return "(" + col + " = '' or " + col + " is null)";
        }
        args.add(companyId);
        return col + " = ?";
    }

    private static String gs(Cursor c, String col) {
        return c.getString(c.getColumnIndex(col));
    }

    private static long gl(Cursor c, String col) {
        return c.getLong(c.getColumnIndex(col));
    }

    private static int gi(Cursor c, String col) {
        return c.getInt(c.getColumnIndex(col));
    }

    private static double gd(Cursor c, String col) {
        return c.getDouble(c.getColumnIndex(col));
    }

    // ---------- Settings (one row per user) ----------

    private String setting(String col, String userId) {
        return str("select " + col + " from Settings where data_user_id = ?", userId);
    }

    /** Writes one Settings column as a local change, to be uploaded. */
    private void saveSetting(String col, String userId, String value, long time) {
        upd("Settings", cv(col, value, "data_syncAt", time, "upload", 0), "data_user_id = ?", userId);
    }

    private void saveSetting(String col, String userId, String value) {
        upd("Settings", cv(col, value, "upload", 0), "data_user_id = ?", userId);
    }

    /** The Settings row of the user, the cursor on it (its callers read it without moving). */
    public Cursor getSettingsCursor(String userId) {
        Cursor c = query("select * from Settings where data_user_id = ?", userId);
        c.moveToFirst();
        return c;
    }

    /** Numbering settings JSON. */
    public String getNumberingInfo(String userId) {
        return setting("data_number_info", userId);
    }

    public void saveNumberingInfo(String json, String userId, long time) {
        saveSetting("data_number_info", userId, json, time);
    }

    /** Design settings JSON (logo, signature, template). */
    public String getDefaultDesign(String userId) {
        return setting("data_design_info", userId);
    }

    public void saveDefaultDesign(String userId, String json) {
        saveSetting("data_design_info", userId, json);
    }

    /** JSON of the user's current (main) company. */
    public String getCompanyData(String userId) {
        return setting("data_company_info", userId);
    }

    public void saveCompanyData(String userId, String json, long time) {
        saveSetting("data_company_info", userId, json, time);
    }

    /** The user's current company; never null. */
    public CompanyInfo getMainCompany(String userId) {
        CompanyInfo c = SyncHelper.companyFromJson(getCompanyData(userId));
        return c == null ? new CompanyInfo() : c;
    }


    public JSONObject getCompanyInfo(String userId) {
        return json(getCompanyData(userId));
    }


    private static JSONObject json(String s) {
        if (TextUtils.isEmpty(s)) return null;
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            return null;
        }
    }

    /** The other companies of the user, JSON objects joined with "&lt;----&gt;". */
    public String getCompanyList(String userId) {
        return setting("data_attribute1", userId);
    }

    public void saveCompanyList(String userId, String list, long time) {
        saveSetting("data_attribute1", userId, list, time);
    }

    /** The first of the user's other companies (JSON), the one that takes over a deleted main company. */
    public JSONObject getFirstOtherCompany(String userId) {
        String list = getCompanyList(userId);
        return TextUtils.isEmpty(list) ? null : json(list.split(SEP)[0]);
    }

    /** Id of the company that stays current once the chosen one is deleted: the main company, else the first other. */
    public String getDefaultCompanyId(String userId) {
        JSONObject main = json(getCompanyData(userId));
        String id = main == null ? null : main.optString("company_id");
        if (TextUtils.isEmpty(id) || id.equals(MyApplication.companyId)) {
            JSONObject o = getFirstOtherCompany(userId);
            id = o == null ? id : o.optString("company_id");
        }
        return id;
    }

    /**
     * The JSON of one company of the user: the main company, one of the others, or else its row
     * in Company.
     */
    public String getCompanyData(String userId, String companyId) {
        String main = getCompanyData(userId);
        JSONObject o = json(main);
        if (o != null && sameId(o.optString("company_id"), companyId)) return main;
        String list = getCompanyList(userId);
        if (!TextUtils.isEmpty(list)) {
            for (String one : list.split(SEP)) {
                JSONObject j = json(one);
                if (j != null && sameId(j.optString("company_id"), companyId)) return one;
            }
        }
        CompanyInfo c = getCompany(userId, companyId);
        return c == null ? null : SyncHelper.companyToJson(c);
    }

    private static boolean sameId(String x, String y) {
        return TextUtils.isEmpty(x) ? TextUtils.isEmpty(y) : x.equals(y);
    }

    /** Discount settings JSON. */
    public String getDiscountInfo(String userId) {
        return setting("data_discount_info", userId);
    }

    public void saveDiscountInfo(String userId, String json, long time) {
        saveSetting("data_discount_info", userId, json, time);
    }

    /** Tax settings JSON. */
    public String getTaxSettings(String userId) {
        return setting("data_tax_info", userId);
    }

    public void saveTaxSettings(String userId, String json, long time) {
        saveSetting("data_tax_info", userId, json, time);
    }

    /** Currency name. */
    public String getCurrency(String userId) {
        return setting("data_currency", userId);
    }

    public void saveCurrency(String userId, String currency, long time) {
        saveSetting("data_currency", userId, currency, time);
    }

    /** E-mail of the account. */
    public String getUserEmail(String userId) {
        return setting("data_user_email", userId);
    }

    public String getPassword(String userId) {
        return setting("data_user_password", userId);
    }

    public void saveUserEmail(String email, String userId) {
        saveSetting("data_user_email", userId, email);
    }

    /** A guest account signs up: e-mail and password are stored and the account counts as logged in. */
    public void signUpGuest(String userId, String email, String password) {
        upd("Settings", cv("data_user_email", email, "data_user_password", password, "login_state", 1, "upload", 0),
                "data_user_id = ?", userId);
    }

    /** Payment instructions; never null. */
    public PaymentInfo getPaymentInfo(String userId) {
        PaymentInfo p = SyncHelper.billingFromJson(setting("data_payment_info", userId));
        return p == null ? new PaymentInfo() : p;
    }

    public void savePaymentInfo(String userId, String json, long time) {
        saveSetting("data_payment_info", userId, json, time);
    }

    /** Custom labels, or null when none are stored. */
    public CustomLabels getCustomLabels(Context context, String userId) {
        return SyncHelper.invoiceLabelsFromJson(context, setting("data_custom_labels", userId));
    }

    public CustomLabels getCustomLabels(String userId) {
        return getCustomLabels(context, userId);
    }

    public void saveCustomLabels(String json, String userId, long time) {
        saveSetting("data_custom_labels", userId, json, time);
    }

    public void saveSetupState(int setupState, String userId, long time) {
        upd("Settings", cv("setup_state", setupState, "data_syncAt", time, "upload", 0), "data_user_id = ?", userId);
    }

    /** Creates the Settings row of a new user, whose list of other companies (getCompanyList) is empty. */
    public void insertSettings(String userId, String email, String password, String companyInfo, String designInfo,
                   String taxInfo, String discountInfo, String paymentInfo, int loginState) {
        database.insertWithOnConflict("Settings", null, cv("data_user_id", userId, "data_user_email", email,
                "data_user_password", password, "data_company_info", companyInfo, "data_design_info", designInfo,
                "data_tax_info", taxInfo, "data_discount_info", discountInfo, "data_payment_info", paymentInfo,
                "login_state", loginState, "setup_state", 0, "upload", 0, "data_attribute1", ""), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Stamps the Settings row with a sync time. */
    public void setSettingsSyncTime(String userId, long time) {
        upd("Settings", cv("data_syncAt", time), "data_user_id = ?", userId);
    }


    public boolean hasSyncTime(String userId) {
        return lng("select data_syncAt from Settings where data_user_id = ?", userId) > 0;
    }

    public boolean hasUserSettings(String userId) {
        return lng("select count(*) from Settings where data_user_id = ?", userId) > 0;
    }

    public boolean isDataLoaded(String userId) {
        return lng("select count(*) from Category where data_user_id = ?", userId) > 0;
    }

    /** Settings row uploaded: stamped with the cloud time. */
    public void markSettingsSynced(String userId, long time) {
        upd("Settings", cv("data_syncAt", time, "upload", 1), "data_user_id = ?", userId);
    }

    /** Stores the Settings row as read from the cloud (insert). */
    public void insertSettings(CompanySyncRecord r, int loginState) {
        ContentValues v = settingsValues(r, loginState);
        v.put("data_user_id", r.userId);
        database.insertWithOnConflict("Settings", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Overwrites the Settings row with the merged cloud one. */
    public void updateSettings(CompanySyncRecord r, int loginState) {
        upd("Settings", settingsValues(r, loginState), "data_user_id = ?", r.userId);
    }

    private static ContentValues settingsValues(CompanySyncRecord r, int loginState) {
        return cv("data_user_email", r.email, "data_user_password", r.password,
                "data_company_info", r.companyInfo, "data_currency", r.currency, "data_custom_labels", r.customLabels,
                "data_design_info", r.designInfo, "data_discount_info", r.discountInfo, "data_number_info", r.numberInfo,
                "data_payment_info", r.paymentInfo, "data_tax_info", r.taxInfo, "data_syncAt", r.syncAt,
                "setup_state", r.setupState, "login_state", loginState, "upload", 1,
                "data_attribute0", r.attribute0, "data_attribute1", r.attribute1, "data_attribute2", r.attribute2,
                "data_attribute3", r.attribute3, "data_attribute4", r.attribute4, "data_menu_sort", r.menuSort);
    }

    /** A guest's data passes to the account it signs in with. */
    public void replaceUserId(String oldId, String newId) {
        for (String t : new String[]{"Settings", "Category", "Client", "Invoice", "Item", "Tax", "Payment",
                "UnitType", "History", "Notifi", "Company"}) {
            // UnitType and Notifi rows are not uploaded and have no upload column.
            ContentValues v = t.equals("UnitType") || t.equals("Notifi") ? cv("data_user_id", newId)
                    : cv("data_user_id", newId, "upload", 0);
            database.updateWithOnConflict(t, v, "data_user_id = ?", new String[]{oldId}, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /** Log out: the local copy of the account is removed (the cloud keeps it). */
    public void logOut() {
        for (String t : new String[]{"Settings", "Category", "Client", "Invoice", "Item", "Tax", "Payment",
                "UnitType", "History", "Notifi", "Company"}) {
            database.delete(t, null, null);
        }
    }

    /**
     * The default expense categories of a new user (R.array.category_array, id and icon = position), and
     * "Other expense" under the id "17" and icon 17 that the expense editors save by default. Their
     * sync time 0 lets the account's own rows, pulled from the cloud after a log-in, replace them.
     */
    public void insertDefaultCategories(Context context, String userId) {
        String[] names = context.getResources().getStringArray(R.array.category_array);
        for (int n = 0; n < names.length; n++) {
            defaultCategory(userId, String.valueOf(n), n, names[n]);
        }
        defaultCategory(userId, "17", 17, context.getString(R.string.other_expense));
    }

    private void defaultCategory(String userId, String id, int icon, String name) {
        database.insert("Category", null, cv("data_id", id, "data_user_id", userId, "c_icon", icon, "c_name", name,
                "data_deleteAt", 0L, "data_syncAt", 0L, "isDefault", 1, "upload", 0));
    }

    /** A user signing in on this device for the first time gets a Settings row and the defaults. */
    public void createUserSettings(Context context, String userId) {
        database.insertWithOnConflict("Settings", null, cv("data_user_id", userId, "login_state", 1, "upload", 0),
                SQLiteDatabase.CONFLICT_IGNORE);
        if (!isDataLoaded(userId)) insertDefaultCategories(context, userId);
    }

    // ---------- Company ----------

    private static ContentValues companyValues(CompanyInfo c) {
        return cv("company_id", c.companyId, "tax_id", c.taxId, "tax_name", c.taxName, "name", c.name,
                "logo", c.logo != null ? c.logo : c.logoId, "address0", c.address0, "address1", c.address1, "address2", c.address2,
                "fax", c.fax, "phone", c.phone, "email", c.email, "website", c.website);
    }

    private static CompanyInfo company(Cursor c) {
        CompanyInfo r = new CompanyInfo();
        r.companyId = gs(c, "company_id");
        r.taxId = gs(c, "tax_id");
        r.taxName = gs(c, "tax_name");
        r.name = gs(c, "name");
        // An unset logo reads as "", as the company JSON gives it (SyncHelper.companyFromJson).
        String logo = gs(c, "logo");
        r.logo = r.logoId = logo == null ? "" : logo;
        r.address0 = gs(c, "address0");
        r.address1 = gs(c, "address1");
        r.address2 = gs(c, "address2");
        r.fax = gs(c, "fax");
        r.phone = gs(c, "phone");
        r.email = gs(c, "email");
        r.website = gs(c, "website");
        return r;
    }

    /** Adds a company of the user. */
    public void insertCompany(String userId, CompanyInfo c, int upload) {
        ContentValues v = companyValues(c);
        v.put("data_user_id", userId);
        v.put("upload", upload);
        v.put("isDelete", 0);
        database.insert("Company", null, v);
    }

    /** Updates the company with this id. */
    public void updateCompany(String companyId, CompanyInfo c, int upload) {
        ContentValues v = companyValues(c);
        v.put("upload", upload);
        v.put("isDelete", 0);
        ArrayList<Object> args = new ArrayList<>();
        database.update("Company", v, comp("company_id", companyId, args), strings(args));
    }

    private static String[] strings(ArrayList<Object> args) {
        String[] r = new String[args.size()];
        for (int n = 0; n < r.length; n++) r[n] = String.valueOf(args.get(n));
        return r;
    }

    public Cursor queryCompany(String companyId) {
        ArrayList<Object> args = new ArrayList<>();
        return query("select * from Company where " + comp("company_id", companyId, args), args.toArray());
    }

    /** The user's companies that are not deleted. */
    public ArrayList<CompanyInfo> getCompanies(String userId) {
        ArrayList<CompanyInfo> list = new ArrayList<>();
        Cursor c = query("select * from Company where data_user_id = ? and (isDelete is null or isDelete = 0) order by _id", userId);
        while (c.moveToNext()) list.add(company(c));
        c.close();
        return list;
    }

    public CompanyInfo getCompany(String userId, String companyId) {
        ArrayList<Object> args = new ArrayList<>();
        args.add(userId);
        Cursor c = query("select * from Company where data_user_id = ? and " + comp("company_id", companyId, args), args.toArray());
        CompanyInfo r = c.moveToFirst() ? company(c) : null;
        c.close();
        return r;
    }

    /** Number of the user's companies. */
    public int countCompanies(String userId) {
        return (int) lng("select count(*) from Company where data_user_id = ? and (isDelete is null or isDelete = 0)", userId);
    }

    /** Whether the user has clients in the company (else picking a client starts with adding one). */
    public boolean hasClients(String userId, String companyId) {
        ArrayList<Object> args = new ArrayList<>();
        args.add(userId);
        return lng("select count(*) from Client where data_user_id = ? and " + comp("company_id", companyId, args)
                + " and " + ALIVE, args.toArray()) > 0;
    }

    /** Deletes a company. */
    public void deleteCompany(String companyId) {
        ArrayList<Object> args = new ArrayList<>();
        database.update("Company", cv("isDelete", 1, "upload", 0), comp("company_id", companyId, args), strings(args));
    }

    /**
     * Records that a company was deleted or replaced: the user's Settings row, which lists the
     * companies, is stamped and queued so that other devices see the change.
     */
    public void markCompanyDeleted(String userId, String companyId, long time) {
        upd("Settings", cv("data_syncAt", time, "upload", 0), "data_user_id = ?", userId);
    }

    /** New logo of a company. */
    public void updateCompanyLogo(String companyId, String logoId) {
        ArrayList<Object> args = new ArrayList<>();
        database.update("Company", cv("logo", logoId, "upload", 0), comp("company_id", companyId, args), strings(args));
    }

    // ---------- Category ----------

    private static Category category(Cursor c) {
        Category r = new Category();
        r.id = gs(c, "data_id");
        r.name = gs(c, "c_name");
        r.icon = gi(c, "c_icon");
        r.deleteAt = gl(c, "data_deleteAt");
        r.syncAt = gl(c, "data_syncAt");
        return r;
    }

    /** A category of the user. */
    public Cursor queryCategory(String categoryId, String userId) {
        return query("select * from Category where data_id = ? and data_user_id = ?", categoryId, userId);
    }

    public ArrayList<Category> getCategories(String userId) {
        ArrayList<Category> list = new ArrayList<>();
        Cursor c = query("select * from Category where data_user_id = ? and " + ALIVE + " order by _id", userId);
        while (c.moveToNext()) list.add(category(c));
        c.close();
        return list;
    }

    /** Whether a category of this name exists. */
    public boolean hasCategory(String name) {
        return lng("select count(*) from Category where c_name = ? and data_user_id = ? and " + ALIVE,
                name, MyApplication.userId) > 0;
    }

    public void insertCategory(String userId, Category cat, int upload) {
        database.insert("Category", null, cv("data_id", cat.id, "data_user_id", userId, "c_icon", cat.icon, "c_name", cat.name,
                "data_deleteAt", cat.deleteAt, "data_syncAt", cat.syncAt, "isDefault", 0, "upload", upload));
    }

    /** A category from the cloud replaces the user's local one. */
    public void replaceCategory(String userId, Category cat) {
        upd("Category", cv("c_icon", cat.icon, "c_name", cat.name, "data_deleteAt", cat.deleteAt,
                "data_syncAt", cat.syncAt, "upload", 1), "data_id = ? and data_user_id = ?", cat.id, userId);
    }

    public void updateCategory(String categoryId, String name, int icon) {
        upd("Category", cv("c_name", name, "c_icon", icon, "upload", 0), "data_id = ?", categoryId);
    }

    /** Deletes a category. */
    public void markCategoryDeleted(String categoryId, String userId, long time) {
        upd("Category", cv("data_deleteAt", time, "upload", 0), "data_id = ? and data_user_id = ?", categoryId, userId);
    }

    /** Category uploaded. */
    public void markCategorySynced(String userId, String categoryId, long time) {
        upd("Category", cv("data_syncAt", time, "upload", 1), "data_id = ? and data_user_id = ?", categoryId, userId);
    }

    /** The user's categories waiting for upload. */
    public Cursor queryPendingCategories(String userId) {
        return query("select * from Category where data_user_id = ? and upload = 0", userId);
    }

    // ---------- Tax ----------

    private static TaxRecord tax(Cursor c) {
        TaxRecord r = new TaxRecord();
        r.id = gs(c, "data_id");
        r.name = gs(c, "tax_name");
        r.rate = gd(c, "tax_rate");
        r.createAt = gl(c, "data_createAt");
        r.editAt = gl(c, "data_editAt");
        r.deleteAt = gl(c, "data_deleteAt");
        r.syncAt = gl(c, "data_syncAt");
        return r;
    }

    private static ContentValues taxValues(TaxRecord t, int upload) {
        return cv("tax_name", t.name, "tax_rate", t.rate, "data_createAt", t.createAt, "data_editAt", t.editAt,
                "data_deleteAt", t.deleteAt, "data_syncAt", t.syncAt, "upload", upload);
    }

    public Cursor queryTax(String taxId) {
        return query("select * from Tax where data_id = ?", taxId);
    }

    public ArrayList<TaxRecord> getTaxRates(String userId) {
        ArrayList<TaxRecord> list = new ArrayList<>();
        Cursor c = query("select * from Tax where data_user_id = ? and " + ALIVE + " order by data_createAt", userId);
        while (c.moveToNext()) list.add(tax(c));
        c.close();
        return list;
    }

    public int countTaxRates(String userId) {
        return (int) lng("select count(*) from Tax where data_user_id = ? and " + ALIVE, userId);
    }

    public void insertTax(String userId, TaxRecord t, int upload) {
        ContentValues v = taxValues(t, upload);
        v.put("data_id", t.id);
        v.put("data_user_id", userId);
        v.put("isDefault", 0);
        database.insert("Tax", null, v);
    }

    public void updateTax(TaxRecord t, int upload) {
        upd("Tax", taxValues(t, upload), "data_id = ?", t.id);
    }

    /** Deletes a tax rate. */
    public void markTaxDeleted(String taxId, long time) {
        upd("Tax", cv("data_deleteAt", time, "data_editAt", time, "upload", 0), "data_id = ?", taxId);
    }

    public void updateTaxSyncTime(String taxId, long time) {
        upd("Tax", cv("data_syncAt", time, "upload", 1), "data_id = ?", taxId);
    }

    // ---------- Unit types ----------

    public Cursor queryUnitTypes(String userId) {
        return query("select * from UnitType where data_user_id = ? order by time desc", userId);
    }

    /** Remembers a unit type the user typed. */
    public void saveUnitType(String name, String userId, long time) {
        if (TextUtils.isEmpty(name)) return;
        database.insertWithOnConflict("UnitType", null, cv("name", name, "time", time, "data_user_id", userId),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ---------- Client ----------

    private static ContentValues clientValues(ClientInfo c) {
        return cv("client_name", c.name, "client_phone", c.phone, "client_photo_id", c.photoId, "client_email", c.email,
                "data_description", c.description, "client_address0", c.address0, "client_address1", c.address1,
                "client_address2", c.address2, "data_starred", c.starred, "data_createAt", c.createAt,
                "data_deleteAt", c.deleteAt);
    }

    private static ClientInfo client(Cursor c) {
        ClientInfo r = new ClientInfo();
        r.id = gs(c, "data_id");
        r.name = gs(c, "client_name");
        r.phone = gs(c, "client_phone");
        r.photoId = gs(c, "client_photo_id");
        r.email = gs(c, "client_email");
        r.description = gs(c, "data_description");
        r.address0 = gs(c, "client_address0");
        r.address1 = gs(c, "client_address1");
        r.address2 = gs(c, "client_address2");
        r.starred = gi(c, "data_starred");
        r.createAt = gl(c, "data_createAt");
        r.editAt = gl(c, "data_editAt");
        r.deleteAt = gl(c, "data_deleteAt");
        r.companyId = gs(c, "company_id");
        return r;
    }

    public ClientInfo getClient(String clientId) {
        Cursor c = query("select * from Client where data_id = ?", clientId);
        ClientInfo r = c.moveToFirst() ? client(c) : null;
        c.close();
        return r;
    }

    /** The clients of a user and company, by name. */
    public ArrayList<ClientInfo> getClients(String userId, String companyId) {
        ArrayList<Object> args = new ArrayList<>();
        args.add(userId);
        ArrayList<ClientInfo> list = new ArrayList<>();
        Cursor c = query("select * from Client where data_user_id = ? and " + comp("company_id", companyId, args)
                + " and " + ALIVE + " order by client_name collate nocase", args.toArray());
        while (c.moveToNext()) list.add(client(c));
        c.close();
        return list;
    }

    /** Clients whose name, e-mail or phone contains the text; columns 0 id, 1 name, 2 email, 3 photo. */
    public Cursor searchClientsWithPhoto(String text, String userId, String companyId) {
        return searchClients("client_photo_id", text, userId, companyId);
    }

    /** The same with the phone as column 3. */
    public Cursor searchClients(String text, String userId, String companyId) {
        return searchClients("client_phone", text, userId, companyId);
    }

    private Cursor searchClients(String fourth, String text, String userId, String companyId) {
        ArrayList<Object> args = new ArrayList<>();
        args.add(userId);
        String where = comp("company_id", companyId, args);
        args.add(text);
        args.add(text);
        args.add(text);
        return query("select data_id, client_name, client_email, " + fourth + " from Client where data_user_id = ? and "
                + where + " and " + ALIVE + " and (client_name like '%' || ? || '%' or client_email like '%' || ? || '%'"
                + " or client_phone like '%' || ? || '%') order by client_name collate nocase", args.toArray());
    }

    /** Adds a client under a company. */
    public void insertClient(ClientInfo c, String userId, int upload, String companyId) {
        ContentValues v = clientValues(c);
        v.put("data_id", c.id);
        v.put("data_user_id", userId);
        v.put("data_editAt", c.editAt);
        v.put("company_id", companyId);
        v.put("upload", upload);
        database.insert("Client", null, v);
    }

    /** Updates a client. */
    public void updateClient(ClientInfo c, long editAt, int upload) {
        ContentValues v = clientValues(c);
        v.put("data_editAt", editAt);
        v.put("upload", upload);
        upd("Client", v, "data_id = ?", c.id);
    }

    /** Deletes a client. */
    public void markClientDeleted(String clientId, long time) {
        upd("Client", cv("data_deleteAt", time, "data_editAt", time, "upload", 0), "data_id = ?", clientId);
    }

    public void markClientSynced(String clientId, long time) {
        upd("Client", cv("data_syncAt", time, "upload", 1), "data_id = ?", clientId);
    }

    /** Outstanding: sum of balances and number of the client's unpaid invoices. */
    public Cursor queryClientOutstanding(String clientId) {
        return query("select ifnull(sum(balance_amount), 0), count(*) from Invoice where data_client_id = ? and data_type = 0"
                + " and balance_amount > 0 and " + ALIVE, clientId);
    }

    /** Overdue: the same for invoices due before the time. */
    public Cursor queryClientOverdue(String clientId, long time) {
        return query("select ifnull(sum(balance_amount), 0), count(*) from Invoice where data_client_id = ? and data_type = 0"
                + " and balance_amount > 0 and data_date1 < ? and " + ALIVE, clientId, time);
    }

    /** All: sum of totals and number of the client's invoices. */
    public Cursor queryClientTotal(String clientId) {
        return query("select ifnull(sum(total_amount), 0), count(*) from Invoice where data_client_id = ? and data_type = 0 and "
                + ALIVE, clientId);
    }

    // ---------- Invoice ----------

    private static ContentValues invoiceValues(InvoiceInfo in) {
        return cv("data_type", in.type, "balance_amount", in.balanceAmount, "data_client_id", in.clientId,
                "data_createAt", in.createAt, "data_date0", in.date0, "data_date1", in.date1, "data_deleteAt", in.deleteAt,
                "data_description", in.description, "data_editAt", in.editAt, "data_link_estimate", in.linkEstimate,
                "in_allow_discount", in.allowDiscount, "in_allow_tax", in.allowTax, "in_attachments", in.attachments,
                "in_estimate_state", in.estimateState, "in_hasSent", in.hasSent, "in_number", in.number,
                "in_number_id", in.numberId, "in_tax_inclusive", in.taxInclusive,
                "item_discount_currency_style", in.discountCurrencyStyle, "item_discount_style", in.discountStyle,
                "item_discount_value", in.discountValue, "total_amount", in.totalAmount,
                "data_company_info", in.companyInfo, "data_custom_labels", in.customLabels,
                "data_design_info", in.designInfo, "data_payment_info", in.paymentInfo, "remindDate", in.remindDate,
                "notifi_history", in.notificationHistory, "data_attribute2", in.attribute2,
                "data_attribute3", in.attribute3);
    }

    /** Adds an invoice or estimate of the user under a company. */
    public void insertInvoice(String userId, InvoiceInfo in, int upload, String companyId) {
        ContentValues v = invoiceValues(in);
        v.put("data_id", in.id);
        v.put("data_user_id", userId);
        v.put("data_syncAt", in.syncAt);
        v.put("company_id", companyId);
        v.put("upload", upload);
        database.insert("Invoice", null, v);
    }

    /** An invoice from the cloud replaces the local one. */
    public void replaceInvoice(InvoiceInfo in) {
        ContentValues v = invoiceValues(in);
        v.put("data_syncAt", in.syncAt);
        v.put("company_id", in.companyId);
        v.put("upload", 1);
        upd("Invoice", v, "data_id = ?", in.id);
    }

    /** Saves an edited invoice. */
    public void updateInvoice(InvoiceInfo in) {
        ContentValues v = invoiceValues(in);
        v.put("upload", 0);
        upd("Invoice", v, "data_id = ?", in.id);
    }

    /** The Invoice row of the id, the cursor on it (its callers read it without moving). */
    public Cursor getInvoiceCursor(String id) {
        Cursor c = query("select * from Invoice where data_id = ?", id);
        c.moveToFirst();
        return c;
    }

    /** The document if it is not deleted. */
    public Cursor queryUndeletedInvoice(String id) {
        return query("select * from Invoice where data_id = ? and " + ALIVE, id);
    }

    /** The invoice made from an estimate. */
    public Cursor queryInvoiceOfEstimate(String estimateId) {
        Cursor c = query("select * from Invoice where data_link_estimate = ? and data_type = 0 and " + ALIVE, estimateId);
        c.moveToFirst(); // its callers read the row without moving
        return c;
    }

    /** Id of the estimate an invoice was made from. */
    public String getEstimateLinkId(String invoiceId) {
        return str("select data_link_estimate from Invoice where data_id = ?", invoiceId);
    }

    /** Id of the invoice made from an estimate. */
    public String getInvoiceLinkId(String estimateId) {
        return str("select data_id from Invoice where data_link_estimate = ? and data_type = 0 and " + ALIVE, estimateId);
    }

    /** How many documents use a numbering id. */
    public int countByNumberId(String numberId) {
        return (int) lng("select count(*) from Invoice where in_number_id = ?", numberId);
    }

    /** How many documents of a type (0 invoice, 1 estimate) the user has. */
    public int countDocuments(String userId, int type) {
        return (int) lng("select count(*) from Invoice where data_user_id = ? and data_type = ?", userId, type);
    }

    /** Sent flag. */
    public void updateSent(String id, int sent, long time) {
        upd("Invoice", cv("in_hasSent", sent, "data_editAt", time, "upload", 0), "data_id = ?", id);
    }

    /** The design (with signature) stored with one document. */
    public void updateInvoiceDesign(String id, String designJson, long time) {
        upd("Invoice", cv("data_design_info", designJson, "data_editAt", time, "upload", 0), "data_id = ?", id);
    }

    /** Estimate state: 0 pending, 1 approved, 2 declined. */
    public void updateEstimateState(String id, int state, long time) {
        upd("Invoice", cv("in_estimate_state", state, "data_editAt", time, "upload", 0), "data_id = ?", id);
    }

    /** Marks an invoice paid in full. */
    public void setInvoicePaid(String id, long time) {
        upd("Invoice", cv("balance_amount", 0.0, "data_editAt", time, "upload", 0), "data_id = ?", id);
    }

    /** The invoice was opened: its reminders that are due by the time count as read. */
    public void markInvoiceRemindersRead(String id, long time) {
        upd("Notifi", cv("read", 1), "invoice_id = ? and data_date <= ?", id, time);
    }

    /** New total and balance. */
    public void updateInvoiceTotal(String id, double total, double balance, long time) {
        upd("Invoice", cv("total_amount", total, "balance_amount", balance, "data_editAt", time, "upload", 0),
                "data_id = ?", id);
    }

    /** New balance after a payment. */
    public void updateBalance(String id, long time, double balance) {
        upd("Invoice", cv("balance_amount", balance, "data_editAt", time, "upload", 0), "data_id = ?", id);
    }

    /** Total and balance recomputed after a cloud merge. */
    public void updateMergedTotal(String id, double total, double balance) {
        upd("Invoice", cv("total_amount", total, "balance_amount", balance), "data_id = ?", id);
    }

    /** Deletes a document of the type. */
    public void markDeleted(String id, int type, long time) {
        upd("Invoice", cv("data_deleteAt", time, "data_editAt", time, "upload", 0), "data_id = ? and data_type = ?", id, type);
    }

    /** Deletes the payments and the lines of an invoice; its time entries stay (a deleted invoice no longer holds them). */
    public void markLinesAndPaymentsDeleted(String invoiceId, long time) {
        upd("Payment", cv("data_deleteAt", time, "data_editAt", time, "upload", 0),
                "data_father_id = ? and " + ALIVE, invoiceId);
        upd("Item", cv("data_deleteAt", time, "data_editAt", time, "upload", 0),
                "data_father_id = ? and data_type <> 2 and " + ALIVE, invoiceId);
    }

    /** Document uploaded. */
    public void markInvoiceSynced(String id, long time) {
        upd("Invoice", cv("data_syncAt", time, "upload", 1), "data_id = ?", id);
    }

    /** Reminder time of an invoice. */
    public void updateRemindDate(String id, long remindDate, long time) {
        upd("Invoice", cv("remindDate", remindDate, "data_editAt", time, "upload", 0), "data_id = ?", id);
    }

    /** The reminders of an invoice as JSON lines (uploaded with it). */
    public void updateReminderHistory(String id, String history, long time) {
        upd("Invoice", cv("notifi_history", history, "data_editAt", time, "upload", 0), "data_id = ?", id);
    }

    public void clearReadLogs(String id, long time) {
        updateReminderHistory(id, null, time);
    }

    public void setRemindersClearedAt(String id, long time) {
        updateReminderHistory(id, null, time);
    }

    private String userCompany(String prefix, String userId, String companyId, ArrayList<Object> args) {
        args.add(userId);
        return prefix + "data_user_id = ? and " + comp(prefix + "company_id", companyId, args);
    }

    /** The invoice list rows of one status tab; see getOverdueInvoices, getUnpaidInvoices, getUnsentInvoices. */
    private ArrayList<InvoiceListItem> list(String where, String userId, String companyId, Object... extra) {
        ArrayList<Object> args = new ArrayList<>();
        String sql = INV_COLS + " where " + userCompany("Invoice.", userId, companyId, args)
                + " and Invoice.data_type = 0 and " + INV_ALIVE + where
                + " order by Invoice.data_date0 desc, Invoice.data_createAt asc";
        for (Object o : extra) args.add(o);
        JSONObject numbering = json(getNumberingInfo(userId));
        String prefix = numbering == null ? "" : numbering.optString("in_prefix");
        ArrayList<InvoiceListItem> list = new ArrayList<>();
        Cursor c = query(sql, args.toArray());
        while (c.moveToNext()) {
            InvoiceListItem it = new InvoiceListItem();
            it.itemType = 1;
            it.dataId = c.getString(0);
            it.totalAmount = c.getDouble(1);
            it.balanceAmount = c.getDouble(2);
            it.date = c.getLong(4);
            it.dueDate = c.getLong(8);
            it.number = c.getInt(9);
            it.clientName = c.getString(10);
            it.clientId = c.getString(11);
            it.hasSent = gi(c, "in_hasSent");
            it.prefix = prefix;
            it.remindDate = gl(c, "remindDate");
            list.add(it);
        }
        c.close();
        return list;
    }

    /** Overdue invoices: unpaid and due before the time. */
    public ArrayList<InvoiceListItem> getOverdueInvoices(String userId, long time, String companyId) {
        return list(" and Invoice.balance_amount > 0 and Invoice.data_date1 < ?", userId, companyId, time);
    }

    /** Unpaid invoices. */
    public ArrayList<InvoiceListItem> getUnpaidInvoices(String userId, String companyId) {
        return list(" and Invoice.balance_amount > 0", userId, companyId);
    }

    /** Unsent invoices. */
    public ArrayList<InvoiceListItem> getUnsentInvoices(String userId, String companyId) {
        return list(" and Invoice.in_hasSent = 0", userId, companyId);
    }

    /** A client's outstanding (unpaid) invoices. */
    public Cursor queryClientUnpaidInvoices(String clientId) {
        return query(INV_COLS + " where Invoice.data_client_id = ? and Invoice.data_type = 0 and Invoice.balance_amount > 0 and "
                + INV_ALIVE + " order by Invoice.data_date0 desc, Invoice.data_createAt asc", clientId);
    }

    /** All of a client's invoices. */
    public Cursor queryClientInvoices(String clientId) {
        return query(INV_COLS + " where Invoice.data_client_id = ? and Invoice.data_type = 0 and " + INV_ALIVE
                + " order by Invoice.data_date0 desc, Invoice.data_createAt asc", clientId);
    }

    /** A client's overdue invoices (due before the time). */
    public Cursor queryClientOverdueInvoices(String clientId, long time) {
        return query(INV_COLS + " where Invoice.data_client_id = ? and Invoice.data_type = 0 and Invoice.balance_amount > 0"
                + " and Invoice.data_date1 < ? and " + INV_ALIVE
                + " order by Invoice.data_date0 desc, Invoice.data_createAt asc", clientId, time);
    }

    /** A client's unpaid invoices issued before the time (aging). */
    public Cursor queryClientAgingInvoices(String clientId, long time) {
        return query(INV_COLS + " where Invoice.data_client_id = ? and Invoice.data_type = 0 and Invoice.balance_amount > 0"
                + " and Invoice.data_date0 < ? and " + INV_ALIVE + " order by Invoice.data_date1", clientId, time);
    }

    /** A client's invoices issued in [start, end). */
    public Cursor queryClientInvoicesBetween(String clientId, long start, long end) {
        return query(INV_COLS + " where Invoice.data_client_id = ? and Invoice.data_type = 0 and Invoice.data_date0 >= ?"
                + " and Invoice.data_date0 < ? and " + INV_ALIVE + " order by Invoice.data_date0 desc", clientId, start, end);
    }

    /** Unpaid invoices of a user and company issued before the time, with the client (aging report). */
    public Cursor queryAgingInvoices(String companyId, long time, String userId) {
        ArrayList<Object> args = new ArrayList<>();
        String where = userCompany("Invoice.", userId, companyId, args);
        args.add(time);
        return query("select Invoice.balance_amount, Invoice.data_date0, Invoice.data_date1, Client.data_id, Client.client_name,"
                + " Invoice.data_id as invoiceID from Invoice left outer join Client on Invoice.data_client_id = Client.data_id"
                + " where " + where + " and Invoice.data_type = 0 and Invoice.balance_amount > 0 and Invoice.data_date0 < ? and "
                + INV_ALIVE + " order by Client.client_name collate nocase, Invoice.data_date1", args.toArray());
    }

    public Cursor queryAgingRows(String userId, long time, String companyId) {
        return queryAgingInvoices(companyId, time, userId);
    }

    /** Invoices of a user and company issued in [start, end) (sales, tax and profit reports). */
    public Cursor queryInvoicesBetween(String userId, long start, long end, String companyId) {
        ArrayList<Object> args = new ArrayList<>();
        String where = userCompany("Invoice.", userId, companyId, args);
        args.add(start);
        args.add(end);
        return query(INV_COLS + " where " + where + " and Invoice.data_type = 0 and Invoice.data_date0 >= ? and Invoice.data_date0 < ? and "
                + INV_ALIVE + " order by Invoice.data_date0 desc, Invoice.data_createAt asc", args.toArray());
    }

    /** Invoices in [start, end) ordered by client (sales by client). */
    public Cursor queryInvoicesByClientBetween(String userId, long start, long end, String companyId) {
        ArrayList<Object> args = new ArrayList<>();
        String where = userCompany("Invoice.", userId, companyId, args);
        args.add(start);
        args.add(end);
        return query(INV_COLS + " where " + where + " and Invoice.data_type = 0 and Invoice.data_date0 >= ? and Invoice.data_date0 < ? and "
                + INV_ALIVE + " order by Client.client_name collate nocase, Invoice.data_date0", args.toArray());
    }

    /** One invoice with its client, if it belongs to the company. */
    public Cursor queryInvoiceOfCompany(String id, String companyId) {
        ArrayList<Object> args = new ArrayList<>();
        args.add(id);
        return query(INV_COLS + " where Invoice.data_id = ? and " + comp("Invoice.company_id", companyId, args) + " and "
                + INV_ALIVE, args.toArray());
    }

    /** Date of the user's first invoice (start of the report years). */
    public long getFirstInvoiceDate(String userId, String accountId) {
        return lng("select ifnull(min(data_date0), 0) from Invoice where data_user_id = ? and data_type = 0 and " + ALIVE, userId);
    }

    /** Date of the user's last invoice. */
    public long getLastInvoiceDate(String userId, String accountId) {
        return lng("select ifnull(max(data_date0), 0) from Invoice where data_user_id = ? and data_type = 0 and " + ALIVE, userId);
    }

    /** First and last expense date. */
    public long getFirstExpenseDate(String userId, String accountId) {
        return lng("select ifnull(min(data_date0), 0) from Item where data_user_id = ? and data_type = 1 and " + ALIVE, userId);
    }

    public long getLastExpenseDate(String userId, String accountId) {
        return lng("select ifnull(max(data_date0), 0) from Item where data_user_id = ? and data_type = 1 and " + ALIVE, userId);
    }

    /** First and last date of any invoice, expense or payment. */
    public long getFirstDate(String userId, String accountId) {
        long inv = getFirstInvoiceDate(userId, accountId), exp = getFirstExpenseDate(userId, accountId);
        long pay = lng("select ifnull(min(data_date0), 0) from Payment where data_user_id = ? and " + ALIVE, userId);
        long m = 0;
        for (long t : new long[]{inv, exp, pay}) {
            if (t > 0 && (m == 0 || t < m)) m = t;
        }
        return m;
    }

    public long getLastDate(String userId, String accountId) {
        long pay = lng("select ifnull(max(data_date0), 0) from Payment where data_user_id = ? and " + ALIVE, userId);
        return Math.max(Math.max(getLastInvoiceDate(userId, accountId), getLastExpenseDate(userId, accountId)), pay);
    }

    // ---------- Item (line items, catalog items, expenses, time entries) ----------

    private static ContentValues itemValues(InvoiceItem it) {
        return cv("data_type", it.type, "data_client_id", it.clientId, "data_createAt", it.createAt,
                "data_editAt", it.editAt, "data_date0", it.date0, "data_date1", it.date1, "data_deleteAt", it.deleteAt,
                "data_description", it.description, "data_father_id", it.fatherId, "data_link_estimate", it.linkEstimate,
                "data_starred", it.starred, "item_code", it.code, "item_cost", it.cost,
                "item_discount_currency_style", it.discountCurrencyStyle, "item_discount_style", it.discountStyle,
                "item_discount_value", it.discountValue, "item_e_amount", it.expenseAmount,
                "item_e_attachment", it.attachment, "item_e_category_id", it.categoryId, "item_e_tax", it.expenseTax,
                "item_name", it.name, "item_quantity", it.quantity, "item_tax_id", it.taxId,
                "item_tax_inclusive", it.taxInclusive, "item_tax_name", it.taxName, "item_tax_rate", it.taxRate,
                "item_time_isAllDay", it.timeIsAllDay, "item_unit_price", it.unitPrice, "item_unit_type", it.unitType,
                "data_attribute0", it.attribute0, "data_attribute1", it.attribute1, "data_attribute2", it.attribute2,
                "data_attribute3", it.attribute3, "data_attribute4", it.attribute4);
    }

    private static InvoiceItem item(Cursor c) {
        InvoiceItem it = new InvoiceItem();
        it.id = gs(c, "data_id");
        it.type = gi(c, "data_type");
        it.clientId = gs(c, "data_client_id");
        it.createAt = gl(c, "data_createAt");
        it.editAt = gl(c, "data_editAt");
        it.date0 = gl(c, "data_date0");
        it.date1 = gl(c, "data_date1");
        it.deleteAt = gl(c, "data_deleteAt");
        it.description = gs(c, "data_description");
        it.fatherId = gs(c, "data_father_id");
        it.linkEstimate = gs(c, "data_link_estimate");
        it.starred = gi(c, "data_starred");
        it.syncAt = gl(c, "data_syncAt");
        it.code = gs(c, "item_code");
        it.cost = gd(c, "item_cost");
        it.discountCurrencyStyle = gi(c, "item_discount_currency_style");
        it.discountStyle = gi(c, "item_discount_style");
        it.discountValue = gd(c, "item_discount_value");
        it.expenseAmount = gd(c, "item_e_amount");
        it.attachment = gs(c, "item_e_attachment");
        it.categoryId = gs(c, "item_e_category_id");
        it.expenseTax = gd(c, "item_e_tax");
        it.name = gs(c, "item_name");
        it.quantity = gd(c, "item_quantity");
        it.taxId = gs(c, "item_tax_id");
        it.taxInclusive = gi(c, "item_tax_inclusive");
        it.taxName = gs(c, "item_tax_name");
        it.taxRate = gd(c, "item_tax_rate");
        it.timeIsAllDay = gi(c, "item_time_isAllDay");
        it.unitPrice = gd(c, "item_unit_price");
        it.unitType = gs(c, "item_unit_type");
        it.attribute0 = gs(c, "data_attribute0");
        it.attribute1 = gs(c, "data_attribute1");
        it.attribute2 = gs(c, "data_attribute2");
        it.attribute3 = gs(c, "data_attribute3");
        it.attribute4 = gs(c, "data_attribute4");
        return it;
    }

    /** Adds an item of the user. */
    public void insertItem(InvoiceItem it, String userId, int upload) {
        ContentValues v = itemValues(it);
        v.put("data_id", it.id);
        v.put("data_user_id", userId);
        v.put("data_syncAt", it.syncAt);
        v.put("upload", upload);
        database.insert("Item", null, v);
    }

    /** Saves an edited item. */
    public void updateItem(InvoiceItem it) {
        ContentValues v = itemValues(it);
        v.put("upload", 0);
        upd("Item", v, "data_id = ?", it.id);
    }

    /** A time entry's edit: what its editor sets; its invoice or estimate, rate, tax and discount stay. */
    public void updateTimeEntry(InvoiceItem it) {
        upd("Item", cv("data_client_id", it.clientId, "data_createAt", it.createAt, "data_editAt", it.editAt,
                "data_date0", it.date0, "data_date1", it.date1, "data_description", it.description,
                "item_time_isAllDay", it.timeIsAllDay, "item_quantity", it.quantity, "item_unit_type", it.unitType,
                "item_e_attachment", it.attachment, "data_attribute0", it.attribute0, "data_attribute1", it.attribute1,
                "data_attribute2", it.attribute2, "data_attribute3", it.attribute3, "data_attribute4", it.attribute4,
                "upload", 0), "data_id = ?", it.id);
    }

    public Cursor queryItem(String itemId) {
        return query("select * from Item where data_id = ?", itemId);
    }

    /** Line items of an invoice, in the order they were entered. */
    public Cursor getItemsOfInvoice(String invoiceId) {
        return query("select * from Item where data_father_id = ? and " + ALIVE + " order by data_createAt", invoiceId);
    }

    /** Line items of an estimate. */
    public Cursor getItemsOfEstimate(String estimateId) {
        return query("select * from Item where data_link_estimate = ? and " + ALIVE + " order by data_createAt", estimateId);
    }

    /** Deletes an item. */
    public void markItemDeleted(String itemId, long time) {
        upd("Item", cv("data_deleteAt", time, "data_editAt", time, "upload", 0), "data_id = ?", itemId);
    }

    /** A time entry leaves its invoice. */
    public void detachFromInvoice(String itemId, long time) {
        upd("Item", cv("data_father_id", (String) null, "data_editAt", time, "upload", 0), "data_id = ?", itemId);
    }

    /** A time entry leaves its estimate. */
    public void detachFromEstimate(String itemId, long time) {
        upd("Item", cv("data_link_estimate", (String) null, "data_editAt", time, "upload", 0), "data_id = ?", itemId);
    }

    /** Item uploaded. */
    public void updateItemSyncTime(String itemId, long time) {
        upd("Item", cv("data_syncAt", time, "upload", 1), "data_id = ?", itemId);
    }

    private ArrayList<InvoiceItem> items(String where, String userId, String companyId, Object... extra) {
        ArrayList<Object> args = new ArrayList<>();
        args.add(userId);
        String sql = "select Item.*, Client.client_name, Client.client_photo_id, Category.c_name, Category.c_icon,"
                + " exists (select 1 from Invoice where Invoice.data_id = Item.data_father_id and " + INV_ALIVE + ") as billed,"
                + " exists (select 1 from Invoice where Invoice.data_id = Item.data_link_estimate and " + INV_ALIVE + ") as estimated"
                + " from Item left outer join Client on Item.data_client_id = Client.data_id"
                + " left outer join Category on Item.item_e_category_id = Category.data_id where Item.data_user_id = ? and "
                + comp("Item.data_attribute4", companyId, args) + " and " + ITEM_ALIVE + where;
        for (Object o : extra) args.add(o);
        ArrayList<InvoiceItem> list = new ArrayList<>();
        Cursor c = query(sql, args.toArray());
        while (c.moveToNext()) {
            InvoiceItem it = item(c);
            it.itemType = 1;
            it.clientName = gs(c, "client_name");
            it.clientAvatar = gs(c, "client_photo_id");
            it.categoryName = gs(c, "c_name");
            it.categoryIcon = gi(c, "c_icon");
            // A time entry is billed or estimated while the invoice or estimate it went into exists.
            it.billed = gi(c, "billed") == 1;
            it.estimated = gi(c, "estimated") == 1;
            list.add(it);
        }
        c.close();
        return list;
    }

    private static final String CATALOG = " and Item.data_type = 0 and (Item.data_father_id is null or Item.data_father_id = '')"
            + " and (Item.data_link_estimate is null or Item.data_link_estimate = '')";
    private static final String LIKE = " like '%' || ? || '%'";

    /** The catalog items (no invoice or estimate), by name. */
    public ArrayList<InvoiceItem> getCatalogItems(String userId, String companyId) {
        return items(CATALOG + " order by Item.item_name collate nocase", userId, companyId);
    }

    /** Expenses, newest first. */
    public ArrayList<InvoiceItem> getExpenses(String userId, String companyId) {
        return items(" and Item.data_type = 1 order by Item.data_date0 desc, Item.data_createAt asc", userId, companyId);
    }

    /** Time entries, newest first. */
    public ArrayList<InvoiceItem> getTimeEntries(String userId, String companyId) {
        return items(" and Item.data_type = 2 order by Item.data_date0 desc, Item.data_createAt asc", userId, companyId);
    }

    /** Catalog items whose name, code or description contains the text. */
    public ArrayList<InvoiceItem> searchCatalogItems(String text, String userId, String companyId) {
        return items(CATALOG + " and (Item.item_name" + LIKE + " or Item.item_code" + LIKE + " or Item.data_description" + LIKE
                + ") order by Item.item_name collate nocase", userId, companyId, text, text, text);
    }

    /** Expenses whose name or description contains the text. */
    public ArrayList<InvoiceItem> searchExpenses(String text, String userId, String companyId) {
        return items(" and Item.data_type = 1 and (Item.item_name" + LIKE + " or Item.data_description" + LIKE
                + ") order by Item.data_date0 desc", userId, companyId, text, text);
    }

    /** Time entries whose client name or description contains the text. */
    public ArrayList<InvoiceItem> searchTimeEntries(String text, String userId, String companyId) {
        return items(" and Item.data_type = 2 and (Client.client_name" + LIKE + " or Item.data_description" + LIKE
                + ") order by Item.data_date0 desc", userId, companyId, text, text);
    }

    /** Expenses with their category, of a user and company, dated in [start, end). */
    private Cursor expenses(String extra, String userId, long start, long end, String companyId, Object... more) {
        ArrayList<Object> args = new ArrayList<>();
        args.add(userId);
        String where = comp("Item.data_attribute4", companyId, args);
        args.add(start);
        args.add(end);
        for (Object o : more) args.add(o);
        return query("select Item.*, Category.c_name, Category.c_icon from Item left outer join Category"
                + " on Item.item_e_category_id = Category.data_id where Item.data_user_id = ? and " + where
                + " and Item.data_type = 1 and Item.data_date0 >= ? and Item.data_date0 < ? and " + ITEM_ALIVE + extra
                + " order by Item.data_date0 desc, Item.data_createAt asc", args.toArray());
    }

    public Cursor queryExpensesBetween(String userId, long start, long end, String companyId) {
        return expenses("", userId, start, end, companyId);
    }

    /** Expenses of one category. */
    public Cursor queryCategoryExpensesBetween(String userId, String categoryId, long start, long end, String companyId) {
        return expenses(" and Item.item_e_category_id = ?", userId, start, end, companyId, categoryId);
    }

    /** Time entries overlapping [start, end), with their client. */
    public Cursor queryTimeEntriesBetween(String userId, long start, long end, String companyId) {
        ArrayList<Object> args = new ArrayList<>();
        args.add(userId);
        String where = comp("Item.data_attribute4", companyId, args);
        args.add(end);
        args.add(start);
        return query("select Item.*, Client.client_name, Client.client_photo_id from Item left outer join Client"
                + " on Item.data_client_id = Client.data_id where Item.data_user_id = ? and " + where
                + " and Item.data_type = 2 and Item.data_date0 < ? and Item.data_date1 > ? and " + ITEM_ALIVE
                + " order by Item.data_date0", args.toArray());
    }

    // ---------- Payment ----------

    /** Adds a payment of the user. */
    public void insertPayment(String userId, String id, PaymentRecord p, int upload) {
        database.insert("Payment", null, cv("data_id", id, "data_user_id", userId, "data_father_id", p.fatherId,
                "pay_amount", p.amount, "data_date0", p.date, "data_description", p.description,
                "data_createAt", p.createAt, "data_editAt", p.editAt, "data_deleteAt", p.deleteAt,
                "data_syncAt", p.syncAt, "upload", upload));
    }

    /** Sum of the payments of an invoice. */
    public double getPaidAmount(String invoiceId) {
        return dbl("select ifnull(sum(pay_amount), 0) from Payment where data_father_id = ? and " + ALIVE, invoiceId);
    }

    /** Ids of the payments of an invoice. */
    public ArrayList<String> getPaymentIds(String invoiceId) {
        ArrayList<String> list = new ArrayList<>();
        Cursor c = query("select data_id from Payment where data_father_id = ?", invoiceId);
        while (c.moveToNext()) list.add(c.getString(0));
        c.close();
        return list;
    }

    /** Deletes a payment. */
    public void markPaymentDeleted(String id, long time) {
        upd("Payment", cv("data_deleteAt", time, "data_editAt", time, "upload", 0), "data_id = ?", id);
    }

    public void markPaymentDeleted(String paymentId) {
        markPaymentDeleted(paymentId, System.currentTimeMillis());
    }

    /** Payment uploaded. */
    public void markPaymentSynced(String id, long time) {
        upd("Payment", cv("data_syncAt", time, "upload", 1), "data_id = ?", id);
    }

    /** Payments of a user received in [start, end). */
    public Cursor queryPaymentsBetween(String userId, long start, long end) {
        return query("select * from Payment where data_user_id = ? and data_date0 >= ? and data_date0 < ? and " + ALIVE
                + " order by data_date0", userId, start, end);
    }

    /** The payments of an invoice as maps with the keys of the pending ones (id, amount, pay_date, remark). */
    public ArrayList<Map<String, Object>> getPaymentMaps(String userId, String invoiceId) {
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        Cursor c = query("select * from Payment where data_user_id = ? and data_father_id = ? and " + ALIVE
                + " order by data_date0, data_createAt", userId, invoiceId);
        while (c.moveToNext()) {
            Map<String, Object> m = new HashMap<>();
            m.put("id", gs(c, "data_id"));
            m.put("amount", gd(c, "pay_amount"));
            m.put("pay_date", gl(c, "data_date0"));
            m.put("remark", gs(c, "data_description"));
            list.add(m);
        }
        c.close();
        return list;
    }

    // ---------- History ----------

    /** Adds a history record of the user. */
    public void insertHistory(InvoiceRecord r, String userId, int upload) {
        database.insert("History", null, cv("data_id", r.id, "data_user_id", userId, "data_createAt", r.createAt,
                "data_date0", r.date, "data_father_id", r.fatherId, "data_link_id", r.linkId, "data_type", r.type,
                "pay_amount", r.payAmount, "data_syncAt", r.syncAt, "upload", upload));
    }

    /** The history of a document, newest first. */
    public Cursor queryHistory(String id) {
        return query("select * from History where data_father_id = ? order by data_createAt desc", id);
    }

    /** History record uploaded. */
    public void markHistorySynced(String id, long time) {
        upd("History", cv("data_syncAt", time, "upload", 1), "data_id = ?", id);
    }

    // ---------- Notifi (reminders) ----------

    /** Adds a reminder of an invoice at a time. */
    public void insertReminder(String invoiceId, String clientId, long date, int read, String userId, String companyId) {
        database.insertWithOnConflict("Notifi", null, cv("invoice_id", invoiceId, "client_id", clientId, "data_date", date,
                "read", read, "data_user_id", userId, "company_id", companyId, "isDelete", 0), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Whether a reminder exists at the time. */
    public boolean hasReminder(long date) {
        return lng("select count(*) from Notifi where data_date = ? and (isDelete is null or isDelete = 0)", date) > 0;
    }

    public void updateReminder(long date, int read, String invoiceId, String clientId) {
        upd("Notifi", cv("read", read, "invoice_id", invoiceId, "client_id", clientId), "data_date = ?", date);
    }

    /** Moves a reminder to a new time; it is unread again. */
    public void moveReminder(long oldDate, long newDate, String invoiceId) {
        upd("Notifi", cv("data_date", newDate, "read", 0, "isDelete", 0), "data_date = ? and invoice_id = ?", oldDate, invoiceId);
    }

    /** Removes the reminder at the time. */
    public void removeReminder(long date) {
        upd("Notifi", cv("isDelete", 1), "data_date = ?", date);
    }

    /** Reminder read. */
    public void markReminderRead(long date, String invoiceId) {
        upd("Notifi", cv("read", 1), "data_date = ? and invoice_id = ?", date, invoiceId);
    }

    /** The reminders of an invoice. */
    public Cursor queryInvoiceReminders(String invoiceId) {
        return query("select * from Notifi where invoice_id = ? and (isDelete is null or isDelete = 0) order by data_date", invoiceId);
    }

    public void clearReminders(String invoiceId) {
        upd("Notifi", cv("isDelete", 1), "invoice_id = ?", invoiceId);
    }

    /** Reminders of a user and company that are due by the time, newest first. */
    public Cursor queryNotifications(String userId, long time, String companyId) {
        ArrayList<Object> args = new ArrayList<>();
        args.add(userId);
        String where = comp("company_id", companyId, args);
        args.add(time);
        return query("select * from Notifi where data_user_id = ? and " + where + " and data_date <= ?"
                + " and (isDelete is null or isDelete = 0) order by data_date desc", args.toArray());
    }

    /** Number of unread reminders due by the time. */
    public int countUnreadReminders(String userId, long time, String companyId) {
        ArrayList<Object> args = new ArrayList<>();
        args.add(userId);
        String where = comp("company_id", companyId, args);
        args.add(time);
        return (int) lng("select count(*) from Notifi where data_user_id = ? and " + where + " and data_date <= ?"
                + " and read = 0 and (isDelete is null or isDelete = 0)", args.toArray());
    }
}
