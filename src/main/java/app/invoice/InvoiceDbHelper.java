/*
 * Creates and migrates a version-3 SQLite schema of eleven tables such as Settings, Client,
 * Invoice, Item, Company and Notifi, each with an autoincrement _id and a data_user_id column.
 * onCreate builds the schema directly. onUpgrade brings older files forward by renaming a table,
 * recreating it and copying the old rows with empty strings in the new trailing columns; it then
 * builds a Company row from the user's Settings JSON through insertCompany and, when the user has
 * no stored email, tags that user's invoices, items and clients with a new company id.
 */
package app.invoice;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;


import com.elnovel.invoice.MyApplication;

import model.CompanyInfo;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class InvoiceDbHelper extends SQLiteOpenHelper
{
  public static InvoiceDbHelper instance = null;

  /**
   * Kept so onUpgrade can read the shared preferences that hold the current user id.
   */
  public Context context;

  /**
   * Each table rebuild runs rename, CREATE under the old name, copy, drop; CREATE uses IF NOT
   * EXISTS, so without the rename it would be skipped and the copy would read a table that does
   * not exist.
   */
  public String renameSettingsSql = "alter table Settings rename to temp_Settings";

  /**
   * select * plus one '' relies on the new Settings having the old columns in the same order plus
   * one at the end, so the '' lands in data_menu_sort; reordering columns would shift data
   * silently.
   */
  public String copySettingsSql = "insert into Settings select *, '' from temp_Settings";

  public String dropTempSettingsSql = "drop table temp_Settings";

  public String renameInvoiceSql = "alter table Invoice rename to temp_Invoice";

  /**
   * The five '' values fill the last five Invoice columns, remindDate through company_id, so
   * migrated invoices get company_id = '', which the company update at the end of onUpgrade
   * matches.
   */
  public String copyInvoiceSql = "insert into Invoice select *, '', '', '', '', '' from temp_Invoice";

  public String dropTempInvoiceSql = "drop table temp_Invoice";

  public String renameClientSql = "alter table Client rename to temp_Client";

  /**
   * The single '' fills company_id, the last Client column, for the same later update.
   */
  public String copyClientSql = "insert into Client select *, '' from temp_Client";

  public String dropTempClientSql = "drop table temp_Client";

  public InvoiceDbHelper(Context paramContext)
  {
    // Version 3 makes SQLiteOpenHelper call onCreate for a new file and onUpgrade when the stored
    // version is lower; the null factory selects the default cursor.
    super(paramContext, "appxy_invoice.db", null, 3);
    this.context = paramContext;
  }

  /**
   * Takes the database as a parameter so onUpgrade can pass the one it is upgrading. upload and
   * isDelete start at 0, and SQLiteDatabase.insert returns -1 instead of throwing when a row
   * breaks UNIQUE(company_id).
   */
  public final void insertCompany(SQLiteDatabase db,String userId,CompanyInfo companyInfo){
    ContentValues values = new ContentValues();
    values.put("company_id",companyInfo.companyId);
    values.put("tax_id",companyInfo.taxId);
    values.put("tax_name",companyInfo.taxName);
    values.put("name",companyInfo.name);
    values.put("logo",companyInfo.logo);
    values.put("address0",companyInfo.address0);
    values.put("address1",companyInfo.address1);
    values.put("address2",companyInfo.address2);
    values.put("fax",companyInfo.fax);
    values.put("phone",companyInfo.phone);
    values.put("email",companyInfo.email);
    values.put("website",companyInfo.website);
    values.put("upload",0);
    values.put("isDelete",0);
    values.put("data_user_id",userId);
    db.insert("Company", null, values);
  }

  @Override
  public final void onCreate(SQLiteDatabase paramSQLiteDatabase)
  {
    // By SQLite's affinity rules DOUBLE columns get REAL affinity and LONG columns NUMERIC.
    // UNIQUE(data_user_id) keeps one Settings row per user.
    paramSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Settings (_id INTEGER PRIMARY KEY AUTOINCREMENT,data_user_id TEXT,data_user_email TEXT,data_user_password TEXT,passcode TEXT,data_company_info TEXT,data_currency TEXT,data_custom_labels TEXT,data_design_info TEXT,data_discount_info TEXT,data_number_info TEXT,data_payment_info TEXT,data_syncAt LONG,data_tax_info TEXT,login_state INTEGER,setup_state INTEGER,upload INTEGER DEFAULT 0, data_attribute0 TEXT,data_attribute1 TEXT,data_attribute2 TEXT,data_attribute3 TEXT,data_attribute4 TEXT,data_menu_sort TEXT, UNIQUE(data_user_id))");

    paramSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Category (_id INTEGER PRIMARY KEY AUTOINCREMENT,data_id TEXT,data_user_id TEXT,c_icon INTEGER,c_name TEXT,data_deleteAt LONG,data_syncAt LONG,isDefault INTEGER,upload INTEGER DEFAULT 0)");

    // UNIQUE(data_id) here and on Invoice, Item, Payment and History makes a second insert with
    // the same data_id a constraint violation.
    paramSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Client (_id INTEGER PRIMARY KEY AUTOINCREMENT,data_id TEXT,client_address0 TEXT,client_address1 TEXT,client_address2 TEXT,client_email TEXT,client_name TEXT,client_phone TEXT,client_photo_id TEXT,data_createAt LONG,data_deleteAt LONG,data_description TEXT,data_editAt LONG,data_starred INTEGER,data_syncAt LONG,data_user_id TEXT,upload INTEGER DEFAULT 0, company_id TEXT, UNIQUE(data_id))");

    paramSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Invoice (_id INTEGER PRIMARY KEY AUTOINCREMENT,data_id TEXT,data_type INTEGER,data_user_id TEXT,balance_amount DOUBLE,data_client_id TEXT,data_createAt LONG,data_date0 LONG,data_date1 LONG,data_deleteAt LONG,data_description TEXT,data_editAt LONG,data_link_estimate TEXT,data_syncAt LONG,in_allow_discount INTEGER,in_allow_tax INTEGER,in_attachments TEXT,in_estimate_state INTEGER,in_hasSent INTEGER,in_number INTEGER,in_number_id TEXT,in_tax_inclusive INTEGER,item_discount_currency_style INTEGER,item_discount_style INTEGER,item_discount_value DOUBLE,total_amount DOUBLE,data_company_info TEXT,data_custom_labels TEXT,data_design_info TEXT,data_payment_info TEXT,upload INTEGER DEFAULT 0, remindDate LONG,notifi_history TEXT,data_attribute2 TEXT,data_attribute3 TEXT, company_id TEXT, UNIQUE(data_id))");

    paramSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Item (_id INTEGER PRIMARY KEY AUTOINCREMENT,data_id TEXT,data_type INTEGER,data_user_id TEXT,data_client_id TEXT,data_createAt LONG,data_editAt LONG,data_date0 LONG,data_date1 LONG,data_deleteAt LONG,data_description TEXT,data_father_id TEXT,data_link_estimate TEXT,data_starred INTEGER,data_syncAt LONG,item_code TEXT,item_cost DOUBLE,item_discount_currency_style INTEGER,item_discount_style INTEGER,item_discount_value DOUBLE,item_e_amount DOUBLE,item_e_attachment TEXT,item_e_category_id TEXT,item_e_tax DOUBLE,item_name TEXT,item_quantity DOUBLE,item_tax_id TEXT,item_tax_inclusive INTEGER,item_tax_name TEXT,item_tax_rate DOUBLE,item_time_isAllDay INTEGER,item_unit_price DOUBLE,item_unit_type TEXT,data_attribute0 TEXT,data_attribute1 TEXT,data_attribute2 TEXT,data_attribute3 TEXT,data_attribute4 TEXT,upload INTEGER DEFAULT 0, UNIQUE(data_id))");

    paramSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Tax (_id INTEGER PRIMARY KEY AUTOINCREMENT,data_id TEXT,data_user_id TEXT,data_createAt LONG,data_deleteAt LONG,data_editAt LONG,data_syncAt LONG,tax_name TEXT,tax_rate DOUBLE,isDefault INTEGER,upload INTEGER DEFAULT 0)");

    paramSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Payment (_id INTEGER PRIMARY KEY AUTOINCREMENT,data_id TEXT,data_createAt LONG,data_date0 LONG,data_deleteAt LONG,data_description TEXT,data_editAt LONG,data_father_id TEXT,data_syncAt LONG,data_user_id TEXT,pay_amount DOUBLE,upload INTEGER DEFAULT 0, UNIQUE(data_id))");

    paramSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS UnitType (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,time LONG, data_user_id TEXT, UNIQUE(name))");

    paramSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS History(_id INTEGER PRIMARY KEY AUTOINCREMENT,data_createAt LONG,data_date0 LONG,data_father_id TEXT,data_id TEXT,data_link_id TEXT,data_syncAt LONG,data_type INTEGER,data_user_id TEXT,pay_amount DOUBLE, upload INTEGER DEFAULT 0, UNIQUE(data_id))");

    // Notifi rows are unique by data_date, so two notifications with the same timestamp conflict.
    paramSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Notifi(_id INTEGER PRIMARY KEY AUTOINCREMENT,invoice_id TEXT, client_id TEXT, data_date LONG, read INTEGER DEFAULT 0, data_user_id TEXT, company_id TEXT, isDelete INTEGER DEFAULT 0, UNIQUE(data_date))");

    paramSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Company(_id INTEGER PRIMARY KEY AUTOINCREMENT, company_id TEXT, tax_id TEXT, tax_name TEXT, name TEXT, logo TEXT, address0 TEXT, address1 TEXT, address2 TEXT, phone TEXT, fax TEXT, email TEXT, website TEXT, data_user_id TEXT, upload INTEGER DEFAULT 0, isDelete INTEGER DEFAULT 0, UNIQUE(company_id))");
  }

  @Override
  public final void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int oldVersion, int newVersion)
  {
    // A version-1 file rebuilds Settings here and then also runs the block below; a version-2 file
    // runs only that block. The CREATE text must match onCreate so both paths end with the same
    // table.
    if (oldVersion == 1)
    {
        paramSQLiteDatabase.execSQL(renameSettingsSql);
        paramSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Settings (_id INTEGER PRIMARY KEY AUTOINCREMENT,data_user_id TEXT,data_user_email TEXT,data_user_password TEXT,passcode TEXT,data_company_info TEXT,data_currency TEXT,data_custom_labels TEXT,data_design_info TEXT,data_discount_info TEXT,data_number_info TEXT,data_payment_info TEXT,data_syncAt LONG,data_tax_info TEXT,login_state INTEGER,setup_state INTEGER,upload INTEGER DEFAULT 0, data_attribute0 TEXT,data_attribute1 TEXT,data_attribute2 TEXT,data_attribute3 TEXT,data_attribute4 TEXT,data_menu_sort TEXT, UNIQUE(data_user_id))");
        paramSQLiteDatabase.execSQL(copySettingsSql);
        paramSQLiteDatabase.execSQL(dropTempSettingsSql);
    }
    if(oldVersion < 3){
        // Notifi and Company first appear at version 3, so they are only created, not copied.
        paramSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Notifi(_id INTEGER PRIMARY KEY AUTOINCREMENT,invoice_id TEXT, client_id TEXT, data_date LONG, read INTEGER DEFAULT 0, data_user_id TEXT, company_id TEXT, isDelete INTEGER DEFAULT 0, UNIQUE(data_date))");
        paramSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Company(_id INTEGER PRIMARY KEY AUTOINCREMENT, company_id TEXT, tax_id TEXT, tax_name TEXT, name TEXT, logo TEXT, address0 TEXT, address1 TEXT, address2 TEXT, phone TEXT, fax TEXT, email TEXT, website TEXT, data_user_id TEXT, upload INTEGER DEFAULT 0, isDelete INTEGER DEFAULT 0, UNIQUE(company_id))");
        paramSQLiteDatabase.execSQL(renameInvoiceSql);
        paramSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Invoice (_id INTEGER PRIMARY KEY AUTOINCREMENT,data_id TEXT,data_type INTEGER,data_user_id TEXT,balance_amount DOUBLE,data_client_id TEXT,data_createAt LONG,data_date0 LONG,data_date1 LONG,data_deleteAt LONG,data_description TEXT,data_editAt LONG,data_link_estimate TEXT,data_syncAt LONG,in_allow_discount INTEGER,in_allow_tax INTEGER,in_attachments TEXT,in_estimate_state INTEGER,in_hasSent INTEGER,in_number INTEGER,in_number_id TEXT,in_tax_inclusive INTEGER,item_discount_currency_style INTEGER,item_discount_style INTEGER,item_discount_value DOUBLE,total_amount DOUBLE,data_company_info TEXT,data_custom_labels TEXT,data_design_info TEXT,data_payment_info TEXT,upload INTEGER DEFAULT 0, remindDate LONG,notifi_history TEXT,data_attribute2 TEXT,data_attribute3 TEXT, company_id TEXT, UNIQUE(data_id))");
        paramSQLiteDatabase.execSQL(copyInvoiceSql);
        paramSQLiteDatabase.execSQL(dropTempInvoiceSql);
        paramSQLiteDatabase.execSQL(renameClientSql);
        paramSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Client (_id INTEGER PRIMARY KEY AUTOINCREMENT,data_id TEXT,client_address0 TEXT,client_address1 TEXT,client_address2 TEXT,client_email TEXT,client_name TEXT,client_phone TEXT,client_photo_id TEXT,data_createAt LONG,data_deleteAt LONG,data_description TEXT,data_editAt LONG,data_starred INTEGER,data_syncAt LONG,data_user_id TEXT,upload INTEGER DEFAULT 0, company_id TEXT, UNIQUE(data_id))");
        paramSQLiteDatabase.execSQL(copyClientSql);
        paramSQLiteDatabase.execSQL(dropTempClientSql);

        // The user id comes from the userID preference and is also stored in MyApplication.userId;
        // it is concatenated into the queries below, so a missing id becomes the text null.
        SharedPreferences sp = app.util.AppUtils.getAppPreferences(context);
        String userId = sp.getString("userID",null);
        MyApplication.userId = userId;
        Cursor d = paramSQLiteDatabase.rawQuery("select data_design_info from Settings where data_user_id = '"
                + userId + "'", null);
        String settingsJson = null;
        if (d.getCount() > 0) {
            d.moveToFirst();
            settingsJson = d.getString(0);
        }
        d.close();
        String logoId = null;
        try {
            if (settingsJson != null) {
                // getString throws JSONException when logo_id is missing or the JSON is malformed;
                // the catch leaves logoId null and the migration continues.
                logoId = new JSONObject(settingsJson).getString("logo_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        d = paramSQLiteDatabase.rawQuery("select data_company_info from Settings where data_user_id = '"
                + userId + "'", null);
        settingsJson = null;
        CompanyInfo mCompanyInfo = null;
        // The cursor is closed in both branches, before any JSON is parsed by
        // SyncHelper.companyFromJson.
        if(d.getCount() > 0){
            d.moveToFirst();
            settingsJson = d.getString(0);
            d.close();
            if(settingsJson != null){
                mCompanyInfo = SyncHelper.companyFromJson(settingsJson);
            }
        }else{
            d.close();
        }
        // The logo id from the design info is copied onto the parsed company; without company JSON
        // an empty CompanyInfo is used and the logo id is dropped.
        if(mCompanyInfo != null){
            mCompanyInfo.logo = logoId;
        }else{
            mCompanyInfo = new CompanyInfo();
        }

        String email = null;
        d = paramSQLiteDatabase.rawQuery("select data_user_email from Settings where data_user_id = '" + userId + "'", null);
        if(d.getCount() > 0){
            d.moveToFirst();
            email = d.getString(0);
        }
        d.close();
        // With a stored email the company is inserted under the id it already carries; otherwise a
        // random UUID becomes its id and is pushed into Settings, preferences and existing rows.
        if(!TextUtils.isEmpty(email)){
            insertCompany(paramSQLiteDatabase, MyApplication.userId, mCompanyInfo);
        }else {
            String companyId = UUID.randomUUID().toString();
            mCompanyInfo.companyId = companyId;
            insertCompany(paramSQLiteDatabase, userId, mCompanyInfo);

            long syncAt = System.currentTimeMillis();
            String json = SyncHelper.companyToJson(mCompanyInfo);
            ContentValues values = new ContentValues();
            values.put("data_company_info", json);
            values.put("data_syncAt", syncAt);
            values.put("upload", 0);
            // The company JSON, now holding the new id, is written back to the user's Settings row
            // with the current time in data_syncAt and upload reset to 0, the default for new
            // rows.
            paramSQLiteDatabase.update("Settings", values, "data_user_id = ?", new String[]{userId});

            // Also stored under the company_chose_id preference and in MyApplication.companyId,
            // matching the id given to the rows below.
            app.outline.StringAndPrefsUtils.commitString(sp, "company_chose_id", companyId);
            MyApplication.companyId = companyId;

            // Matches this user's invoices whose company_id is '' or null, which includes the rows
            // copied by copyInvoiceSql.
            paramSQLiteDatabase.execSQL("update Invoice set company_id = '" + companyId +
                    "', upload = 0 where data_user_id = '" + userId +
                    "' and (company_id = '' or company_id is null)");

            // Item has no company_id column; data_attribute4 is set to the company id instead, and
            // since Item was not rebuilt, only empty or null values are overwritten.
            paramSQLiteDatabase.execSQL("update Item set data_attribute4 = '" + companyId +
                    "', upload = 0 where data_user_id = '" + userId +
                    "' and (data_attribute4 = '' or data_attribute4 is null)");

            // Same rule for Client, whose copied rows got company_id = '' from copyClientSql.
            paramSQLiteDatabase.execSQL("update Client set company_id = '" + companyId +
                    "', upload = 0 where data_user_id = '" + userId +
                    "' and (company_id = '' or company_id is null)");
        }
    }
  }
}
