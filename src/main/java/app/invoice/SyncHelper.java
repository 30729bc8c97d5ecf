/*
 * Moves invoice data between the local SQLite database and a DynamoDB table, with pictures going
 * to and from S3, and converts each record type to and from the JSON text stored in the cloud
 * rows. uploadPendingData gathers local rows still waiting to upload from eight tables and wraps
 * each as an InvoiceTable with a type code from "0" to "7". It saves them one at a time through
 * CloudSync, stamps each local row as synced, then queues its pictures for S3. syncFromCloud pages
 * through all cloud rows changed since a given time and routes each by the same type code to a
 * merge that keeps the cloud copy only when its syncAt is strictly newer than the local one. It
 * then recomputes total and balance due for every invoice it wrote. Each *ToJson method has a
 * *FromJson partner that shares its key names, so a key changed in one must change in the other.
 */
package app.invoice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;


import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.receiver.AlarmReceiver;
import com.elnovel.invoicepro.a.R;

import cloud.CloudSync;
import app.invoice.draw.CommonUtils;
import model.Category;
import model.ClientInfo;
import model.CompanyInfo;
import model.CompanySyncRecord;
import model.CustomLabels;
import model.DiscountInfo;
import model.InvoiceInfo;
import model.InvoiceItem;
import model.InvoiceOptions;
import model.InvoiceRecord;
import model.NumberingInfo;
import model.PaymentInfo;
import model.PaymentRecord;
import model.TaxInfo;
import model.TaxRecord;
import app.settings.listeners.TextHelper;
import download.ImageDownloader;
import transfer.UploadListener;
import app.util.AppUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and keeps no fields of its own. The sync methods do read static state
 * held elsewhere: MyApplication's login state, DynamoDB client manager and user id.
 */
public final class SyncHelper {

    // ---------- to json ----------

    public static String numberSettingsToJson(NumberingInfo num) {
        // Builds the numbering settings JSON read back by numberSettingsFromJson. Ids and prefixes
        // are written only when non-empty, and each begin number only when it is zero or more. For
        // a key left out, the reader falls back to its own defaults, which are 1 for both begin
        // numbers. Any exception while building makes the method return null instead of partial
        // JSON.
        if (!num.equals("{}")) {
            try {
                JSONObject jsonObj = new JSONObject();
                if (!TextUtils.isEmpty(num.invoiceNumberId))
                    jsonObj.put("number_id", num.invoiceNumberId);
                if (!TextUtils.isEmpty(num.invoicePrefix))
                    jsonObj.put("in_prefix", num.invoicePrefix);
                // A negative begin number is left out entirely, so after a round trip it comes
                // back as 1, not as the negative value.
                if (num.invoiceBegin >= 0)
                    jsonObj.put("invoice_begin", num.invoiceBegin);
                if (!TextUtils.isEmpty(num.estimateNumberId))
                    jsonObj.put("estimate_id", num.estimateNumberId);
                if (!TextUtils.isEmpty(num.estimatePrefix))
                    jsonObj.put("es_prefix", num.estimatePrefix);
                if (num.estimateBegin >= 0)
                    jsonObj.put("estimate_begin", num.estimateBegin);
                return jsonObj.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Serializes an InvoiceItem for upload. The type-specific keys depend on data_type 0, 1 or 2,
     * while the shared fields after the switch are written for every type. itemFromJson reads the
     * same keys back and picks its date parser by the same type and all-day flag, so the two
     * methods must change together. Any exception returns null, and uploadPendingData then stores
     * that null as the row content.
     */
    public static String itemToJson(InvoiceItem it) {
        int dataType = it.type;
        String dataClientId = it.clientId;
        long dataCreateAt = it.createAt;
        long dataEditAt = it.editAt;
        long dataDate0 = it.date0;
        long dataDate1 = it.date1;
        long dataDeleteAt = it.deleteAt;
        String dataDesc = it.description;
        String dataFatherId = it.fatherId;
        String dataLinkEstimate = it.linkEstimate;
        int dataStar = it.starred;
        double itemCost = it.cost;
        String itemCode = it.code;
        int itemDiscountCurrencyStyle = it.discountCurrencyStyle;
        int itemDiscountStyle = it.discountStyle;
        double itemDiscountValue = it.discountValue;
        double itemEAmount = it.expenseAmount;
        String itemEAttachment = it.attachment;
        String itemECategoryId = it.categoryId;
        double itemETax = it.expenseTax;
        String itemName = it.name;
        double itemQuantity = it.quantity;
        String itemTaxId = it.taxId;
        int itemTaxInclusive = it.taxInclusive;
        String itemTaxName = it.taxName;
        double itemTaxRate = it.taxRate;
        int itemTimeIsAllday = it.timeIsAllDay;
        double itemUnitPrice = it.unitPrice;
        String itemUnitType = it.unitType;
        String data_attribute0_placeholder = it.attribute0;
        String data_attribute1_placeholder = it.attribute1;
        String data_attribute2_placeholder = it.attribute2;
        String data_attribute3_placeholder = it.attribute3;
        String data_attribute4_placeholder = it.attribute4;
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("data_type", dataType);

            // A data_type other than 0, 1 or 2 matches no case, so only data_type and the shared
            // fields below reach the JSON.
            switch (dataType) {
                case 1:
                    // Dates are sent only when positive, because zero stands for an unset date.
                    // When the key is absent, itemFromJson leaves the field at the InvoiceItem
                    // default instead of parsing anything.
                    if (dataDate0 > 0) {
                        // Types 0 and 1 write dates in the local-time format, and itemFromJson
                        // reads them back with parseDateToMillis rather than the GMT parser.
                        jsonObj.put("data_date0", AppUtils.formatIsoDateLocal(dataDate0));
                    }
                    if (!TextUtils.isEmpty(itemName))
                        jsonObj.put("item_name", itemName);
                    jsonObj.put("data_starred", dataStar);
                    if (!TextUtils.isEmpty(itemECategoryId)) {
                        jsonObj.put("item_e_category_id", itemECategoryId);
                    }
                    jsonObj.put("item_e_tax", itemETax);
                    break;
                case 0:
                    if (dataDate0 > 0) {
                        jsonObj.put("data_date0", AppUtils.formatIsoDateLocal(dataDate0));
                    }
                    jsonObj.put("data_starred", dataStar);
                    if (!TextUtils.isEmpty(itemName))
                        jsonObj.put("item_name", itemName);

                    jsonObj.put("item_cost", itemCost);
                    // item_code is put even when it is null. org.json's put with a null value
                    // removes the key rather than storing JSON null, so the receiver reads an
                    // empty string for it.
                    jsonObj.put("item_code", itemCode);
                    break;
                case 2:
                    // For type 2, a timed entry (all-day flag 0) writes both dates with the GMT
                    // formatter, and an all-day entry writes them with the local formatter.
                    // itemFromJson's type-2 branch makes the matching choice when it parses, so
                    // changing one side alone would shift the read-back times by the zone offset.
                    if (itemTimeIsAllday == 0) {
                        if (dataDate0 > 0) {
                            jsonObj.put("data_date0", AppUtils.formatIsoDateGmt(dataDate0));
                        }
                        if (dataDate1 > 0) {
                            jsonObj.put("data_date1", AppUtils.formatIsoDateGmt(dataDate1));
                        }
                    } else {
                        if (dataDate0 > 0) {
                            jsonObj.put("data_date0", AppUtils.formatIsoDateLocal(dataDate0));
                        }
                        if (dataDate1 > 0) {
                            jsonObj.put("data_date1", AppUtils.formatIsoDateLocal(dataDate1));
                        }
                    }
                    // The client id is attached only to type 2 entries, and only when non-empty.
                    // The other types never send data_client_id, even if the field is set.
                    if (!TextUtils.isEmpty(dataClientId)) {
                        jsonObj.put("data_client_id", dataClientId);
                    }

                    // The flag is written under item_time_isAllday with a lowercase d, which
                    // differs from the local column item_time_isAllDay. Both spellings are in use
                    // and each must stay as it is.
                    jsonObj.put("item_time_isAllday", itemTimeIsAllday);

                    break;
            }

            // The creation time is always written, unlike the delete and edit times below, which
            // are sent only when positive.
            jsonObj.put("data_createAt", AppUtils.formatIsoDateGmt(dataCreateAt));

            if (dataDeleteAt > 0)
                jsonObj.put("data_deleteAt", AppUtils.formatIsoDateGmt(dataDeleteAt));
            if (dataEditAt > 0)
                jsonObj.put("data_editAt", AppUtils.formatIsoDateGmt(dataEditAt));
            if (!TextUtils.isEmpty(dataDesc))
                jsonObj.put("data_description", dataDesc);
            if (!TextUtils.isEmpty(dataFatherId)) {
                jsonObj.put("data_father_id", dataFatherId);
            }
            if (!TextUtils.isEmpty(dataLinkEstimate)) {
                jsonObj.put("data_link_estimate", dataLinkEstimate);
            }

            // The numeric fields are sent as they are, zero included, so the receiver always gets
            // explicit values for them. It does not have to rely on its own optDouble or optInt
            // defaults for these keys.
            jsonObj.put("item_e_amount", itemEAmount);
            jsonObj.put("item_discount_currency_style", itemDiscountCurrencyStyle);
            jsonObj.put("item_discount_style", itemDiscountStyle);
            jsonObj.put("item_discount_value", itemDiscountValue);
            jsonObj.put("item_quantity", itemQuantity);
            if (!TextUtils.isEmpty(itemTaxId))
                jsonObj.put("item_tax_id", itemTaxId);
            jsonObj.put("item_tax_inclusive", itemTaxInclusive);
            if (!TextUtils.isEmpty(itemTaxName))
                jsonObj.put("item_tax_name", itemTaxName);

            jsonObj.put("item_tax_rate", itemTaxRate);
            jsonObj.put("item_unit_price", itemUnitPrice);
            if (!TextUtils.isEmpty(itemUnitType))
                jsonObj.put("item_unit_type", itemUnitType);

            // Each of the five attribute strings is sent under its own key only when non-empty.
            // itemFromJson's optString turns any absent one into an empty string rather than null.
            if (!TextUtils.isEmpty(data_attribute0_placeholder))
                jsonObj.put("data_attribute0", data_attribute0_placeholder);
            if (!TextUtils.isEmpty(data_attribute1_placeholder))
                jsonObj.put("data_attribute1", data_attribute1_placeholder);
            if (!TextUtils.isEmpty(data_attribute2_placeholder))
                jsonObj.put("data_attribute2", data_attribute2_placeholder);
            if (!TextUtils.isEmpty(data_attribute3_placeholder))
                jsonObj.put("data_attribute3", data_attribute3_placeholder);
            if (!TextUtils.isEmpty(data_attribute4_placeholder))
                jsonObj.put("data_attribute4", data_attribute4_placeholder);
            if (!TextUtils.isEmpty(itemEAttachment))
                jsonObj.put("item_e_attachment", itemEAttachment);

            // toString produces compact single-line JSON, and this string is exactly what is saved
            // as the cloud row's content.
            return jsonObj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null for a null record. The creation, payment date and edit times are always written
     * in GMT, and the delete time only when positive. paymentFromJson reads data_date0 with the
     * GMT parser as well, so the payment date keeps its exact instant.
     */
    public static String paymentToJson(PaymentRecord pay) {
        if (pay == null) return null;
        long pay_date = pay.date;
        double pay_amount = pay.amount;
        String pay_description = pay.description;
        String pay_father_id = pay.fatherId;
        long pay_createAt = pay.createAt;
        long pay_editAt = pay.editAt;
        long pay_deleteAt = pay.deleteAt;
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("data_createAt", AppUtils.formatIsoDateGmt(pay_createAt));
            jsonObj.put("data_date0", AppUtils.formatIsoDateGmt(pay_date));
            if (pay_deleteAt > 0) {
                jsonObj.put("data_deleteAt", AppUtils.formatIsoDateGmt(pay_deleteAt));
            }
            // A null description or father id drops its key, because org.json's put removes the
            // mapping for a null value. paymentFromJson then reads an empty description and a null
            // father id.
            jsonObj.put("data_description", pay_description);
            jsonObj.put("data_editAt", AppUtils.formatIsoDateGmt(pay_editAt));
            jsonObj.put("data_father_id", pay_father_id);
            jsonObj.put("pay_amount", pay_amount);
            return jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes billing settings under the short keys that billingFromJson reads back. The text
     * fields are left out when empty, while the two accept flags, the due terms and setup are
     * always written. The argument must not be null; reading its first field would throw
     * NullPointerException, which this catch of JSONException does not handle.
     */
    public static String billingToJson(PaymentInfo billingSettings) {
        try {
            JSONObject jsonObj = new JSONObject();
            if (!TextUtils.isEmpty(billingSettings.payServiceName))
                jsonObj.put("b_p_name", billingSettings.payServiceName);
            if (!TextUtils.isEmpty(billingSettings.bankName))
                jsonObj.put("b_name", billingSettings.bankName);
            if (!TextUtils.isEmpty(billingSettings.bankNumber))
                jsonObj.put("b_number", billingSettings.bankNumber);
            if (!TextUtils.isEmpty(billingSettings.otherInstruction))
                jsonObj.put("o_instru", billingSettings.otherInstruction);
            // b_accept and p_accept are booleans here. billingFromJson reads them with optBoolean,
            // which gives false for a missing key.
            jsonObj.put("b_accept", billingSettings.bankAccept);
            jsonObj.put("d_terms", billingSettings.dueTerms);
            jsonObj.put("p_accept", billingSettings.paypalAccept);
            if (!TextUtils.isEmpty(billingSettings.paypalAccount))
                jsonObj.put("p_acount", billingSettings.paypalAccount);
            jsonObj.put("setup", billingSettings.setup);

            return jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Produces the same key set as billingToJson from loose values. The difference is that
     * p_acount is always put, so only a null account, and not an empty one, leaves the key out.
     */
    public static String billingFieldsToJson(String payPro, String bank, String number,
                                             boolean allowOnline, int term, String instruction,
                                             boolean clientPaySend, String account, boolean hasSetup) {
        try {
            JSONObject jsonObj = new JSONObject();
            if (!TextUtils.isEmpty(payPro)) jsonObj.put("b_p_name", payPro);
            if (!TextUtils.isEmpty(bank)) jsonObj.put("b_name", bank);
            if (!TextUtils.isEmpty(number)) jsonObj.put("b_number", number);
            if (!TextUtils.isEmpty(instruction)) jsonObj.put("o_instru", instruction);
            jsonObj.put("b_accept", allowOnline);
            jsonObj.put("d_terms", term);
            jsonObj.put("p_accept", clientPaySend);
            jsonObj.put("p_acount", account);
            jsonObj.put("setup", hasSetup);

            return jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * When discount is off, only apply=false is written. discountFromJson then fills its defaults:
     * apply_style 2, style 0, amount_style 0 and value 0.0.
     */
    public static String discountToJson(boolean allowDiscount, int applyStyle, int type,
                                        int amountStyle, double amount) {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("apply", allowDiscount);
            if (allowDiscount) {
                jsonObj.put("apply_style", applyStyle);
                jsonObj.put("style", type);
                jsonObj.put("amount_style", amountStyle);
                jsonObj.put("value", amount);
            }
            return jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * When tax is off, only apply=false is sent, and taxSettingsFromJson supplies the rest: label
     * VAT, start 1-1 and an empty default rate. The rate is kept as a string in both directions
     * and is never parsed here.
     */
    public static String taxSettingsToJson(boolean allowTax, String taxName, String taxRate, boolean inclusive,
                                           String startMonth) {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("apply", allowTax);
            if (allowTax) {
                if (!TextUtils.isEmpty(taxName))
                    jsonObj.put("label", taxName);
                jsonObj.put("default", taxRate);
                jsonObj.put("inclusive", inclusive);
                if (!TextUtils.isEmpty(startMonth))
                    jsonObj.put("start", startMonth);
            }
            return jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only timestamps, name and rate go into the content. The tax's own id travels as the data id
     * of the InvoiceTable row, and its syncAt as the row's syncAt. A null record returns null.
     */
    public static String taxToJson(TaxRecord tr) {
        if (tr != null && !tr.equals("{}")) {
            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("data_createAt", AppUtils.formatIsoDateGmt(tr.createAt));
                jsonObj.put("data_editAt", AppUtils.formatIsoDateGmt(tr.editAt));
                if (tr.deleteAt > 0) {
                    jsonObj.put("data_deleteAt", AppUtils.formatIsoDateGmt(tr.deleteAt));
                }

                // A null name drops the tax_name key. taxFromJson then reads it as an empty
                // string.
                jsonObj.put("tax_name", tr.name);
                jsonObj.put("tax_rate", tr.rate);

                return jsonObj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    // ---------- from cloud ----------

    public static void syncCategory(InvoiceDao db, InvoiceTable row) {
        // Merges one cloud category row. An existing local row with this data id and user id is
        // replaced only when the cloud syncAt is strictly later than the local data_syncAt, so a
        // tie keeps the local copy. A missing row is inserted. This method is used when
        // syncFromCloud runs without its first pass for categories.
        String dataId = row.getDataID();
        String syncTime = row.getSyncAt();
        String userId = row.getUserID();

        // The lookup matches on both data id and user id, while the client, item, payment, tax and
        // history merges match on data id alone.
        Cursor cr = db.database.rawQuery("select data_syncAt from Category where data_id = ? and data_user_id = ?",
                new String[]{String.valueOf(dataId), userId});
        if (cr.getCount() > 0) {
            cr.moveToFirst();
            long localSync = cr.getLong(0);
            if (AppUtils.parseGmtDateToMillis(syncTime) > localSync) {
                String content = row.getContentInfo();
                Category category = categoryFromJson(content);
                // Storing the cloud syncAt on the local row means that fetching the same cloud row
                // again produces a tie, and the next merge skips it.
                category.syncAt = AppUtils.parseGmtDateToMillis(syncTime);
                category.id = dataId;
                db.replaceCategory(userId, category);
            }
        } else {
            String content = row.getContentInfo();
            Category category = categoryFromJson(content);
            category.syncAt = AppUtils.parseGmtDateToMillis(syncTime);
            category.id = dataId;
            db.insertCategory(userId, category, 1);
        }
        cr.close();
    }

    /**
     * Merges one cloud client by data id with the strictly-newer rule, then downloads the client's
     * photo into Image/crop. The photo is skipped when the client carries a positive delete time.
     * The update branch passes the client's editAt to updateClient, and the insert branch passes
     * the company id taken from the content.
     */
    public static void syncClient(Context ctx, String rootPath, InvoiceDao db, InvoiceTable row) {
        String cropPath = CommonUtils.concat(rootPath, "/Image/crop");
        ImageDownloader dowloader = new ImageDownloader(ctx);
        String dataId = row.getDataID();
        String syncTime = row.getSyncAt();
        String userId = row.getUserID();

        // Unlike syncCategory, the client lookup does not filter by user, so a row with this id
        // under any user counts as existing.
        Cursor cr = db.database.rawQuery("select data_syncAt from Client where data_id = ?",
                new String[]{String.valueOf(dataId)});
        Log.e("load client", dataId + "  " + cr.getCount());
        if (cr.getCount() > 0) {
            cr.moveToFirst();
            long localSync = cr.getLong(0);
            if (AppUtils.parseGmtDateToMillis(syncTime) > localSync) {
                String content = row.getContentInfo();
                ClientInfo client = clientFromJson(content);
                AppUtils.parseGmtDateToMillis(syncTime);
                client.id = dataId;
                db.updateClient(client, client.editAt, 1);

                // A deleteAt of zero or less means the client is live. A client carrying a
                // positive delete time keeps its row updated, but its photo is not fetched.
                if (client.deleteAt <= 0) {
                    try {
                        String pId = client.photoId;
                        if (!TextUtils.isEmpty(pId)) {
                            // The same photoId.jpg name is given as both name arguments. A
                            // download failure is caught and logged, and the merge itself has
                            // already been written by then.
                            dowloader.download(cropPath, pId + ".jpg", pId + ".jpg", null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {

            String content = row.getContentInfo();
            ClientInfo client = clientFromJson(content);
            // The company id comes from data_attribute4 in the content; clientFromJson reads it
            // there because clientToJson writes it there. It is passed to insertClient as a
            // separate argument.
            String compId = client.companyId;
            AppUtils.parseGmtDateToMillis(syncTime);
            client.id = dataId;
            Log.e("insert clinet>>", client.name + "  " + client.id + "  " + compId);
            db.insertClient(client, userId, 1, compId);

            if (client.deleteAt <= 0) {
                try {
                    String pId = client.photoId;
                    if (!TextUtils.isEmpty(pId)) {
                        dowloader.download(cropPath, pId + ".jpg", pId + ".jpg", null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        cr.close();
    }

    /**
     * Downloads the rows changed in the cloud since the last sync and merges them into the local database.
     *
     * @param ctx
     * @param db
     * @param companyId
     * @param lastSynTime
     * @param isCategory  categories and taxes are merged in a first pass
     */
    public static void syncFromCloud(Context ctx, InvoiceDao db,
                                     String companyId,
                                     long lastSynTime,
                                     boolean isCategory) {
        // Works in stages: fetch every changed row into memory, run an optional first pass over
        // categories (7) and taxes (5), dispatch all rows by type, then recompute totals for the
        // invoices written. The DynamoDB query and CloudSync calls block the calling thread, so
        // callers should run this off the main thread.
        String rootPath = AppUtils.getStorageDirPath(ctx);

        Log.e("lastSyncTime", new Date(lastSynTime) + " ");

        ArrayList<InvoiceTable> dataList = new ArrayList<InvoiceTable>();

        // With loginState 0, no query is made and dataList stays empty. The method then writes
        // nothing locally and recomputes nothing.
        if (MyApplication.loginState != 0) {
            AmazonDynamoDBClient ddbClient = MyApplication.clientManager.getDynamoDBClient();
            DynamoDBMapper mapper = new DynamoDBMapper(ddbClient);

            // The range condition below compares strings, so it assumes the stored data_syncAt
            // values are in this same formatIsoDateGmt format. In that format, string order
            // matches time order.
            String lastTime = AppUtils.formatIsoDateGmt(lastSynTime);

            // hash key: the user id
            Condition hashKeyCondition = new Condition()
                    .withComparisonOperator(ComparisonOperator.EQ).withAttributeValueList(
                            new AttributeValue().withS(companyId));

            // range key: synced at or after the last sync time
            Condition rangeKeyCondition = new Condition().withComparisonOperator(
                    ComparisonOperator.GE).withAttributeValueList(new AttributeValue().withS(lastTime));

            // The query runs against a secondary index whose hash key is data_user_id and range
            // key is data_syncAt. Passing companyId as the hash value limits the results to that
            // id's rows.
            QueryRequest queryRequest = new QueryRequest();
            queryRequest.setTableName("InvoiceProElnovel");
            queryRequest.setIndexName("newestData-index");
            queryRequest.addKeyConditionsEntry("data_user_id", hashKeyCondition);
            // When the formatted time is empty, the range condition is left off, and every row of
            // the user id is fetched.
            if (!TextUtils.isEmpty(lastTime)) {
                queryRequest.addKeyConditionsEntry("data_syncAt", rangeKeyCondition);
            }

            // One query call returns one page. The loop feeds LastEvaluatedKey back as
            // ExclusiveStartKey until it comes back null, so every matching row is held in memory
            // before any merge starts.
            Map<String, AttributeValue> lastKeyEvaluated = null;
            do {
                if (lastKeyEvaluated != null) {
                    queryRequest.setExclusiveStartKey(lastKeyEvaluated);
                }

                QueryResult result = ddbClient.query(queryRequest);
                // marshallIntoObjects maps each raw attribute map onto InvoiceTable through that
                // class's DynamoDB mapper annotations.
                dataList.addAll(mapper.marshallIntoObjects(InvoiceTable.class, result.getItems()));

                lastKeyEvaluated = result.getLastEvaluatedKey();
            } while (lastKeyEvaluated != null);

        }

        Log.e("sync data>>>>>>", dataList.size() + "");

        // categories and taxes first
        if (isCategory) {
            // This pass writes categories and taxes before the dispatch loop runs. Unlike
            // syncCategory and syncTax, it replaces or updates an existing local row whatever its
            // local sync time, while still stamping the cloud syncAt on it.
            for (InvoiceTable row : dataList) {
                String dateType = row.getDataType();
                if (dateType.equals("7")) {
                    String dataId = row.getDataID();
                    String syncTime = row.getSyncAt();
                    // Here the rows are stored under the companyId argument, not under the user id
                    // carried on the cloud row, which is what syncCategory and syncTax use.
                    String userId = companyId;

                    String content = row.getContentInfo();
                    Category category = categoryFromJson(content);
                    category.syncAt = AppUtils.parseGmtDateToMillis(syncTime);
                    category.id = dataId;

                    Cursor cr = db.queryCategory(dataId, userId);
                    if (cr.getCount() > 0) {
                        db.replaceCategory(userId, category);
                    } else {
                        db.insertCategory(userId, category, 1);
                    }
                    cr.close();
                } else if (dateType.equals("5")) {
                    String dataId = row.getDataID();
                    String userId = companyId;

                    String content = row.getContentInfo();
                    TaxRecord tax = taxFromJson(content);
                    tax.syncAt = AppUtils.parseGmtDateToMillis(row.getSyncAt());
                    tax.id = dataId;

                    Cursor cr = db.queryTax(dataId);
                    if (cr.getCount() > 0) {
                        cr.moveToFirst();
                        db.updateTax(tax, 1);
                    } else {
                        db.insertTax(userId, tax, 1);
                    }
                    cr.close();
                }
            }

        }

        // Collects the ids of invoices inserted or replaced in this run; only these get their
        // totals recomputed at the end. An invoice whose cloud copy was not newer keeps its stored
        // totals.
        ArrayList<String> invoiceIds = new ArrayList<String>();

        for (InvoiceTable row : dataList) {
            String data_type = row.getDataType();
            // The type codes are the ones uploadPendingData assigns: 0 settings, 1 invoice, 2
            // item, 3 client, 4 history, 5 tax, 6 payment, 7 category. Any other code is ignored.
            switch (data_type) {
                case "0": {
                    // user settings and companies
                    String photosPath = CommonUtils.concat(rootPath, "/Image/photos");
                    String signPath = CommonUtils.concat(rootPath, "/Image/signature");
                    ImageDownloader downloader = new ImageDownloader(ctx);

                    // Settings rows are looked up and written under the user id on the cloud row,
                    // not under the companyId argument.
                    String userId = row.getUserID();
                    String email = row.getEmail();
                    String password = row.getPassword();
                    String companyInfo = row.getCompanyInfo();
                    String currency = row.getCurrency();
                    String customLabels = row.getCustomLabels();
                    String designInfo = row.getDesignInfo();
                    String discountInfo = row.getDiscountInfo();
                    String numberInfo = row.getNumberInfo();
                    String paymentInfo = row.getPaymentInfo();
                    String taxInfo = row.getTaxInfo();
                    String remoteAttr0 = row.getData_attribute0();
                    String remoteAttr1 = row.getData_attribute1();
                    String remoteAttr2 = row.getData_attribute2();
                    String remoteAttr3 = row.getData_attribute3();
                    String remoteAttr4 = row.getData_attribute4();
                    String menuSort = row.getMenuSort();
                    int setup;
                    // setup_state is stored in the cloud as text. A null or non-numeric value
                    // makes parseInt throw, and the catch then uses 0.
                    try {
                        setup = Integer.parseInt(row.getSetup_state());
                    } catch (Exception e) {
                        e.printStackTrace();
                        setup = 0;
                    }

                    String dataSyncAt = row.getSyncAt();

                    // Exactly one of two paths follows: update the existing settings row and
                    // reconcile companies, or insert settings and companies from scratch on a
                    // device that has none.
                    Cursor cr = db.getSettingsCursor(userId);
                    Log.e("setting count", cr.getCount() + " ");
                    Log.e("data_attribute1>>", remoteAttr1 + " ");
                    if (cr.getCount() > 0) {
                        cr.moveToFirst();
                        // The local time is a long of milliseconds, while the cloud value is text
                        // that parseGmtDateToMillis converts before the comparison.
                        long localSyncTime = cr.getLong(cr.getColumnIndex("data_syncAt"));
                        String localCompInfo = cr.getString(cr.getColumnIndex("data_company_info"));
                        cr.getString(cr.getColumnIndex("data_attribute1"));
                        // old main company id
                        CompanyInfo localCompanyInfo = companyFromJson(localCompInfo);
                        String oldCompanyId = null;
                        if (localCompanyInfo != null) {
                            oldCompanyId = localCompanyInfo.companyId;
                        }

                        Log.e("time>>>", AppUtils.parseGmtDateToMillis(dataSyncAt) + "  "
                                + localSyncTime);
                        CompanySyncRecord uset = new CompanySyncRecord();
                        // The whole settings update, company reconciliation included, runs only
                        // when the cloud copy is strictly newer. Otherwise the settings and
                        // companies stay as they are and only the cursor is closed.
                        if (AppUtils.parseGmtDateToMillis(dataSyncAt) > localSyncTime) {
                            // attribute1 is not copied from the cloud here. It is set at the end
                            // from the rebuilt list of non-main companies, and companyInfo is
                            // chosen below from the local state of the main company.
                            uset.userId = userId;
                            uset.email = email;
                            uset.syncAt = AppUtils.parseGmtDateToMillis(dataSyncAt);
                            uset.password = (password);
                            uset.currency = (currency);
                            uset.customLabels = (customLabels);
                            uset.designInfo = (designInfo);
                            uset.discountInfo = (discountInfo);
                            uset.numberInfo = (numberInfo);
                            uset.paymentInfo = (paymentInfo);
                            uset.taxInfo = (taxInfo);
                            uset.setupState = setup;
                            uset.attribute0 = remoteAttr0;
                            uset.attribute2 = remoteAttr2;
                            uset.attribute3 = remoteAttr3;
                            uset.attribute4 = remoteAttr4;
                            uset.menuSort = menuSort;

                            CompanyInfo cCom;
                            // An empty company string yields a blank CompanyInfo, so the main id
                            // and logo are whatever that constructor leaves.
                            if (!TextUtils.isEmpty(companyInfo)) {
                                cCom = companyFromJson(companyInfo);
                            } else {
                                cCom = new CompanyInfo();
                            }
                            String mainCompanyId = cCom.companyId;
                            String cLogo = cCom.logoId;

                            boolean hasChange;
                            // update main company
                            ArrayList<CompanyInfo> companyList = new ArrayList<CompanyInfo>();
                            Cursor companyCursor = db.queryCompany(mainCompanyId);
                            // There are three outcomes for the cloud main company: it exists
                            // locally with isDelete set to 1, it exists and is live, or it is
                            // absent locally.
                            if (companyCursor.getCount() > 0) {
                                int deleted = app.invoice.AppUtils.getIntColumn(companyCursor, "isDelete");
                                // With isDelete set to 1, the cloud main company is not restored.
                                // The local main company JSON is pushed to the cloud with the
                                // current time and kept as companyInfo, and the cloud company is
                                // marked deleted again. The old local main id then stays the main
                                // id for the list built below.
                                if (deleted == 1) {
                                    // main company was changed locally: keep the local one
                                    hasChange = true;
                                    long currentTs = System.currentTimeMillis();
                                    CloudSync.updateCompany(MyApplication.userId, localCompInfo, null, null,
                                            currentTs);
                                    companyList.add(localCompanyInfo);
                                    uset.companyInfo = localCompInfo;
                                    db.markCompanyDeleted(MyApplication.userId, mainCompanyId, currentTs);
                                    mainCompanyId = oldCompanyId;
                                } else {
                                    // A live local copy is overwritten with the cloud fields.
                                    // hasChange stays false here, so the other-companies list is
                                    // pushed later with a zero sync time, unless a later step sets
                                    // the flag.
                                    uset.companyInfo = (companyInfo);
                                    db.updateCompany(mainCompanyId, cCom, 1);
                                    companyList.add(cCom);
                                    hasChange = false;
                                }
                            } else {
                                // A main company that is new on this device is inserted and counts
                                // as a change.
                                hasChange = true;
                                uset.companyInfo = (companyInfo);
                                db.insertCompany(userId, cCom, 1);
                                companyList.add(cCom);
                            }
                            companyCursor.close();

                            // The logo is requested with a .jpg name and a .png name, and
                            // ImageDownloader decides how the two are used. This runs only when
                            // the logo id is non-empty.
                            if (!TextUtils.isEmpty(cLogo)) {
                                String lim = CommonUtils.concat(cLogo, ".jpg");
                                String lp = CommonUtils.concat(cLogo, ".png");
                                downloader.download(photosPath, lim, lp, null);
                            }

                            // other companies from the cloud
                            if (!TextUtils.isEmpty(remoteAttr1)) {
                                // Non-main companies travel in attribute1 as JSON objects joined
                                // by the text <---->. split treats its argument as a regex, and
                                // none of these characters is special there. An entry that
                                // companyFromJson cannot parse returns null and is skipped.
                                String remoteCompInfo[] = remoteAttr1.split("<---->");
                                for (int i = 0; i < remoteCompInfo.length; i++) {
                                    CompanyInfo rComp = companyFromJson(remoteCompInfo[i]);
                                    if (rComp != null) {
                                        companyList.add(rComp);
                                        String rLogo = rComp.logoId;
                                        String rCompId = rComp.companyId;
                                        Cursor existCursor;
                                        // An empty company id is matched against rows whose
                                        // company_id is empty or NULL. That way a single company
                                        // without an id is found and updated instead of being
                                        // inserted again.
                                        if (TextUtils.isEmpty(rCompId)) {
                                            existCursor = db.database.rawQuery(
                                                    "select _id from Company where company_id = '' or company_id is null",
                                                    null);
                                        } else {
                                            existCursor = db.database.rawQuery(
                                                    "select _id from Company where company_id = ?",
                                                    new String[]{rCompId});
                                        }
                                        // The cursor is only needed for its count, so it is closed
                                        // before the update or insert runs.
                                        boolean exist = existCursor.getCount() > 0;
                                        existCursor.close();
                                        if (exist) {
                                            Log.e("update loacl comp", rCompId + "   ");
                                            db.updateCompany(rCompId, rComp, 1);
                                        } else {
                                            hasChange = true;
                                            db.insertCompany(userId, rComp, 1);
                                        }

                                        String lim = CommonUtils.concat(rLogo, ".jpg");
                                        String lp = CommonUtils.concat(rLogo, ".png");
                                        downloader.download(photosPath, lim, lp, null);
                                    }
                                }
                            }

                            // remove local companies that are not in the cloud any more
                            ArrayList<CompanyInfo> localList = db.getCompanies(userId);
                            ArrayList<CompanyInfo> removeLocal = new ArrayList<CompanyInfo>();
                            // Removes every local company whose id matches no entry of
                            // companyList, which holds the main company plus the cloud's other
                            // companies; two empty ids count as a match. Each removed company is
                            // also flagged deleted and counts as a change. Example: with local ids
                            // A, B and one empty id, and cloud ids A and empty, only B is removed.
                            for (CompanyInfo lc : localList) {
                                String lCompId = lc.companyId;
                                boolean exist = false;
                                for (CompanyInfo rc : companyList) {
                                    String rCompId = rc.companyId;
                                    if (TextUtils.isEmpty(rCompId) && TextUtils.isEmpty(lCompId)) {
                                        exist = true;
                                        break;
                                    } else if (!TextUtils.isEmpty(rCompId) && rCompId.equals(lCompId)) {
                                        exist = true;
                                        break;
                                    }
                                }
                                if (!exist) {
                                    db.deleteCompany(lCompId);
                                    removeLocal.add(lc);
                                    // mark as deleted so other devices get it
                                    long currentTs = System.currentTimeMillis();
                                    db.markCompanyDeleted(MyApplication.userId, lCompId, currentTs);
                                    hasChange = true;
                                }
                            }

                            // removeAll compares elements with equals. removeLocal holds the very
                            // objects taken from localList, so they match even if CompanyInfo has
                            // no equals override of its own.
                            localList.removeAll(removeLocal);

                            // json list of all companies except the main one
                            String otherCompInfo = null;
                            // Rebuilds attribute1 from the remaining local companies, leaving out
                            // the current main one (matched by id, with empty ids equal). The
                            // entries are joined with <---->, and the result stays null when there
                            // are none. Example: local M as main, plus A and B, gives A<---->B.
                            for (CompanyInfo lc : localList) {
                                String lcid = lc.companyId;
                                if ((TextUtils.isEmpty(lcid) && TextUtils.isEmpty(mainCompanyId)) ||
                                        (!TextUtils.isEmpty(lcid) && lcid.equals(mainCompanyId))) {
                                    continue;
                                }
                                String lcjs = companyToJson(lc);
                                if (otherCompInfo == null) {
                                    otherCompInfo = lcjs;
                                } else {
                                    otherCompInfo = TextHelper.concatThree(otherCompInfo, "<---->", lcjs);
                                }
                            }

                            // hasEmail is 1 only for an email that contains something other than
                            // whitespace.
                            int hasEmail = !TextUtils.isEmpty(email) && email.trim().length() > 0 ? 1 : 0;
                            uset.attribute1 = (otherCompInfo);
                            db.updateSettings(uset, hasEmail);

                            // When anything changed, the rebuilt list is pushed with the network
                            // time as its sync time, and the settings row is stamped with that
                            // time. Otherwise both use zero. A failure here is caught and logged,
                            // and the rest of the merge still runs.
                            try {
                                long otherSyncTime;
                                if (hasChange) {
                                    otherSyncTime = AppUtils.getNetworkTime();
                                    CloudSync.updateOtherCompanies(MyApplication.userId, otherCompInfo,
                                            otherSyncTime);
                                } else {
                                    CloudSync.updateOtherCompanies(MyApplication.userId, otherCompInfo, 0L);
                                    otherSyncTime = 0L;
                                }
                                db.markSettingsSynced(userId, otherSyncTime);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // download sign
                            try {
                                // designFromJson returns null for empty or {} design info; reading
                                // signId then throws inside this try. The signature download is
                                // then skipped, and the merge continues.
                                InvoiceOptions dis = designFromJson(designInfo);
                                String dLogo = dis.signId;
                                String lim = CommonUtils.concat(dLogo, ".jpg");
                                String lp = CommonUtils.concat(dLogo, ".png");
                                downloader.download(signPath, lim, lp, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // insert into local db
                        CompanySyncRecord uset = new CompanySyncRecord();

                        // First sync on this device: settings are inserted from the cloud row as
                        // they are, attribute1 included. The company reconciliation of the update
                        // branch does not run here.
                        uset.userId = userId;
                        uset.email = email;
                        uset.syncAt = AppUtils.parseGmtDateToMillis(dataSyncAt);
                        uset.password = password;
                        uset.companyInfo = companyInfo;
                        uset.currency = currency;
                        uset.customLabels = customLabels;
                        uset.designInfo = designInfo;
                        uset.discountInfo = discountInfo;
                        uset.numberInfo = numberInfo;
                        uset.paymentInfo = paymentInfo;
                        uset.taxInfo = taxInfo;
                        uset.setupState = setup;
                        uset.attribute0 = remoteAttr0;
                        uset.attribute1 = remoteAttr1;
                        uset.attribute2 = remoteAttr2;
                        uset.attribute3 = remoteAttr3;
                        uset.attribute4 = remoteAttr4;
                        uset.menuSort = menuSort;

                        // The inserted flag is 1 only when the email contains something other than
                        // whitespace, the same rule as hasEmail in the update branch.
                        db.insertSettings(uset, !TextUtils.isEmpty(email) && email.trim().length() > 0 ? 1 : 0);

                        CompanyInfo cComp;
                        if (!TextUtils.isEmpty(companyInfo)) {
                            cComp = companyFromJson(companyInfo);
                        } else {
                            cComp = new CompanyInfo();
                        }
                        String cLogo = cComp.logoId;
                        // add main local company
                        app.invoice.AppUtils.logAppend(new StringBuilder(), cComp.companyId, "  ",
                                "insert company");
                        db.insertCompany(userId, cComp, 1);
                        if (!TextUtils.isEmpty(cLogo)) {
                            String lim = CommonUtils.concat(cLogo, ".jpg");
                            String lp = CommonUtils.concat(cLogo, ".png");
                            downloader.download(photosPath, lim, lp, null);
                        }

                        // Each parsed other company is inserted directly, without checking for an
                        // existing row, and its logo download is attempted.
                        if (!TextUtils.isEmpty(remoteAttr1)) {
                            // add the other companies
                            String remoteCompInfo[] = remoteAttr1.split("<---->");
                            for (int i = 0; i < remoteCompInfo.length; i++) {
                                CompanyInfo rComp = companyFromJson(remoteCompInfo[i]);
                                if (rComp == null) continue;
                                String rLogo = rComp.logoId;
                                db.insertCompany(userId, rComp, 1);

                                String lim = rLogo + ".jpg";
                                String lp = CommonUtils.concat(rLogo, ".png");
                                downloader.download(photosPath, lim, lp, null);
                            }
                        }

                        // download sign
                        try {
                            InvoiceOptions dis = designFromJson(designInfo);
                            String dLogo = dis.signId;
                            String lim = CommonUtils.concat(dLogo, ".jpg");
                            String lp = CommonUtils.concat(dLogo, ".png");
                            downloader.download(signPath, lim, lp, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The settings cursor is closed after both branches, once all reads from it
                    // are done.
                    cr.close();
                }
                break;
                case "1": {
                    // Parses the invoice and merges it with the strictly-newer rule. Alarm
                    // scheduling and attachment and signature downloads follow the merge whether
                    // or not the local copy was replaced.
                    ImageDownloader downloader = new ImageDownloader(ctx);
                    String dataId = row.getDataID();
                    String syncTime = row.getSyncAt();

                    String content = row.getContentInfo();
                    InvoiceInfo info = invoiceFromJson(content);
                    // compId is the invoice's company, read from data_attribute4 by
                    // invoiceFromJson. The companyId argument is passed separately to the DAO and
                    // reminder calls.
                    String compId = info.companyId;
                    info.syncAt = AppUtils.parseGmtDateToMillis(syncTime);
                    info.id = dataId;

                    long deleteAt = info.deleteAt;
                    String clientId = info.clientId;
                    // reminder alarm
                    long remindDate = info.remindDate;
                    // notificationHistory is a newline-separated list of reminder JSON objects.
                    // importReminders and mergeReminders expand it into local reminder rows.
                    String noDate = info.notificationHistory;

                    Cursor cr = db.database.rawQuery("select data_syncAt from Invoice where data_id = ?",
                            new String[]{String.valueOf(dataId)});
                    if (cr.getCount() > 0) {
                        cr.moveToFirst();
                        long localSync = cr.getLong(0);

                        if (AppUtils.parseGmtDateToMillis(syncTime) > localSync) {

                            Log.e("sync time", syncTime + " " + info.id + "  " + info.editAt);
                            Log.e("sync update invoice", dataId + "  " + info.number + " "
                                    + new Date(info.editAt));

                            // The id is recorded before the write so that the balance pass at the
                            // end recomputes this invoice.
                            invoiceIds.add(dataId);

                            db.replaceInvoice(info);
                            // mergeReminders also rewrites the invoice's reminder history from the
                            // local reminder table. The insert branch uses importReminders
                            // instead, which only inserts.
                            mergeReminders(db, dataId, clientId, noDate, companyId, compId);
                        }
                    } else {
                        invoiceIds.add(dataId);

                        db.insertInvoice(companyId, info, 1, compId);
                        importReminders(db, dataId, clientId, noDate, companyId, compId);
                    }

                    long currTime = System.currentTimeMillis();
                    // Only a reminder time later than now gets an alarm, so past reminders are
                    // never scheduled again.
                    if (remindDate > currTime) {
                        scheduleInvoiceReminder(ctx, remindDate, dataId);
                    }

                    // Attachments and the signature are downloaded only for an invoice whose
                    // delete time is zero or less.
                    if (deleteAt <= 0) {
                        String atts = info.attachments;
                        if (!TextUtils.isEmpty(atts)) {
                            String cropPath = CommonUtils.concat(rootPath, "/Image/crop");
                            // Attachment ids are separated by newlines. Each one is fetched as
                            // id.jpg and as the thumbnail id_s.jpg, both into Image/crop.
                            String ids[] = atts.split("\n");
                            for (String attach : ids) {
                                String lim = CommonUtils.concat(attach, ".jpg");
                                downloader.download(cropPath, lim, lim, null);
                                downloader.download(cropPath, attach + "_s.jpg",
                                        CommonUtils.concat(attach, "_s.jpg"), null);
                            }
                        }

                        String cdesign = info.designInfo;
                        if (!TextUtils.isEmpty(cdesign)) {
                            try {
                                JSONObject jo = new JSONObject(cdesign);
                                // A missing sign_id gives null from the fallback. A JSON null
                                // value comes back from optString as the text null, so both cases
                                // are rejected before downloading.
                                String LOGO_ID = jo.optString("sign_id", null);
                                if (!TextUtils.isEmpty(LOGO_ID) && !"null".equals(LOGO_ID)) {
                                    downloader.download(rootPath + "/Image/signature", LOGO_ID + ".jpg",
                                            LOGO_ID + ".png", null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    cr.close();
                }
                break;
                case "2":
                    syncItem(ctx, rootPath, db, row);
                    break;
                case "3":
                    syncClient(ctx, rootPath, db, row);
                    break;
                case "4": {
                    String dataId = row.getDataID();
                    String syncTime = row.getSyncAt();
                    String userId = row.getUserID();

                    // History rows are merged inline with the strictly-newer rule. An update
                    // rewrites only date, father id, link id, type, amount and syncAt, so the
                    // local createAt stays.
                    Cursor cr = db.database.rawQuery("select data_syncAt from History where data_id = ?",
                            new String[]{String.valueOf(dataId)});
                    if (cr.getCount() > 0) {
                        cr.moveToFirst();
                        long localSync = cr.getLong(0);

                        if (AppUtils.parseGmtDateToMillis(syncTime) > localSync) {
                            String content = row.getContentInfo();
                            InvoiceRecord rec = historyFromJson(content);
                            rec.syncAt = AppUtils.parseGmtDateToMillis(syncTime);
                            rec.id = dataId;

                            ContentValues cv = new ContentValues();
                            cv.put("data_date0", rec.date);
                            cv.put("data_father_id", rec.fatherId);
                            cv.put("data_link_id", rec.linkId);
                            cv.put("data_type", rec.type);
                            cv.put("pay_amount", rec.payAmount);

                            cv.put("data_syncAt", rec.syncAt);
                            // Setting upload to 1 keeps a row that came from the cloud out of
                            // uploadPendingData, which selects only rows with upload = 0. Without
                            // it, the merge would send the same row straight back.
                            cv.put("upload", 1);
                            db.database.update("History", cv,
                                    "data_id = ?", new String[]{
                                            rec.id
                                    });
                        }
                    } else {
                        String content = row.getContentInfo();
                        InvoiceRecord rec = historyFromJson(content);
                        rec.syncAt = AppUtils.parseGmtDateToMillis(syncTime);
                        rec.id = dataId;
                        db.insertHistory(rec, userId, 1);
                    }
                    cr.close();
                }
                break;
                case "5":
                    // already merged in the first pass
                    if (!isCategory) {
                        syncTax(db, row);
                    }
                    break;
                case "6":
                    syncPayment(db, row);
                    break;
                case "7":
                    // already merged in the first pass
                    if (!isCategory) {
                        syncCategory(db, row);
                    }
                    break;
                default:
                    break;
            }
        }

        // recalculate totals and balances of the synced invoices
        Log.e("重算balance", ">>>>>>>>>>>>>>>>>>>>>");
        // Totals are recomputed only after every row has been merged. An invoice's items may
        // appear later in dataList than the invoice itself, so computing inside the dispatch could
        // miss them.
        for (String id : invoiceIds) {
            Cursor cr = db.getInvoiceCursor(id);
            if (cr.getCount() > 0) {
                // Type 0 reads its lines through getItemsOfInvoice, and any other type through
                // getItemsOfEstimate.
                int iType = app.invoice.AppUtils.getIntColumn(cr, "data_type");
                // The invoice row supplies the tax-inclusive flag and the invoice-level
                // adjustment. The adjustment uses the same column names as the item rows.
                int taxInclusive = cr.getInt(cr.getColumnIndex("in_tax_inclusive"));
                int iDiscountCurrencyStyle = cr.getInt(cr
                        .getColumnIndex("item_discount_currency_style"));
                int iDiscountCurrencyRateStyle = cr
                        .getInt(cr.getColumnIndex("item_discount_style"));
                double iDiscountCurrencyAmount = cr.getDouble(cr
                        .getColumnIndex("item_discount_value"));

                Cursor items;
                if (iType == 0) {
                    items = db.getItemsOfInvoice(id);
                } else {
                    items = db.getItemsOfEstimate(id);
                }
                // summary of the items
                double summary = 0;
                ArrayList<Double> amountList = new ArrayList<Double>();
                ArrayList<Map<String, Double>> taxList = new ArrayList<Map<String, Double>>();
                // Each line's amount is quantity times price plus a signed adjustment.
                // item_discount_style 0 subtracts (discount), any other value adds (markup).
                // item_discount_currency_style 0 treats the value as a percent of quantity times
                // price, any other value as a fixed amount.
                while (items.moveToNext()) {
                    String invoiceItemId = items.getString(items.getColumnIndex("data_id"));
                    int discountCurrencyRateStyle = items.getInt(items
                            .getColumnIndex("item_discount_style"));
                    int discountCurrencyStyle = items.getInt(items
                            .getColumnIndex("item_discount_currency_style"));
                    double discount = items.getDouble(items.getColumnIndex("item_discount_value"));
                    double price = items.getDouble(items.getColumnIndex("item_unit_price"));
                    double quantity = items.getDouble(items.getColumnIndex("item_quantity"));
                    double taxRate = items.getDouble(items.getColumnIndex("item_tax_rate"));

                    // Every double goes through its string form before becoming a BigDecimal. new
                    // BigDecimal(0.1) would carry the full binary expansion
                    // 0.1000000000000000055..., while the string form gives exactly 0.1.
                    BigDecimal tDisount;
                    if (discountCurrencyRateStyle == 0) {
                        // discount: subtracted
                        if (discountCurrencyStyle == 0) {
                            // Percent discount: minus quantity times price times percent, divided
                            // by 100 at 5 places, then rounded half-up to 2 places. Example:
                            // quantity 3, price 10, discount 15 gives -450 / 100 = -4.50.
                            tDisount = CommonUtils.divideWithScale(100, (new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -quantity, "")).multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(price, "")))).multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(discount, ""))),
                                    5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                        } else {
                            // A fixed discount is just the negated value. For example, a 2.5
                            // discount becomes -2.5.
                            tDisount = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -discount, ""));
                        }
                    } else {
                        // markup: added
                        if (discountCurrencyStyle == 0) {
                            tDisount = CommonUtils.divideWithScale(100, (new BigDecimal(app.invoice.AppUtils.concatDouble(quantity, "")).multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(price, "")))).multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(discount, ""))),
                                    5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                        } else {
                            // A fixed markup is added as it is, with a positive sign.
                            tDisount = new BigDecimal(app.invoice.AppUtils.concatDouble(discount, ""));
                        }
                    }

                    // Combines quantity, price and the signed adjustment into the line amount at 2
                    // places, half-up. For the example above, 30.00 - 4.50 = 25.50, which is added
                    // to the running summary.
                    double amount = app.invoice.AppUtils.multiplyAddAndRound(new BigDecimal(app.invoice.AppUtils.concatDouble(quantity, "")), new BigDecimal(app.invoice.AppUtils.concatDouble(price, "")), tDisount, 2, BigDecimal.ROUND_HALF_UP);
                    summary = summary + amount;

                    // Each line's tax rate and amount are kept, so tax can be worked out per line
                    // once the invoice-level adjustment is known.
                    Map<String, Double> itemMap = new HashMap<String, Double>();
                    itemMap.put("rate", taxRate);
                    itemMap.put("summary", amount);
                    taxList.add(itemMap);
                }
                // The items cursor is closed before the invoice-level step, which uses only the
                // collected numbers.
                items.close();

                // invoice level discount or markup
                BigDecimal discountCurrencyDecimal;
                // Invoice-level adjustment: the same two flags give discountCurrencyDecimal, a
                // signed amount added to the summary. iDiscountCurrencyAmount is recast as a
                // signed percent so the tax loop can spread it over the lines.
                if (iDiscountCurrencyStyle == 0) {
                    if (iDiscountCurrencyRateStyle == 0) {
                        // Percent discount on the invoice. Example: summary 200 and discount 10
                        // give -200 × 10 / 100 = -20.00, and the stored percent becomes -10.
                        discountCurrencyDecimal = CommonUtils.divideWithScale(100, (new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -summary, ""))).multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(iDiscountCurrencyAmount, ""))),
                                5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                        // The sign flip turns the percent into a negative share for the tax loop,
                        // matching the negative amount just computed.
                        iDiscountCurrencyAmount = -iDiscountCurrencyAmount;
                    } else {
                        discountCurrencyDecimal = CommonUtils.divideWithScale(100, (new BigDecimal(app.invoice.AppUtils.concatDouble(summary, ""))).multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(iDiscountCurrencyAmount, ""))),
                                5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
                    }
                } else {
                    // fixed amount: converted to a percentage of the summary
                    if (iDiscountCurrencyRateStyle == 0) {
                        // A fixed amount is converted to its percent of the summary. Example: 10
                        // off a summary of 200 gives -5. With a summary of zero or less the
                        // percent stays 0, so no division by zero happens and the lines get no
                        // share.
                        double th = 0;
                        if (summary > 0)
                            th = -iDiscountCurrencyAmount * 100 / summary;
                        // The amount itself stays fixed, negated for a discount; only the percent
                        // used for tax is derived.
                        discountCurrencyDecimal = new BigDecimal(app.invoice.AppUtils.appendDouble(new StringBuilder(), -iDiscountCurrencyAmount, ""));
                        iDiscountCurrencyAmount = th;
                    } else {
                        double th = 0;
                        if (summary > 0)
                            th = iDiscountCurrencyAmount * 100 / summary;
                        discountCurrencyDecimal = new BigDecimal(app.invoice.AppUtils.concatDouble(iDiscountCurrencyAmount, ""));
                        iDiscountCurrencyAmount = th;
                    }
                }

                // Subtotal after the invoice adjustment. Example: 200 + (-20.00) = 180.00.
                BigDecimal subTotalDecimal = new BigDecimal(app.invoice.AppUtils.concatDouble(summary, "")).add(discountCurrencyDecimal);

                double totalTax = 0;
                for (Map<String, Double> m : taxList) {
                    // Each line's share of the invoice adjustment is its amount times the signed
                    // percent over 100, at 2 places. Example: a line of 50 with a -10 percent
                    // share gives -5.00, so tax is computed on 45.00.
                    double rate = m.get("rate");
                    double rateSummary = m.get("summary");

                    // share of the invoice discount for this item
                    BigDecimal discountCurrencyAmountTax = app.invoice.AppUtils.divideAndRound(100,
                            new BigDecimal(app.invoice.AppUtils.concatDouble(rateSummary, "")).multiply(new BigDecimal(app.invoice.AppUtils.concatDouble(iDiscountCurrencyAmount, ""))),
                            5, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);

                    BigDecimal decimal;
                    // Inclusive amounts already contain tax, so the base is amount × 100 / (100 +
                    // rate) at 5 places. Exclusive amounts are the base as they are. Example: 110
                    // inclusive at rate 10 gives base 100.
                    if (taxInclusive == 1) {
                        decimal = CommonUtils.multiplyBy(100, new BigDecimal(app.invoice.AppUtils.concatDouble(rateSummary, "")).add(discountCurrencyAmountTax))
                                .divide(new BigDecimal("" + (rate + 100.0)), 5, BigDecimal.ROUND_HALF_UP);
                    } else {
                        decimal = new BigDecimal(app.invoice.AppUtils.concatDouble(rateSummary, "")).add(discountCurrencyAmountTax);
                    }
                    // The line tax is rate times base over 100, rounded to 2 places half-up.
                    // Example: base 100 at rate 10 gives 10.00.
                    double tempDouble = CommonUtils.divideToDouble(100, new BigDecimal(app.invoice.AppUtils.concatDouble(rate, "")).multiply(decimal), 2, BigDecimal.ROUND_HALF_UP);
                    m.put("tax_amount", tempDouble);
                    totalTax = totalTax + tempDouble;
                }

                // Summing the already-rounded line taxes as doubles can leave binary noise, such
                // as 0.30000000000000004. Rounding again to 2 places removes it.
                totalTax = new BigDecimal(app.invoice.AppUtils.concatDouble(totalTax, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                double totalAmount;
                // Exclusive tax is added on top of the subtotal. Inclusive tax is already inside
                // it, so the total is the rounded subtotal alone.
                if (taxInclusive == 0) {
                    totalAmount = app.invoice.AppUtils.addAndRound(subTotalDecimal, new BigDecimal(app.invoice.AppUtils.concatDouble(totalTax, "")), 2, BigDecimal.ROUND_HALF_UP);
                } else {
                    totalAmount = subTotalDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                }

                // getPaidAmount reads this invoice's paid total from the local database, which
                // already holds any payment rows merged in this run.
                double payed = db.getPaidAmount(id);

                // Due is total minus paid, with paid rounded to 2 places. Nothing clamps it, so an
                // overpaid invoice gets a negative due.
                double due = totalAmount - new BigDecimal(app.invoice.AppUtils.concatDouble(payed, "")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

                // Only the total and due columns are written back, and the invoice keeps its own
                // syncAt.
                db.updateMergedTotal(id, totalAmount, due);
            }
            // The cursor is closed whether or not a row was found. An id with no local row is
            // skipped without any other effect.
            cr.close();

        }
    }

    public static void syncItem(Context ctx, String rootPath, InvoiceDao db,
                                InvoiceTable row) {
        // Merges one cloud item by data id with the strictly-newer rule. Existing rows are updated
        // column by column, and new rows go through insertItem. In both branches, an attachment id
        // with non-blank text triggers downloads of id.jpg and id_s.jpg into Image/crop.
        String cropPath = CommonUtils.concat(rootPath, "/Image/crop");
        ImageDownloader downloader = new ImageDownloader(ctx);
        String dataId = row.getDataID();
        String syncTime = row.getSyncAt();
        String userId = row.getUserID();

        // The lookup matches on data id alone, like the client, payment and tax merges.
        Cursor cr = db.database.rawQuery("select data_syncAt from Item where data_id = ?",
                new String[]{String.valueOf(dataId)});
        if (cr.getCount() > 0) {
            cr.moveToFirst();
            long localSync = cr.getLong(0);

            // A tie or an older cloud time leaves the local row and its attachments untouched.
            if (AppUtils.parseGmtDateToMillis(syncTime) > localSync) {
                String content = row.getContentInfo();
                InvoiceItem info = itemFromJson(content);
                long sync = AppUtils.parseGmtDateToMillis(syncTime);
                info.syncAt = sync;
                info.id = dataId;

                int dataType = info.type;
                String dataClientId = info.clientId;
                long dataCreateAt = info.createAt;
                long dataEditAt = info.editAt;
                long dataDate0 = info.date0;
                long dataDate1 = info.date1;
                long dataDeleteAt = info.deleteAt;
                String dataDesc = info.description;
                String dataFatherId = info.fatherId;
                String dataLinkEstimate = info.linkEstimate;
                int dataStar = info.starred;
                String itemCode = info.code;
                double itemCost = info.cost;
                int itemDiscountCurrencyStyle = info.discountCurrencyStyle;
                int itemDiscountStyle = info.discountStyle;
                double itemDiscountValue = info.discountValue;
                double itemEAmount = info.expenseAmount;
                String itemEAttachment = info.attachment;
                String itemECategoryId = info.categoryId;
                double itemETax = info.expenseTax;
                String itemName = info.name;
                double itemQuantity = info.quantity;
                String itemTaxId = info.taxId;
                int itemTaxInclusive = info.taxInclusive;
                String itemTaxName = info.taxName;
                double itemTaxRate = info.taxRate;
                int itemTimeIsAllday = info.timeIsAllDay;
                double itemUnitPrice = info.unitPrice;
                String itemUnitType = info.unitType;
                String data_attribute0_placeholder = info.attribute0;
                String data_attribute1_placeholder = info.attribute1;
                String data_attribute2_placeholder = info.attribute2;
                String data_attribute3_placeholder = info.attribute3;
                String data_attribute4_placeholder = info.attribute4;

                // Every column is written, nulls and zeros included. A field missing from the
                // cloud JSON therefore overwrites the local value with itemFromJson's default,
                // such as 0.0, an empty string or null.
                ContentValues cv = new ContentValues();
                cv.put("data_type", dataType);
                cv.put("data_client_id", dataClientId);
                cv.put("data_createAt", dataCreateAt);
                cv.put("data_editAt", dataEditAt);
                cv.put("data_date0", dataDate0);
                cv.put("data_date1", dataDate1);
                cv.put("data_deleteAt", dataDeleteAt);
                cv.put("data_description", dataDesc);

                cv.put("data_father_id", dataFatherId);
                cv.put("data_link_estimate", dataLinkEstimate);
                cv.put("data_starred", dataStar);
                cv.put("data_syncAt", sync);

                cv.put("item_code", itemCode);
                cv.put("item_cost", itemCost);
                cv.put("item_discount_currency_style", itemDiscountCurrencyStyle);
                cv.put("item_discount_style", itemDiscountStyle);
                cv.put("item_discount_value", itemDiscountValue);
                cv.put("item_e_amount", itemEAmount);
                cv.put("item_e_attachment", itemEAttachment);
                cv.put("item_e_category_id", itemECategoryId);
                cv.put("item_e_tax", itemETax);

                cv.put("item_name", itemName);
                cv.put("item_quantity", itemQuantity);
                cv.put("item_tax_id", itemTaxId);
                cv.put("item_tax_inclusive", itemTaxInclusive);
                cv.put("item_tax_name", itemTaxName);

                cv.put("item_tax_rate", itemTaxRate);
                // The local column is item_time_isAllDay, while the JSON key that itemFromJson
                // reads is item_time_isAllday.
                cv.put("item_time_isAllDay", itemTimeIsAllday);
                cv.put("item_unit_price", itemUnitPrice);
                cv.put("item_unit_type", itemUnitType);
                // Setting upload to 1 keeps this merged row out of the next upload, which selects
                // rows with upload = 0.
                cv.put("upload", 1);

                cv.put("data_attribute0", data_attribute0_placeholder);
                cv.put("data_attribute1", data_attribute1_placeholder);
                cv.put("data_attribute2", data_attribute2_placeholder);
                cv.put("data_attribute3", data_attribute3_placeholder);
                cv.put("data_attribute4", data_attribute4_placeholder);

                db.database.update("Item", cv, "data_id = ?",
                        new String[]{
                                dataId
                        });
                String attachment = info.attachment;
                // trim rejects an attachment id made only of spaces, which TextUtils.isEmpty alone
                // would accept.
                if (!TextUtils.isEmpty(attachment)
                        && attachment.trim().length() > 0) {
                    String lim = CommonUtils.concat(attachment, ".jpg");
                    downloader.download(cropPath, lim, lim, null);
                    downloader.download(cropPath, attachment + "_s.jpg", CommonUtils.concat(attachment, "_s.jpg"), null);
                }
            }
        } else {

            String content = row.getContentInfo();
            InvoiceItem info = itemFromJson(content);
            info.syncAt = AppUtils.parseGmtDateToMillis(syncTime);
            info.id = dataId;
            db.insertItem(info, userId, 1);

            String itemEAttachment = info.attachment;
            if (!TextUtils.isEmpty(itemEAttachment)
                    && itemEAttachment.trim().length() > 0) {
                String lim = CommonUtils.concat(itemEAttachment, ".jpg");
                downloader.download(cropPath, lim, lim, null);
                downloader.download(cropPath, itemEAttachment + "_s.jpg", CommonUtils.concat(itemEAttachment, "_s.jpg"), null);
            }
        }
        cr.close();

    }

    public static void syncPayment(InvoiceDao db, InvoiceTable row) {
        // Merges one payment with the strictly-newer rule. The update branch rewrites the listed
        // columns, and a missing row goes through insertPayment with its data id.
        String dataId = row.getDataID();
        String syncTime = row.getSyncAt();
        String userId = row.getUserID();

        Cursor cr = db.database.rawQuery("select data_syncAt from Payment where data_id = ?",
                new String[]{String.valueOf(dataId)});
        if (cr.getCount() > 0) {
            cr.moveToFirst();
            long localSync = cr.getLong(0);

            if (AppUtils.parseGmtDateToMillis(syncTime) > localSync) {
                String content = row.getContentInfo();
                PaymentRecord rec = paymentFromJson(content);
                rec.syncAt = (AppUtils.parseGmtDateToMillis(syncTime));
                rec.id = dataId;

                ContentValues cv = new ContentValues();
                cv.put("data_father_id", rec.fatherId);
                cv.put("pay_amount", rec.amount);
                cv.put("data_editAt", rec.editAt);
                cv.put("data_date0", rec.date);
                cv.put("data_description", rec.description);
                cv.put("data_syncAt", rec.syncAt);
                // The delete time is written only when positive, so a cloud copy with no delete
                // time never clears a local one.
                if (rec.deleteAt > 0) {
                    cv.put("data_deleteAt", rec.deleteAt);
                }
                // Setting upload to 1 marks the row as already in the cloud, so uploadPendingData
                // does not send it back.
                cv.put("upload", 1);

                db.database.update("Payment", cv, "data_id = ?",
                        new String[]{
                                rec.id
                        });
            }
        } else {
            String content = row.getContentInfo();
            PaymentRecord rec = paymentFromJson(content);
            rec.syncAt = (AppUtils.parseGmtDateToMillis(syncTime));
            rec.id = dataId;
            db.insertPayment(userId, dataId, rec, 1);
        }
        cr.close();
    }

    public static void syncTax(InvoiceDao db, InvoiceTable row) {
        // Merges one tax with the strictly-newer rule when syncFromCloud runs without its first
        // pass. Both updateTax and insertTax receive the record carrying the cloud syncAt.
        String dataId = row.getDataID();
        String syncTime = row.getSyncAt();
        String userId = row.getUserID();

        Cursor cr = db.database.rawQuery("select data_syncAt from Tax where data_id = ?",
                new String[]{String.valueOf(dataId)});
        if (cr.getCount() > 0) {
            cr.moveToFirst();
            long localSync = cr.getLong(0);
            if (AppUtils.parseGmtDateToMillis(syncTime) > localSync) {
                String content = row.getContentInfo();
                TaxRecord tax = taxFromJson(content);
                tax.syncAt = (AppUtils.parseGmtDateToMillis(syncTime));
                tax.id = dataId;
                db.updateTax(tax, 1);
            }
        } else {
            String content = row.getContentInfo();
            TaxRecord tax = taxFromJson(content);
            tax.syncAt = (AppUtils.parseGmtDateToMillis(syncTime));
            tax.id = dataId;
            db.insertTax(userId, tax, 1);
        }
        cr.close();
    }

    /**
     * Uploads the local rows not yet synced to the cloud, then their pictures.
     *
     * @param ctx             context
     * @param db              database
     * @param companyId       userId
     * @param lastUploadTime  sync time stored with the uploaded rows
     */
    public static void uploadPendingData(Context ctx, InvoiceDao db,
                                         String companyId, long lastUploadTime) {

        // Reads the cloud settings row to learn the remote main company and other-companies list,
        // then collects pending rows from eight local sources into dataList. It saves them one by
        // one and afterwards queues pictures for S3. Each row is sent with lastUploadTime as its
        // syncAt, and the local row is stamped with the same value, so the next download sees a
        // tie and skips it.
        String remoteCompInfo;
        String remoteCompList;
        // getInvoiceTable runs before anything is read locally. A missing cloud settings row
        // leaves both remote values null, and the company merge below then sends the local list as
        // it is.
        InvoiceTable curSetting = CloudSync.getInvoiceTable(MyApplication.userId);
        if (curSetting != null) {
            remoteCompList = curSetting.getData_attribute1();
            remoteCompInfo = curSetting.getCompanyInfo();
        } else {
            remoteCompList = null;
            remoteCompInfo = null;
        }

        // The transfer utility is built up front. Uploads it starts run in the background and
        // report only to UploadListener, so this method returns before they finish.
        TransferUtility transferUtility = TransferUtility.builder()
                .context(ctx)
                .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                .s3Client(CloudSync.getS3Client(ctx))
                .build();

        // Registers the S3 transfer library's network-loss handler for this context. The library
        // uses it to pause and resume transfers when connectivity changes, and it should exist
        // before any upload starts.
        TransferNetworkLossHandler.getInstance(ctx);

        String rootPath = AppUtils.getStorageDirPath(ctx);
        String photoPath = CommonUtils.concat(rootPath, "/Image/crop");
        // rows to upload
        ArrayList<InvoiceTable> dataList = new ArrayList<InvoiceTable>();
        // pictures to upload
        ArrayList<String> uploadPicList = new ArrayList<String>();

        /*
         * 1 settings
         */
        {
            // Only settings rows of this user still marked upload = 0 are read.
            Cursor cr = db.database.rawQuery(
                    "select * from Settings where data_user_id = ? and upload = 0",
                    new String[]{String.valueOf(companyId)});
            Log.e("upload setting", cr.getCount() + "  ");
            while (cr.moveToNext()) {
                String data_user_id = cr.getString(cr.getColumnIndex("data_user_id"));
                String data_user_email = cr.getString(cr.getColumnIndex("data_user_email"));

                String data_user_password = cr.getString(cr.getColumnIndex("data_user_password"));
                String data_company_info = cr.getString(cr.getColumnIndex("data_company_info"));
                String data_payment_info = cr.getString(cr.getColumnIndex("data_payment_info"));
                String data_custom_labels = cr.getString(cr.getColumnIndex("data_custom_labels"));
                String data_design_info = cr.getString(cr.getColumnIndex("data_design_info"));
                String data_discount_info = cr.getString(cr.getColumnIndex("data_discount_info"));
                String data_currency = cr.getString(cr.getColumnIndex("data_currency"));
                String data_number_info = cr.getString(cr.getColumnIndex("data_number_info"));
                long data_syncAt = cr.getLong(cr.getColumnIndex("data_syncAt"));
                String data_tax_info = cr.getString(cr.getColumnIndex("data_tax_info"));

                int setup_state = cr.getInt(cr.getColumnIndex("setup_state"));

                String data_attribute0 = cr.getString(cr.getColumnIndex("data_attribute0"));
                // other companies list
                String data_attribute1 = cr.getString(cr.getColumnIndex("data_attribute1"));
                String data_attribute2 = cr.getString(cr.getColumnIndex("data_attribute2"));
                String data_attribute3 = cr.getString(cr.getColumnIndex("data_attribute3"));
                String data_attribute4 = cr.getString(cr.getColumnIndex("data_attribute4"));

                InvoiceTable setting = new InvoiceTable();
                setting.setDataType("0");
                // The settings row is keyed by the user's email as its data id, not by the user
                // id.
                setting.setDataID(data_user_email);

                setting.setUserID(data_user_id);
                setting.setPassword(data_user_password);
                setting.setCompanyInfo(data_company_info);
                setting.setPaymentInfo(data_payment_info);
                setting.setCustomLabels(data_custom_labels);
                setting.setDesignInfo(data_design_info);
                setting.setDiscountInfo(data_discount_info);
                setting.setCurrency(data_currency);
                setting.setNumberInfo(data_number_info);
                // The cloud syncAt is lastUploadTime, not the local data_syncAt read above.
                setting.setSyncAt(AppUtils.formatIsoDateGmt(lastUploadTime));
                setting.setTaxInfo(data_tax_info);
                setting.setSetup_state("" + setup_state);
                setting.setEmail(data_user_email);
                setting.setData_attribute0(data_attribute0);
                setting.setData_attribute2(data_attribute2);
                setting.setData_attribute3(data_attribute3);
                setting.setData_attribute4(data_attribute4);

                // local main company id
                String localCompId = null;
                // optString returns an empty string for a missing company_id. An id-less company
                // therefore compares as empty, while missing or unparsable company info keeps the
                // id null.
                if (!TextUtils.isEmpty(data_company_info)) {
                    try {
                        localCompId = new JSONObject(data_company_info).optString("company_id");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // remote main company id
                String tempCompId = null;
                if (!TextUtils.isEmpty(remoteCompInfo)) {
                    try {
                        tempCompId = new JSONObject(remoteCompInfo).optString("company_id");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // main company changed: the old remote main company becomes another company
                if ((localCompId != null && !localCompId.equals(tempCompId)) ||
                        (tempCompId != null && !tempCompId.equals(localCompId))) {
                    // When the local and remote main ids differ, the old remote main company is
                    // appended to the remote list so it is not lost. Example: remote main R and
                    // local main L turn list into list<---->R, or just R when the list was empty.
                    if (TextUtils.isEmpty(remoteCompList)) {
                        remoteCompList = remoteCompInfo;
                    } else {
                        if (!TextUtils.isEmpty(remoteCompInfo)) {
                            remoteCompList = TextHelper.concatThree(remoteCompList, "<---->", remoteCompInfo);
                        }
                    }
                }

                // merge the local companies into the remote list
                if (!TextUtils.isEmpty(remoteCompList)) {
                    // Each local entry replaces the remote entry with the same company_id, matched
                    // by text replace inside the joined string, and is appended when nothing
                    // matches. Example: remote A1<---->B1 and local A2<---->C give
                    // A2<---->B1<---->C.
                    if (!TextUtils.isEmpty(data_attribute1)) {
                        String rCo[] = remoteCompList.split("<---->");
                        String iCo[] = data_attribute1.split("<---->");
                        String newList = remoteCompList;
                        for (int i = 0; i < iCo.length; i++) {
                            try {
                                String remoteCompId = new JSONObject(iCo[i]).optString("company_id");
                                boolean exist = false;
                                for (int j = 0; j < rCo.length; j++) {
                                    String otherCompId = new JSONObject(rCo[j]).optString("company_id");
                                    // This condition holds exactly when both ids are equal,
                                    // including when both are empty. optString never returns null
                                    // here, so an empty id matches only another empty id.
                                    if ((TextUtils.isEmpty(otherCompId) || otherCompId.equals(remoteCompId))
                                            && (TextUtils.isEmpty(remoteCompId) || remoteCompId.equals(otherCompId))) {
                                        newList = newList.replace(rCo[j], iCo[i]);
                                        exist = true;
                                    }
                                }
                                // A parse failure on either side throws out of this try, so that
                                // local entry is neither replaced nor appended.
                                if (!exist) {
                                    newList = newList + "<---->" + iCo[i];
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        data_attribute1 = newList;
                    } else {
                        // With no local list, the remote list is sent unchanged.
                        data_attribute1 = remoteCompList;
                    }
                }
                // When the remote list is empty, the local attribute1 is sent as it is, null
                // included.
                setting.setData_attribute1(data_attribute1);

                // keep the remote main company in the list when it differs from the local one
                if (!TextUtils.isEmpty(remoteCompInfo)) {
                    try {
                        tempCompId = new JSONObject(remoteCompInfo).optString("company_id");
                        if ((localCompId != null || tempCompId != null) &&
                                (localCompId == null || !localCompId.equals(tempCompId))) {
                            remoteCompList = data_attribute1 == null ? remoteCompInfo
                                    : data_attribute1 + "<---->" + remoteCompInfo;
                        } else {
                            remoteCompList = data_attribute1;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        remoteCompList = data_attribute1;
                    }
                } else {
                    remoteCompList = data_attribute1;
                }

                dataList.add(setting);

                // logo and signature
                String photoPath_t = rootPath + "/Image/photos";
                // The logo and signature are queued as .png paths. The upload loop strips the
                // extension and stores each under a .jpg key.
                String signPath = rootPath + "/Image/signature";
                // Design info that is null or not JSON throws here, and neither picture is queued.
                try {
                    JSONObject jo = new JSONObject(data_design_info);
                    String LOGO_ID = jo.optString("logo_id");
                    String sign_id = jo.optString("sign_id");
                    if (!TextUtils.isEmpty(LOGO_ID) && LOGO_ID.length() > 0) {
                        uploadPicList.add(photoPath_t + "/" + LOGO_ID + ".png");
                    }
                    if (!TextUtils.isEmpty(sign_id) && sign_id.length() > 0) {
                        uploadPicList.add(signPath + "/" + sign_id + ".png");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cr.close();
        }

        /*
         * 2 invoice
         */
        {
            // Each pending invoice row is rebuilt into an InvoiceInfo and serialized with
            // invoiceToJson under type code 1.
            Cursor cc = db.database.rawQuery(
                    "select * from Invoice where data_user_id = ? and upload = 0",
                    new String[]{String.valueOf(companyId)});

            while (cc.moveToNext()) {
                String id = cc.getString(cc.getColumnIndex("data_id"));
                String iuseId = cc.getString(cc.getColumnIndex("data_user_id"));
                double balance_amount = cc.getDouble(cc.getColumnIndex("balance_amount"));
                int type = cc.getInt(cc.getColumnIndex("data_type"));
                String data_client_id = cc.getString(cc.getColumnIndex("data_client_id"));
                long data_createAt = cc.getLong(cc.getColumnIndex("data_createAt"));

                long data_date0 = cc.getLong(cc.getColumnIndex("data_date0"));
                long data_date1 = cc.getLong(cc.getColumnIndex("data_date1"));
                long data_deleteAt = cc.getLong(cc.getColumnIndex("data_deleteAt"));
                String data_description = cc.getString(cc.getColumnIndex("data_description"));
                long data_editAt = cc.getLong(cc.getColumnIndex("data_editAt"));
                String link_estimate = cc.getString(cc.getColumnIndex("data_link_estimate"));

                int in_allow_discount = cc.getInt(cc.getColumnIndex("in_allow_discount"));
                int in_allow_tax = cc.getInt(cc.getColumnIndex("in_allow_tax"));

                String in_attachments = cc.getString(cc.getColumnIndex("in_attachments"));
                int in_estimate_state = cc.getInt(cc.getColumnIndex("in_estimate_state"));
                int in_hasSent = cc.getInt(cc.getColumnIndex("in_hasSent"));

                int in_number = cc.getInt(cc.getColumnIndex("in_number"));
                String in_number_id = cc.getString(cc.getColumnIndex("in_number_id"));

                int in_tax_inclusive = cc.getInt(cc.getColumnIndex("in_tax_inclusive"));
                int item_discount_currency_style = cc
                        .getInt(cc.getColumnIndex("item_discount_currency_style"));
                int item_discount_style = cc.getInt(cc.getColumnIndex("item_discount_style"));
                double item_discount_value = cc.getDouble(cc
                        .getColumnIndex("item_discount_value"));

                double total_amount = cc.getDouble(cc.getColumnIndex("total_amount"));

                String data_company_info = cc.getString(cc.getColumnIndex("data_company_info"));
                String data_custom_labels = cc.getString(cc.getColumnIndex("data_custom_labels"));
                String data_payment_info = cc.getString(cc.getColumnIndex("data_payment_info"));
                String data_design_info = cc.getString(cc.getColumnIndex("data_design_info"));
                long remindDate = cc.getLong(cc.getColumnIndex("remindDate"));

                String notificationStr = cc.getString(cc.getColumnIndex("notifi_history"));

                String company_id = cc.getString(cc.getColumnIndex("company_id"));

                String data_attribute2 = cc.getString(cc.getColumnIndex("data_attribute2"));
                String data_attribute3 = cc.getString(cc.getColumnIndex("data_attribute3"));

                Log.e("upload invoice", id + "  == " + in_number + " " + new Date(data_editAt));
                InvoiceInfo item = new InvoiceInfo();
                item.id = id;
                item.type = type;
                item.balanceAmount = balance_amount;
                item.clientId = data_client_id;
                item.date0 = data_date0;
                item.number = (in_number);

                // date1 is copied only for data_type 0. For any other type, it stays at the
                // InvoiceInfo default, so invoiceToJson writes it only if that default is
                // positive.
                if (type == 0) {
                    item.date1 = data_date1;
                }

                item.numberId = (in_number_id);
                item.description = data_description;
                item.editAt = data_editAt;
                item.attachments = (in_attachments);
                item.taxInclusive = in_tax_inclusive;
                item.discountCurrencyStyle = item_discount_currency_style;
                item.discountStyle = item_discount_style;
                item.discountValue = item_discount_value;
                item.totalAmount = total_amount;

                item.companyInfo = data_company_info;
                item.customLabels = data_custom_labels;
                item.designInfo = data_design_info;
                item.paymentInfo = data_payment_info;

                item.allowDiscount = in_allow_discount;
                item.allowTax = in_allow_tax;
                item.hasSent = in_hasSent;

                item.createAt = data_createAt;
                item.deleteAt = data_deleteAt;
                item.linkEstimate = link_estimate;
                item.estimateState = in_estimate_state;
                item.companyId = (company_id);

                item.remindDate = (remindDate);
                item.notificationHistory = (notificationStr);

                item.attribute2 = (data_attribute2);
                item.attribute3 = (data_attribute3);

                // A serialization failure yields null content, and the row is still queued and
                // saved with it.
                String content = invoiceToJson(item);

                InvoiceTable row = new InvoiceTable();
                row.setDataID(id);
                row.setUserID(iuseId);
                row.setDataType("1");
                row.setContentInfo(content);
                row.setSyncAt(AppUtils.formatIsoDateGmt(lastUploadTime));
                dataList.add(row);

                // Attachments are queued only for live invoices. Each newline-separated id becomes
                // Image/crop/id.jpg, and the _s thumbnail is not uploaded.
                if (item.deleteAt <= 0) {
                    String atts = in_attachments;
                    if (!TextUtils.isEmpty(atts) && atts.length() > 0) {
                        String names[] = atts.split("\n");
                        for (String name : names) {
                            uploadPicList.add(photoPath + "/" + name + ".jpg");
                        }
                    }
                }
            }
            cc.close();
        }

        /*
         * 3 invoice item
         */
        {
            // Each pending item row is copied field by field into an InvoiceItem and serialized
            // with itemToJson under type code 2.
            Cursor cc = db.database.rawQuery(
                    "select * from Item where data_user_id = ? and upload = 0",
                    new String[]{String.valueOf(companyId)});

            while (cc.moveToNext()) {
                String id = cc.getString(cc.getColumnIndex("data_id"));
                int idtype = cc.getInt(cc.getColumnIndex("data_type"));
                String iuseId = cc.getString(cc.getColumnIndex("data_user_id"));
                String data_client_id = cc.getString(cc.getColumnIndex("data_client_id"));
                long data_createAt = cc.getLong(cc.getColumnIndex("data_createAt"));
                long data_editAt = cc.getLong(cc.getColumnIndex("data_editAt"));
                long data_date0 = cc.getLong(cc.getColumnIndex("data_date0"));
                long data_date1 = cc.getLong(cc.getColumnIndex("data_date1"));
                long data_deleteAt = cc.getLong(cc.getColumnIndex("data_deleteAt"));
                String data_description = cc.getString(cc.getColumnIndex("data_description"));
                String data_father_id = cc.getString(cc.getColumnIndex("data_father_id"));
                String data_link_estimate = cc.getString(cc.getColumnIndex("data_link_estimate"));

                int data_starred = cc.getInt(cc.getColumnIndex("data_starred"));
                String item_code = cc.getString(cc.getColumnIndex("item_code"));
                double item_cost = cc.getDouble(cc.getColumnIndex("item_cost"));
                int item_discount_currency_style = cc
                        .getInt(cc.getColumnIndex("item_discount_currency_style"));
                int item_discount_style = cc.getInt(cc.getColumnIndex("item_discount_style"));
                double item_discount_value = cc.getDouble(cc
                        .getColumnIndex("item_discount_value"));
                double item_e_amount = cc.getDouble(cc.getColumnIndex("item_e_amount"));

                String item_e_attachment = cc.getString(cc.getColumnIndex("item_e_attachment"));
                String item_e_category_id = cc.getString(cc.getColumnIndex("item_e_category_id"));
                double item_e_tax = cc.getDouble(cc.getColumnIndex("item_e_tax"));

                String item_name = cc.getString(cc.getColumnIndex("item_name"));
                double item_quantity = cc.getDouble(cc.getColumnIndex("item_quantity"));

                String item_tax_id = cc.getString(cc.getColumnIndex("item_tax_id"));
                int item_tax_inclusive = cc.getInt(cc.getColumnIndex("item_tax_inclusive"));
                String item_tax_name = cc.getString(cc.getColumnIndex("item_tax_name"));

                double item_tax_rate = cc.getDouble(cc.getColumnIndex("item_tax_rate"));
                int item_time_isAllDay = cc.getInt(cc.getColumnIndex("item_time_isAllDay"));
                double item_unit_price = cc.getDouble(cc.getColumnIndex("item_unit_price"));
                String item_unit_type = cc.getString(cc.getColumnIndex("item_unit_type"));

                String data_attribute0_placeholder = cc.getString(cc.getColumnIndex("data_attribute0"));
                String data_attribute1_placeholder = cc.getString(cc.getColumnIndex("data_attribute1"));
                String data_attribute2_placeholder = cc.getString(cc.getColumnIndex("data_attribute2"));
                String data_attribute3_placeholder = cc.getString(cc.getColumnIndex("data_attribute3"));
                String data_attribute4_placeholder = cc.getString(cc.getColumnIndex("data_attribute4"));

                InvoiceItem item = new InvoiceItem();
                item.id = id;
                item.type = idtype;
                item.editAt = data_editAt;
                item.createAt = data_createAt;

                item.deleteAt = data_deleteAt;
                item.description = data_description;
                item.unitPrice = item_unit_price;
                item.unitType = (item_unit_type);
                item.quantity = item_quantity;

                item.discountStyle = item_discount_style;
                item.discountCurrencyStyle = item_discount_currency_style;
                item.discountValue = item_discount_value;
                item.taxId = item_tax_id;

                item.taxName = item_tax_name;
                item.taxInclusive = item_tax_inclusive;
                item.taxRate = item_tax_rate;
                item.date0 = data_date0;
                item.date1 = data_date1;
                item.starred = data_starred;

                item.clientId = data_client_id;
                item.fatherId = data_father_id;
                item.linkEstimate = (data_link_estimate);
                item.name = (item_name);
                item.cost = item_cost;
                item.code = (item_code);
                item.expenseAmount = item_e_amount;
                item.attachment = (item_e_attachment);
                item.categoryId = (item_e_category_id);
                item.expenseTax = item_e_tax;

                item.timeIsAllDay = item_time_isAllDay;
                item.attribute0 = data_attribute0_placeholder;
                item.attribute1 = data_attribute1_placeholder;
                item.attribute2 = data_attribute2_placeholder;
                item.attribute3 = data_attribute3_placeholder;
                item.attribute4 = data_attribute4_placeholder;

                String content = itemToJson(item);
                InvoiceTable row = new InvoiceTable();
                row.setDataID(id);
                row.setUserID(iuseId);
                row.setDataType("2");
                row.setContentInfo(content);
                row.setSyncAt(AppUtils.formatIsoDateGmt(lastUploadTime));
                dataList.add(row);

                // A live item's attachment is queued as Image/crop/id.jpg.
                if (data_deleteAt <= 0) {
                    String atts = item_e_attachment;
                    if (!TextUtils.isEmpty(atts) && atts.length() > 0) {
                        uploadPicList.add(photoPath + "/" + atts + ".jpg");
                    }
                }
            }
            cc.close();
        }
        /*
         * 4 client
         */
        {
            // Each pending client is serialized with clientToJson under type code 3. The company
            // id goes into data_attribute4 inside the content.
            Cursor cc = db.database.rawQuery(
                    "select * from Client where data_user_id = ? and upload = 0",
                    new String[]{String.valueOf(companyId)});

            while (cc.moveToNext()) {
                String data_id = cc.getString(cc.getColumnIndex("data_id"));
                String ouser_id = cc.getString(cc.getColumnIndex("data_user_id"));

                String client_name = cc.getString(cc.getColumnIndex("client_name"));
                String client_email = cc.getString(cc.getColumnIndex("client_email"));
                String client_phone = cc.getString(cc.getColumnIndex("client_phone"));
                String client_address0 = cc.getString(cc.getColumnIndex("client_address0"));

                String client_address1 = cc.getString(cc.getColumnIndex("client_address1"));
                String client_address2 = cc.getString(cc.getColumnIndex("client_address2"));
                String data_description = cc.getString(cc.getColumnIndex("data_description"));

                int data_starred = cc.getInt(cc.getColumnIndex("data_starred"));
                String client_photo_id = cc.getString(cc.getColumnIndex("client_photo_id"));

                long data_createAt = cc.getLong(cc.getColumnIndex("data_createAt"));
                long data_deleteAt = cc.getLong(cc.getColumnIndex("data_deleteAt"));
                data_description = cc.getString(cc.getColumnIndex("data_description"));
                long data_editAt = cc.getLong(cc.getColumnIndex("data_editAt"));

                String company_id = cc.getString(cc.getColumnIndex("company_id"));


                ClientInfo item = new ClientInfo();
                item.name = client_name;
                item.email = client_email;
                item.phone = client_phone;
                item.address0 = client_address0;
                item.address1 = client_address1;

                item.address2 = client_address2;
                item.starred = data_starred;
                item.photoId = client_photo_id;
                item.createAt = data_createAt;
                item.deleteAt = (data_deleteAt);

                item.description = data_description;
                item.editAt = data_editAt;
                item.companyId = company_id;


                String content = clientToJson(item);

                InvoiceTable row = new InvoiceTable();
                row.setDataID(data_id);
                row.setUserID(ouser_id);
                row.setDataType("3");
                row.setContentInfo(content);
                row.setSyncAt(AppUtils.formatIsoDateGmt(lastUploadTime));
                dataList.add(row);

                // A live client's photo is queued under Image/crop, the folder syncClient
                // downloads it back into.
                if (data_deleteAt <= 0) {
                    String atts = client_photo_id;
                    if (!TextUtils.isEmpty(atts) && atts.length() > 0) {
                        uploadPicList.add(photoPath + "/" + atts + ".jpg");
                    }
                }
            }
            cc.close();
        }
        /*
         * 5 history
         */
        {
            // History rows carry type, date, amount, links and creation time only. historyToJson
            // sends date and amount only for types 3 and 4.
            Cursor cc = db.database.rawQuery(
                    "select * from History where data_user_id = ? and upload = 0",
                    new String[]{String.valueOf(companyId)});

            while (cc.moveToNext()) {
                String data_id = cc.getString(cc.getColumnIndex("data_id"));
                String ouser_id = cc.getString(cc.getColumnIndex("data_user_id"));

                long data_createAt = cc.getLong(cc.getColumnIndex("data_createAt"));
                long data_date0 = cc.getLong(cc.getColumnIndex("data_date0"));
                int data_type = cc.getInt(cc.getColumnIndex("data_type"));
                double pay_amount = cc.getDouble(cc.getColumnIndex("pay_amount"));
                String data_father_id = cc.getString(cc.getColumnIndex("data_father_id"));
                String data_link_id = cc.getString(cc.getColumnIndex("data_link_id"));

                InvoiceRecord item = new InvoiceRecord();
                item.type = data_type;
                item.date = data_date0;
                item.payAmount = pay_amount;
                item.id = (data_id);
                item.fatherId = data_father_id;
                item.linkId = data_link_id;
                item.createAt = data_createAt;

                String content = historyToJson(item);

                InvoiceTable table = new InvoiceTable();
                table.setDataID(data_id);
                table.setUserID(ouser_id);
                table.setDataType("4");
                table.setContentInfo(content);
                table.setSyncAt(AppUtils.formatIsoDateGmt(lastUploadTime));
                dataList.add(table);

            }
            cc.close();
        }

        /*
         * 6 tax
         */
        {
            // Taxes are serialized with taxToJson under type code 5, and the tax id travels as the
            // row's data id.
            Cursor cc = db.database.rawQuery(
                    "select * from Tax where data_user_id = ? and upload = 0",
                    new String[]{String.valueOf(companyId)});

            while (cc.moveToNext()) {
                String data_id = cc.getString(cc.getColumnIndex("data_id"));
                String ouser_id = cc.getString(cc.getColumnIndex("data_user_id"));

                long data_createAt = cc.getLong(cc.getColumnIndex("data_createAt"));
                long data_deleteAt = cc.getLong(cc.getColumnIndex("data_deleteAt"));
                long data_editAt = cc.getLong(cc.getColumnIndex("data_editAt"));

                String tax_name = cc.getString(cc.getColumnIndex("tax_name"));
                double tax_rate = cc.getDouble(cc.getColumnIndex("tax_rate"));

                TaxRecord item = new TaxRecord();
                item.createAt = (data_createAt);
                item.deleteAt = data_deleteAt;
                item.editAt = data_editAt;
                item.name = tax_name;
                item.rate = tax_rate;
                String content = taxToJson(item);

                InvoiceTable table = new InvoiceTable();
                table.setDataID(data_id);
                table.setUserID(ouser_id);
                table.setDataType("5");
                table.setContentInfo(content);
                table.setSyncAt(AppUtils.formatIsoDateGmt(lastUploadTime));
                dataList.add(table);

            }
            cc.close();
        }

        /*
         * 7 payment
         */
        {
            // Payments are serialized with paymentToJson under type code 6. The row's user id is
            // read from the payment's own data_user_id column.
            Cursor cc = db.database.rawQuery(
                    "select * from Payment where data_user_id = ? and upload = 0",
                    new String[]{String.valueOf(companyId)});

            while (cc.moveToNext()) {
                String data_id = cc.getString(cc.getColumnIndex("data_id"));
                long data_createAt = cc.getLong(cc.getColumnIndex("data_createAt"));
                long data_deleteAt = cc.getLong(cc.getColumnIndex("data_deleteAt"));
                long data_date0 = cc.getLong(cc.getColumnIndex("data_date0"));

                String data_description = cc.getString(cc.getColumnIndex("data_description"));
                long data_editAt = cc.getLong(cc.getColumnIndex("data_editAt"));
                String data_father_id = cc.getString(cc.getColumnIndex("data_father_id"));
                String data_user_id = cc.getString(cc.getColumnIndex("data_user_id"));

                double pay_amount = cc.getDouble(cc.getColumnIndex("pay_amount"));

                PaymentRecord item = new PaymentRecord();
                item.createAt = (data_createAt);
                item.deleteAt = data_deleteAt;
                item.date = (data_date0);
                item.description = (data_description);
                item.editAt = data_editAt;
                item.fatherId = data_father_id;
                item.amount = pay_amount;

                String content = paymentToJson(item);

                InvoiceTable table = new InvoiceTable();
                table.setDataID(data_id);
                table.setUserID(data_user_id);
                table.setDataType("6");
                table.setContentInfo(content);
                table.setSyncAt(AppUtils.formatIsoDateGmt(lastUploadTime));
                dataList.add(table);
            }
            cc.close();
        }

        /*
         * 8 category
         */
        {
            // Pending categories come from the DAO query rather than an inline SQL query, and are
            // built inline under type code 7 instead of through categoryToJson.
            Cursor cc = db.queryPendingCategories(companyId);

            while (cc.moveToNext()) {
                String data_id = cc.getString(cc.getColumnIndex("data_id"));
                String userid = cc.getString(cc.getColumnIndex("data_user_id"));
                int c_icon = cc.getInt(cc.getColumnIndex("c_icon"));
                String c_name = cc.getString(cc.getColumnIndex("c_name"));
                long data_deleteAt = cc.getLong(cc.getColumnIndex("data_deleteAt"));

                // The icon and name are sent for a category, and the delete time only when
                // positive. The content stays null if building the JSON fails.
                JSONObject jsonObj;
                String content = null;
                try {
                    jsonObj = new JSONObject();
                    jsonObj.put("c_icon", c_icon);
                    jsonObj.put("c_name", c_name);
                    if (data_deleteAt > 0)
                        jsonObj.put("data_deleteAt", AppUtils.formatIsoDateGmt(data_deleteAt));
                    content = jsonObj.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                InvoiceTable table = new InvoiceTable();
                table.setDataID(data_id);
                table.setUserID(userid);
                table.setDataType("7");
                table.setContentInfo(content);
                table.setSyncAt(AppUtils.formatIsoDateGmt(lastUploadTime));
                dataList.add(table);
            }
            cc.close();
        }

        // Rows are saved one at a time. An exception is logged and skips that row's mark call, so
        // the row stays pending locally while the rest carry on.
        for (InvoiceTable row : dataList) {
            // save the row, then mark the local row as uploaded
            try {
                CloudSync.saveTable(row);
                String id = row.getDataID();
                String userId = row.getUserID();
                String type = row.getDataType();
                // Each type has its own DAO call that stamps lastUploadTime as the local sync time
                // after a successful save.
                switch (type) {
                    case "0":
                        db.markSettingsSynced(userId, lastUploadTime);
                        break;
                    case "1":
                        db.markInvoiceSynced(id, lastUploadTime);
                        break;
                    case "2":
                        db.updateItemSyncTime(id, lastUploadTime);
                        break;
                    case "3":
                        db.markClientSynced(id, lastUploadTime);
                        break;
                    case "4":
                        db.markHistorySynced(id, lastUploadTime);
                        break;
                    case "5":
                        db.updateTaxSyncTime(id, lastUploadTime);
                        break;
                    case "6":
                        db.markPaymentSynced(id, lastUploadTime);
                        break;
                    case "7":
                        // Categories are marked under the companyId argument, while every other
                        // type uses the id or user id carried on the row.
                        db.markCategorySynced(companyId, id, lastUploadTime);
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Pictures are uploaded only after every row has been saved. A queued file that does not
        // exist on disk is skipped without error.
        for (String url : uploadPicList) {
            File oImage = new File(url);
            // pictures are stored under a .jpg key
            String fileName = oImage.getName().substring(0, oImage.getName().lastIndexOf("."));
            String nUrl = fileName + ".jpg";
            oImage = new File(url);
            if (oImage.exists()) {
                transferUtility.upload(
                        "invoicerpro-imagestorage",
                        nUrl,
                        oImage
                ).setTransferListener(new UploadListener());
            }
        }
    }

    // Schedules the reminder alarm of an invoice
    public static void scheduleInvoiceReminder(Context context, long time, String id) {

        AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE
        );
        // The extras carry the time and invoice id. setData gives each invoice its own data URI,
        // and PendingIntent matching compares data, so intents of different invoices stay distinct
        // even when their request codes collide.
        Intent intent = new Intent();
        intent.setAction(context.getResources().getString(R.string.action_remind_receiver));
        intent.putExtra("date", time);
        intent.putExtra("data_id", id);
        intent.setData(AlarmReceiver.reminderData(id));
        intent.setClass(context, AlarmReceiver.class);

        // Above API level 30 the PendingIntent is made immutable. At 30 and below,
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing intent.
        final int PI_FLAGS = Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        // The request code is the reminder time modulo 100,000,000, which always fits in an int;
        // 1,700,000,123,456 gives 123,456. Two reminders of one invoice with that remainder share
        // one PendingIntent, and setting the second alarm replaces the first.
        PendingIntent m_pendingIntent =
                PendingIntent.getBroadcast(
                        context,
                        (int) (time % 100000000L),
                        intent,
                        PI_FLAGS);
        // RTC_WAKEUP fires at wall-clock time and wakes the device. Since API level 19, set is
        // inexact, so the system may deliver the alarm later.
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, time, m_pendingIntent);
    }

    // --------- from json ----------------
    public static Category categoryFromJson(String content) {
        // Reads name, icon and delete time from the category JSON. Content that is not JSON
        // returns null.
        try {
            JSONObject jo = new JSONObject(content);
            String c_name = jo.optString("c_name");
            int c_icon = jo.optInt("c_icon");
            String data_deleteAt_placeholder = jo.optString("data_deleteAt");
            Category item = new Category();
            item.name = (c_name);
            item.icon = c_icon;
            item.deleteAt = AppUtils.parseGmtDateToMillis(data_deleteAt_placeholder);
            return item;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ClientInfo clientFromJson(String content) {
        // Returns null for empty content, {} or JSON that does not parse. The photo id falls back
        // to null when missing, so the isEmpty checks in syncClient skip the download. The company
        // id is read from data_attribute4, the key clientToJson writes it under.
        if (!TextUtils.isEmpty(content) && !content.equals("{}")) {
            try {
                JSONObject jo = new JSONObject(content);
                String client_name = jo.optString("client_name");
                String client_phone = jo.optString("client_phone");
                String client_photo_id = jo.optString("client_photo_id", null);
                String client_email = jo.optString("client_email");
                String data_description = jo.optString("data_description");
                String client_address0 = jo.optString("client_address0");
                String client_address1 = jo.optString("client_address1");
                String client_address2 = jo.optString("client_address2");
                int data_starred = jo.optInt("data_starred");
                String data_editAt = jo.optString("data_editAt");
                String data_deleteAt = jo.optString("data_deleteAt");
                String data_createAt = jo.optString("data_createAt");
                String data_attribute4 = jo.optString("data_attribute4");
                long iEditTime = AppUtils.parseGmtDateToMillis(data_editAt);
                long iDeleteTime = AppUtils.parseGmtDateToMillis(data_deleteAt);

                ClientInfo item = new ClientInfo();
                item.name = (client_name);
                item.phone = client_phone;
                item.photoId = client_photo_id;
                item.email = (client_email);
                item.description = (data_description);
                item.address0 = (client_address0);
                item.address1 = client_address1;
                item.address2 = client_address2;
                item.starred = data_starred;
                item.editAt = iEditTime;
                item.deleteAt = (iDeleteTime);
                item.createAt = AppUtils.parseGmtDateToMillis(data_createAt);

                item.companyId = data_attribute4;

                return item;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }

    }

    public static CompanyInfo companyFromJson(String content) {
        // Also treats the literal text null as absent, so stored null text returns null instead of
        // failing to parse. A missing company_id or logo_id is read as an empty string, not null.
        if (!TextUtils.isEmpty(content) && !content.equals("{}") && !"null".equals(content)) {
            try {
                JSONObject jo = new JSONObject(content);
                String name = jo.optString("name");
                String tax_name = jo.optString("tax_name");
                String tax_id = jo.optString("tax_id");
                String address0 = jo.optString("address0");
                String address1 = jo.optString("address1");
                String address2 = jo.optString("address2");
                String phone = jo.optString("phone");
                String fax = jo.optString("fax");
                String email = jo.optString("email");
                String website = jo.optString("website");
                boolean hasSetup = jo.optBoolean("setup");
                String companyId = jo.optString("company_id");
                String logo_id = jo.optString("logo_id");

                CompanyInfo company = new CompanyInfo();
                company.companyId = companyId;
                company.logoId = logo_id;
                company.name = name;
                company.taxName = tax_name;
                company.taxId = tax_id;
                company.address0 = address0;
                company.address1 = address1;
                company.address2 = address2;
                company.phone = phone;
                company.fax = fax;
                company.email = email;
                company.website = website;
                company.setup = hasSetup;
                return company;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    public static InvoiceOptions designFromJson(String content) {
        // Missing keys take defaults: color 2, style 0, false for every flag and empty strings for
        // the texts. sign_date is parsed only when present, and otherwise signDate keeps the
        // InvoiceOptions default.
        if (!TextUtils.isEmpty(content) && !content.equals("{}")) {
            try {
                JSONObject jo = new JSONObject(content);
                int color_placeholder = jo.optInt("color", 2);
                int style = jo.optInt("style", 0);
                String logo_id = jo.optString("logo_id");
                boolean hlogo = jo.optBoolean("hide_logo");
                boolean company = jo.optBoolean("company");
                boolean tax_id_placeholder = jo.optBoolean("tax_id");
                boolean payment = jo.optBoolean("payment");
                boolean due_date_placeholder = jo.optBoolean("due_date");
                boolean item_code_placeholder = jo.optBoolean("item_code");
                boolean tax_placeholder = jo.optBoolean("tax");
                boolean quantity_placeholder = jo.optBoolean("quantity");
                boolean price = jo.optBoolean("price");
                String comments = jo.optString("comments");
                boolean tOn = jo.optBoolean("terms_on");
                String tTerms = jo.optString("terms");
                String sign_id = jo.optString("sign_id");
                String sign_date = jo.optString("sign_date");
                boolean nSign = jo.optBoolean("add_sign");
                boolean hasSetup = jo.optBoolean("setup");

                InvoiceOptions design = new InvoiceOptions();
                design.color = color_placeholder;
                design.style = style;
                design.logoId = logo_id;
                design.hideLogo = hlogo;
                design.showCompany = company;
                design.showTaxId = tax_id_placeholder;
                design.showPayment = payment;
                design.showDueDate = due_date_placeholder;
                design.showItemCode = item_code_placeholder;
                design.showTax = tax_placeholder;
                design.showQuantity = quantity_placeholder;
                design.showPrice = price;
                design.comments = comments;
                design.termsOn = tOn;
                design.terms = tTerms;
                design.signId = sign_id;
                if (!TextUtils.isEmpty(sign_date)) {
                    design.signDate = AppUtils.parseGmtDateToMillis(sign_date);
                }
                design.addSign = nSign;
                design.setup = hasSetup;
                return design;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

        } else {
            return null;
        }

    }

    public static DiscountInfo discountFromJson(String content) {
        // A missing apply flag defaults to true and apply_style to 2. This differs from
        // discountToJson's output only when keys are absent.
        if (!TextUtils.isEmpty(content) && !content.equals("{}")) {
            try {
                JSONObject jo = new JSONObject(content);
                boolean apply = jo.optBoolean("apply", true);
                int apply_style = jo.optInt("apply_style", 2);
                int style = jo.optInt("style");
                int amount_style = jo.optInt("amount_style");
                double value = jo.optDouble("value", 0.0);
                DiscountInfo config = new DiscountInfo();
                config.apply = apply;
                config.applyStyle = apply_style;
                config.style = style;
                config.amountStyle = amount_style;
                config.value = value;
                return config;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

        } else {
            return null;
        }

    }

    public static InvoiceRecord historyFromJson(String content) {
        // Unlike most readers here, there is no empty-content check: empty or non-JSON content
        // throws JSONException inside the try and returns null. Missing links fall back to null
        // and amount to 0.0.
        try {
            JSONObject jo = new JSONObject(content);
            long date = AppUtils.parseGmtDateToMillis(jo.optString("data_date0"));
            long create = AppUtils.parseGmtDateToMillis(jo.optString("data_createAt"));
            String father = jo.optString("data_father_id", null);
            String linked = jo.optString("data_link_id", null);
            int type = jo.optInt("data_type");
            double amount = jo.optDouble("pay_amount", 0.0);
            InvoiceRecord item = new InvoiceRecord();
            item.createAt = create;
            item.date = date;
            item.type = type;
            item.fatherId = father;
            item.linkId = linked;
            item.payAmount = amount;

            return item;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static InvoiceInfo invoiceFromJson(String content) {

        try {

            // Mirrors invoiceToJson. data_date0 and data_date1 use the local-time parser because
            // they are written with formatIsoDateLocal, while created, edited, deleted and remind
            // times use GMT. Missing allow flags default to 2 for discount and 1 for tax.
            JSONObject jo = new JSONObject(content);
            int type = jo.optInt("data_type");
            double balance = jo.optDouble("balance_amount", 0.0);
            String client_placeholder = jo.optString("data_client_id", null);
            String create = jo.optString("data_createAt");
            String date0 = jo.optString("data_date0");
            String date1 = jo.optString("data_date1");
            String delete = jo.optString("data_deleteAt");
            String description = jo.optString("data_description");
            String edit = jo.optString("data_editAt");
            String estima_id = jo.optString("data_link_estimate", null);
            int estimate_state = jo.optInt("in_estimate_state", 0);
            // photo ids
            String attachments = jo.optString("in_attachments");
            int sent = jo.optInt("in_hasSent");
            int number = jo.optInt("in_number");
            String number_id_placeholder = jo.optString("in_number_id", null);
            String company_placeholder = jo.optString("data_company_info", null);
            String customize_placeholder = jo.optString("data_custom_labels", null);
            String design = jo.optString("data_design_info", null);
            String payment_placeholder = jo.optString("data_payment_info", null);
            int tax_in = jo.optInt("in_tax_inclusive");
            int currency_style = jo.optInt("item_discount_currency_style");
            int discount_style = jo.optInt("item_discount_style");
            double discount_value = jo.optDouble("item_discount_value", 0.0);
            double total = jo.optDouble("total_amount", 0.0);
            int allow_discount = jo.optInt("in_allow_discount", 2);
            int allow_tax = jo.optInt("in_allow_tax", 1);

            // linked company id
            String link_company = jo.optString("data_attribute4");
            // remind date
            String attribute1 = jo.optString("data_attribute0");
            // notification history
            String alarmTime = jo.optString("data_attribute1");
            String attribute2 = jo.optString("data_attribute2");
            String attribute3 = jo.optString("data_attribute3");

            InvoiceInfo item = new InvoiceInfo();
            item.type = type;
            item.balanceAmount = balance;
            item.clientId = (client_placeholder);
            item.createAt = AppUtils.parseGmtDateToMillis(create);
            item.date0 = AppUtils.parseDateToMillis(date0);
            item.date1 = AppUtils.parseDateToMillis(date1);
            item.deleteAt = AppUtils.parseGmtDateToMillis(delete);
            item.description = (description);
            item.editAt = AppUtils.parseGmtDateToMillis(edit);
            item.linkEstimate = (estima_id);

            item.allowDiscount = allow_discount;
            item.allowTax = allow_tax;
            item.attachments = (attachments);
            item.estimateState = estimate_state;
            item.hasSent = (sent);

            item.number = number;
            item.numberId = (number_id_placeholder);
            item.taxInclusive = tax_in;
            item.discountCurrencyStyle = currency_style;
            item.discountStyle = discount_style;
            item.discountValue = discount_value;
            item.totalAmount = total;

            item.companyInfo = company_placeholder;
            item.customLabels = customize_placeholder;
            item.designInfo = design;
            item.paymentInfo = payment_placeholder;

            item.companyId = link_company;
            item.remindDate = AppUtils.parseGmtDateToMillis(attribute1);
            item.notificationHistory = alarmTime;

            item.attribute2 = attribute2;
            item.attribute3 = attribute3;
            return item;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static NumberingInfo numberSettingsFromJson(String content) {
        // Missing begin numbers default to 1, missing prefixes to empty strings and missing number
        // ids to null. numberSettingsToJson leaves out negative begins, so those come back as 1.
        if (!TextUtils.isEmpty(content) && !content.equals("{}")) {
            try {
                JSONObject jo = new JSONObject(content);
                String start = jo.optString("number_id", null);
                String end = jo.optString("in_prefix");
                int step = jo.optInt("invoice_begin", 1);
                String start_placeholder = jo.optString("estimate_id", null);
                String end_placeholder = jo.optString("es_prefix");
                int step_placeholder = jo.optInt("estimate_begin", 1);

                NumberingInfo num = new NumberingInfo();

                num.invoiceNumberId = (start);
                num.invoicePrefix = end;
                num.invoiceBegin = step;

                num.estimateNumberId = (start_placeholder);
                num.estimatePrefix = end_placeholder;
                num.estimateBegin = step_placeholder;

                return num;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }

    }

    public static InvoiceItem itemFromJson(String content) {
        // Returns null for empty content, {}, or any exception while parsing. Dates and times are
        // applied only when their keys are present, so absent ones keep the InvoiceItem defaults.
        if (!TextUtils.isEmpty(content) && !content.equals("{}")) {
            try {
                JSONObject jo = new JSONObject(content);
                int type = jo.optInt("data_type");
                String client_placeholder = jo.optString("data_client_id", null);
                String create = jo.optString("data_createAt");
                String edit = jo.optString("data_editAt");
                String date0 = jo.optString("data_date0");
                String date1 = jo.optString("data_date1");
                String delete = jo.optString("data_deleteAt");
                String description = jo.optString("data_description");

                String data_father_id = jo.optString("data_father_id", null);
                String data_link_estimate = jo.optString("data_link_estimate", null);
                int data_starred = jo.optInt("data_starred");

                double item_cost = jo.optDouble("item_cost", 0.0);
                String item_code = jo.optString("item_code");
                int item_discount_currency_style = jo.optInt("item_discount_currency_style");
                int item_discount_style = jo.optInt("item_discount_style");
                double item_discount_value = jo.optDouble("item_discount_value", 0.0);
                double item_e_amount = jo.optDouble("item_e_amount", 0.0);
                String item_e_attachment = jo.optString("item_e_attachment");
                String item_e_category_id = jo.optString("item_e_category_id", null);
                double item_e_tax = jo.optDouble("item_e_tax", 0.0);
                String item_name = jo.optString("item_name");
                double item_quantity = jo.optDouble("item_quantity", 0.0);
                String item_tax_id = jo.optString("item_tax_id", null);
                int item_tax_inclusive = jo.optInt("item_tax_inclusive", 0);
                String item_tax_name = jo.optString("item_tax_name");
                double item_tax_rate = jo.optDouble("item_tax_rate", 0.0);
                int item_time_isAllDay = jo.optInt("item_time_isAllday");

                double item_unit_price = jo.optDouble("item_unit_price", 0.0);
                String item_unit_type = jo.optString("item_unit_type");

                String data_attribute0_placeholder = jo.optString("data_attribute0");
                String data_attribute1_placeholder = jo.optString("data_attribute1");
                String data_attribute2_placeholder = jo.optString("data_attribute2");
                String data_attribute3_placeholder = jo.optString("data_attribute3");
                String data_attribute4_placeholder = jo.optString("data_attribute4");

                InvoiceItem item = new InvoiceItem();
                item.type = type;
                item.clientId = (client_placeholder);
                if (!TextUtils.isEmpty(create))
                    item.createAt = AppUtils.parseGmtDateToMillis(create);
                if (!TextUtils.isEmpty(edit))
                    item.editAt = AppUtils.parseGmtDateToMillis(edit);
                // time items that are not all-day keep the exact time
                long itemDate0 = 0;
                if (!TextUtils.isEmpty(date0)) {
                    if (type != 2) {
                        itemDate0 = AppUtils.parseDateToMillis(date0);
                    } else if (item_time_isAllDay == 0) {
                        itemDate0 = AppUtils.parseGmtDateToMillis(date0);
                    } else {
                        itemDate0 = AppUtils.parseDateToMillis(date0);
                    }
                    item.date0 = itemDate0;
                }
                long itemDate1 = 0;
                if (!TextUtils.isEmpty(date1)) {
                    if (type != 2) {
                        itemDate1 = AppUtils.parseDateToMillis(date1);
                    } else if (item_time_isAllDay == 0) {
                        itemDate1 = AppUtils.parseGmtDateToMillis(date1);
                    } else {
                        itemDate1 = AppUtils.parseDateToMillis(date1);
                    }
                    item.date1 = itemDate1;
                }
                // A type 2 entry with zero quantity and an end after its start gets a quantity
                // computed from its dates. Examples: timed 09:00 to 11:30 gives 2.5, and all-day
                // from the 1st to the 3rd gives 3.
                if (type == 2 && item_quantity == 0 && itemDate1 > itemDate0) {
                    item_quantity = computeBillableDuration(item_time_isAllDay, itemDate0, itemDate1);
                }

                if (!TextUtils.isEmpty(delete))
                    item.deleteAt = AppUtils.parseGmtDateToMillis(delete);
                item.description = (description);
                item.fatherId = (data_father_id);
                item.linkEstimate = (data_link_estimate);
                item.starred = data_starred;

                item.cost = (item_cost);
                item.code = (item_code);
                item.categoryId = (item_e_category_id);
                item.expenseTax = (item_e_tax);

                item.name = (item_name);
                item.quantity = item_quantity;
                item.taxId = item_tax_id;
                item.taxName = item_tax_name;
                item.taxRate = item_tax_rate;
                item.taxInclusive = item_tax_inclusive;
                item.timeIsAllDay = item_time_isAllDay;

                item.unitPrice = item_unit_price;
                item.unitType = (item_unit_type);
                item.discountCurrencyStyle = item_discount_currency_style;
                item.discountStyle = item_discount_style;
                item.discountValue = item_discount_value;
                item.expenseAmount = item_e_amount;
                item.attachment = (item_e_attachment);

                item.attribute0 = data_attribute0_placeholder;
                item.attribute1 = data_attribute1_placeholder;
                item.attribute2 = data_attribute2_placeholder;
                item.attribute3 = data_attribute3_placeholder;
                item.attribute4 = data_attribute4_placeholder;
                return item;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Always returns a labels object. Empty content or content that is not JSON keeps the defaults
     * from the CustomLabels constructor. Otherwise every label is set; a missing or empty key keeps
     * its default.
     */
    public static CustomLabels invoiceLabelsFromJson(Context context, String content) {

        // The defaults come from the context passed to the CustomLabels constructor, and the
        // object is returned even when parsing fails partway through.
        CustomLabels labels = new CustomLabels(context);

        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject jo = new JSONObject(content);
                String invoice = jo.optString("invoice");
                labels.setInvoice(invoice);
                String estimate = jo.optString("estimate");
                labels.setEstimate(estimate);
                String bill_to = jo.optString("bill_to");
                labels.setBillTo(bill_to);
                String afor = jo.optString("for");
                labels.setForLabel(afor);
                String tax_id = jo.optString("tax_id");
                labels.setTaxId(tax_id);
                String invoice_number = jo.optString("invoice_number");
                labels.setInvoiceNumber(invoice_number);
                String estimate_number = jo.optString("estimate_number");
                labels.setEstimateNumber(estimate_number);

                String invoice_date = jo.optString("invoice_date");
                labels.setInvoiceDate(invoice_date);
                String estimate_date = jo.optString("estimate_date");
                labels.setEstimateDate(estimate_date);
                String terms = jo.optString("terms");
                labels.setTerms(terms);
                String due_date = jo.optString("due_date");
                labels.setDueDate(due_date);

                String item_code = jo.optString("item_code");
                labels.setItemCode(item_code);
                String description = jo.optString("description");
                labels.setDescription(description);
                String unit_price = jo.optString("unit_price");
                labels.setUnitPrice(unit_price);
                String quantity = jo.optString("quantity");
                labels.setQuantity(quantity);

                String tax = jo.optString("tax");
                labels.setTax(tax);
                String amount = jo.optString("amount");
                labels.setAmount(amount);

                String instruction = jo.optString("instruction");
                // instruction is the one label set by plain field assignment rather than through a
                // setter.
                labels.instruction = instruction;

                String payee = jo.optString("payee");
                labels.setPayee(payee);
                String bank = jo.optString("bank");
                labels.setBank(bank);
                String account_number = jo.optString("account_number");
                labels.setAccountNumber(account_number);
                String comments = jo.optString("comments");
                labels.setComments(comments);
                String terms_conditions = jo.optString("terms_conditions");
                labels.setTermsConditions(terms_conditions);

                String subtotal = jo.optString("subtotal");
                labels.setSubtotal(subtotal);
                String discount = jo.optString("discount");
                labels.setDiscount(discount);
                String markup = jo.optString("markup");
                labels.setMarkup(markup);
                String total = jo.optString("total");
                labels.setTotal(total);
                String paid = jo.optString("paid");
                labels.setPaid(paid);
                String balance_due = jo.optString("balance_due");
                labels.setBalanceDue(balance_due);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return labels;

    }

    public static PaymentRecord paymentFromJson(String content) {
        // Returns null for empty content, {} or bad JSON. The payment date is parsed as GMT,
        // matching paymentToJson. A missing delete time leaves deleteAt at its default, which
        // syncPayment then does not write.
        if (!TextUtils.isEmpty(content) && !content.equals("{}")) {
            try {
                JSONObject jo = new JSONObject(content);
                String create = jo.optString("data_createAt");
                String date0 = jo.optString("data_date0");
                String delete = jo.optString("data_deleteAt");
                String description = jo.optString("data_description");
                String edit = jo.optString("data_editAt");
                String father_id = jo.optString("data_father_id", null);
                double amount = jo.optDouble("pay_amount", 0.0);
                PaymentRecord item = new PaymentRecord();
                item.createAt = AppUtils.parseGmtDateToMillis(create);
                item.date = AppUtils.parseGmtDateToMillis(date0);
                if (!TextUtils.isEmpty(delete))
                    item.deleteAt = AppUtils.parseGmtDateToMillis(delete);
                item.description = (description);
                item.editAt = AppUtils.parseGmtDateToMillis(edit);
                item.fatherId = (father_id);
                item.amount = amount;
                return item;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }

    }

    public static PaymentInfo billingFromJson(String content) {

        // Reads the short keys written by billingToJson. Missing flags read as false and a missing
        // due term as 0, and any exception, not only JSONException, returns null.
        if (!TextUtils.isEmpty(content) && !content.equals("{}")) {
            try {
                JSONObject jo = new JSONObject(content);
                String payService = jo.optString("b_p_name");
                String bank = jo.optString("b_name");
                String accountNo = jo.optString("b_number");
                boolean allowPayment = jo.optBoolean("b_accept");
                int declineDays = jo.optInt("d_terms");
                String payInstruct = jo.optString("o_instru");
                boolean receivePayment = jo.optBoolean("p_accept");
                String api_code = jo.optString("p_acount");
                boolean hasSetup = jo.optBoolean("setup");

                PaymentInfo billSetup = new PaymentInfo();
                billSetup.payServiceName = payService;
                billSetup.bankName = bank;
                billSetup.bankNumber = accountNo;
                billSetup.bankAccept = allowPayment;
                billSetup.dueTerms = declineDays;
                billSetup.otherInstruction = payInstruct;
                billSetup.paypalAccept = receivePayment;
                billSetup.paypalAccount = api_code;
                billSetup.setup = hasSetup;

                return billSetup;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    public static TaxRecord taxFromJson(String content) {
        // The creation, edit and delete times are parsed only when present, so absent ones keep
        // the TaxRecord defaults. A missing rate reads as 0.0.
        if (!TextUtils.isEmpty(content) && !content.equals("{}")) {
            try {
                JSONObject jo = new JSONObject(content);
                String name = jo.optString("tax_name");
                double rate = jo.optDouble("tax_rate", 0.0);
                String create = jo.optString("data_createAt");
                String edit = jo.optString("data_editAt");
                String delete = jo.optString("data_deleteAt");
                TaxRecord tax = new TaxRecord();
                tax.name = name;
                tax.rate = rate;
                if (!TextUtils.isEmpty(create))
                    tax.createAt = AppUtils.parseGmtDateToMillis(create);
                if (!TextUtils.isEmpty(edit))
                    tax.editAt = AppUtils.parseGmtDateToMillis(edit);
                if (!TextUtils.isEmpty(delete))
                    tax.deleteAt = AppUtils.parseGmtDateToMillis(delete);
                return tax;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }

    }

    public static TaxInfo taxSettingsFromJson(String content) {
        // Missing keys take defaults: apply true, label VAT, inclusive false and start 1-1. A
        // missing default rate reads as an empty string.
        if (!TextUtils.isEmpty(content) && !content.equals("{}")) {
            try {
                JSONObject jo = new JSONObject(content);
                boolean allowTax = jo.optBoolean("apply", true);
                String tax_name = jo.optString("label", "VAT");
                String tax_rate = jo.optString("default");
                boolean disply = jo.optBoolean("inclusive", false);
                String startMon = jo.optString("start", "1-1");
                TaxInfo config = new TaxInfo();
                config.apply = allowTax;
                config.label = tax_name;
                config.defaultRate = tax_rate;
                config.inclusive = disply;
                config.startMonth = startMon;
                return config;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }

    }

    /**
     * 计算计费的时间
     *
     * @param isAllDay 是否全天
     * @param startLong 开始时间
     * @param endLong       结束时间
     * @return 计费的时间
     */
    public static double computeBillableDuration(int isAllDay, long startLong, long endLong) {
        double iItemQuantity;

        // The calendars give back exactly the millis they were set to, so the all-day branch is
        // plain millisecond arithmetic.
        Calendar itemStartCalendar = Calendar.getInstance();
        itemStartCalendar.setTimeInMillis(startLong);
        Calendar itemEndCalendar = Calendar.getInstance();
        itemEndCalendar.setTimeInMillis(endLong);
        if (isAllDay == 0) {
            // hours plus minutes as a fraction of an hour
            long duration = endLong - startLong;
            // Example: 2 h 45 min is 9,900,000 ms, giving hour 2 and min 45. 45 / 60 = 0.75 at 2
            // places, so the total is 2.75. Leftover seconds are dropped.
            int hour = (int) (duration / 3600000L);
            int min = (int) (duration - 3600000 * hour) / 60000;
            iItemQuantity = CommonUtils.divideWithScale(60, new BigDecimal("" + min), 2, BigDecimal.ROUND_HALF_UP).doubleValue() + hour;
        } else {
            // days, counting both ends
            long t1Long = itemEndCalendar.getTimeInMillis();
            long t2Long = itemStartCalendar.getTimeInMillis();
            // Whole days between the two instants plus one, truncated toward zero. The 1st at
            // 00:00 to the 1st gives 1, and to the 3rd gives 3. A span 1 ms short of two days
            // gives 2.
            iItemQuantity = (int) ((t1Long - t2Long) / 86400000L + 1L);
        }
        return iItemQuantity;
    }


    public static void importReminders(InvoiceDao db, String invoiceId, String clientId, String reminders, String userId, String compId) {
        // Each newline-separated line must be a JSON object with date (GMT text) and read.
        // getString and getInt throw when a key is missing, so that line is skipped while the rest
        // are still inserted.
        if (!TextUtils.isEmpty(reminders)) {
            String list[] = reminders.split("\n");
            for (int i = 0; i < list.length; i++) {
                String json = list[i];
                try {
                    JSONObject jo = new JSONObject(json);
                    String dateStr = jo.getString("date");
                    int read = jo.getInt("read");
                    db.insertReminder(invoiceId, clientId, AppUtils.parseGmtDateToMillis(dateStr), read, userId, compId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public static void mergeReminders(InvoiceDao db, String invoiceId, String clientId, String reminders, String userId, String compId) {
        // Existing reminders are found by time alone through hasReminder and updated, and the
        // others are inserted. The invoice's reminder history is then rebuilt from every local
        // reminder of the invoice and saved with the current time.
        if (!TextUtils.isEmpty(reminders)) {
            String list[] = reminders.split("\n");
            for (int i = 0; i < list.length; i++) {
                String json = list[i];
                try {
                    JSONObject jo = new JSONObject(json);
                    String dateStr = jo.getString("date");
                    int read = jo.getInt("read");
                    long date = AppUtils.parseGmtDateToMillis(dateStr);
                    // update the existing reminder or insert it
                    if (db.hasReminder(date)) {
                        // The update moves the reminder's read flag and its invoice and client ids
                        // to the values from the cloud.
                        db.updateReminder(date, read, invoiceId, clientId);
                    } else {
                        db.insertReminder(invoiceId, clientId, date, read, userId, compId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // rebuild the reminder list of the invoice
            String rem = null;
            // The rebuilt text uses the same line format as the input, so reminders that exist
            // only locally also end up in the history.
            Cursor cr = db.queryInvoiceReminders(invoiceId);
            while (cr.moveToNext()) {
                long date = cr.getLong(cr.getColumnIndex("data_date"));
                int read = cr.getInt(cr.getColumnIndex("read"));
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("date", AppUtils.formatIsoDateGmt(date));
                    jo.put("read", read);
                    if (rem == null) {
                        rem = jo.toString();
                    } else {
                        rem = rem + "\n" + jo.toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cr.close();

            // rem stays null when the invoice has no local reminders, and that null is what gets
            // stored.
            long currentTIme = System.currentTimeMillis();
            // update invoice
            db.updateReminderHistory(invoiceId, rem, currentTIme);
        }
    }

    // ---------- to json ----------

    public static String categoryToJson(Category item) {
        // Writes only icon and name, with no delete time. The category upload in uploadPendingData
        // builds its own JSON that does include data_deleteAt.
        JSONObject jsonObj;
        try {
            int c_icon = item.icon;
            String c_name = item.name;

            jsonObj = new JSONObject();
            jsonObj.put("c_icon", c_icon);
            jsonObj.put("c_name", c_name);
            return jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Inverse of clientFromJson. Empty strings and non-positive times are left out, starred is
     * always written, and the company id goes under data_attribute4.
     */
    public static String clientToJson(ClientInfo client) {
        String client_name = client.name;
        String data_description = client.description;
        String client_email = client.email;
        String client_phone = client.phone;

        String client_photo_id = client.photoId;
        String client_address0 = client.address0;
        String client_address1 = client.address1;
        String client_address2 = client.address2;

        int data_starred = client.starred;
        long data_editAt = client.editAt;
        long data_deleteAt = client.deleteAt;
        long data_createAt = client.createAt;
        String data_attribute4_placeholder = client.companyId;

        JSONObject jsonObj = new JSONObject();

        try {
            if (!TextUtils.isEmpty(client_name))
                jsonObj.put("client_name", client_name);
            if (!TextUtils.isEmpty(client_phone))
                jsonObj.put("client_phone", client_phone);
            if (!TextUtils.isEmpty(client_email))
                jsonObj.put("client_email", client_email);
            if (!TextUtils.isEmpty(data_description))
                jsonObj.put("data_description", data_description);
            if (!TextUtils.isEmpty(client_address0))
                jsonObj.put("client_address0", client_address0);
            if (!TextUtils.isEmpty(client_address1))
                jsonObj.put("client_address1", client_address1);
            if (!TextUtils.isEmpty(client_address2))
                jsonObj.put("client_address2", client_address2);
            jsonObj.put("data_starred", data_starred);
            if (data_editAt > 0)
                jsonObj.put("data_editAt", AppUtils.formatIsoDateGmt(data_editAt));
            if (data_deleteAt > 0)
                jsonObj.put("data_deleteAt", AppUtils.formatIsoDateGmt(data_deleteAt));
            if (data_createAt > 0)
                jsonObj.put("data_createAt", AppUtils.formatIsoDateGmt(data_createAt));
            if (!TextUtils.isEmpty(client_photo_id))
                jsonObj.put("client_photo_id", client_photo_id);
            if (!TextUtils.isEmpty(data_attribute4_placeholder))
                jsonObj.put("data_attribute4", data_attribute4_placeholder);
            return jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Every field is put as it is, and a null field drops its key. company_id is left out when
     * empty or the text null, so companyFromJson reads it back as an empty string.
     */
    public static String companyToJson(CompanyInfo comp) {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("name", comp.name);
            jsonObj.put("tax_name", comp.taxName);
            jsonObj.put("tax_id", comp.taxId);
            jsonObj.put("address0", comp.address0);
            jsonObj.put("address1", comp.address1);
            jsonObj.put("address2", comp.address2);
            jsonObj.put("phone", comp.phone);
            jsonObj.put("fax", comp.fax);
            jsonObj.put("email", comp.email);
            jsonObj.put("website", comp.website);
            jsonObj.put("setup", comp.setup);
            String companyId = comp.companyId;
            if (!TextUtils.isEmpty(companyId) && !"null".equals(companyId)) {
                jsonObj.put("company_id", companyId);
            }
            jsonObj.put("logo_id", comp.logoId);
            return jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the same JSON as companyToJson from separate values, with the same company_id rule.
     */
    public static String companyFieldsToJson(String companyId, String logo_id, String name, String tax_name, String tax_id, String address0, String address1, String address2, String phone, String fax, String email, String website, boolean hasSetup) {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("name", name);
            jsonObj.put("tax_name", tax_name);
            jsonObj.put("tax_id", tax_id);
            jsonObj.put("address0", address0);
            jsonObj.put("address1", address1);
            jsonObj.put("address2", address2);
            jsonObj.put("phone", phone);
            jsonObj.put("fax", fax);
            jsonObj.put("email", email);
            jsonObj.put("website", website);
            jsonObj.put("setup", hasSetup);
            if (!TextUtils.isEmpty(companyId) && !"null".equals(companyId)) {
                jsonObj.put("company_id", companyId);
            }
            jsonObj.put("logo_id", logo_id);
            return jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each label is written only when non-empty. An absent key makes invoiceLabelsFromJson keep
     * that label's CustomLabels default.
     */
    public static String invoiceLabelsToJson(CustomLabels labels) {
        try {
            JSONObject jsonObj = new JSONObject();
            if (!TextUtils.isEmpty(labels.invoice)) {
                jsonObj.put("invoice", labels.invoice);
            } else {
                jsonObj.remove("invoice");
            }
            if (!TextUtils.isEmpty(labels.estimate)) {
                jsonObj.put("estimate", labels.estimate);
            } else {
                jsonObj.remove("estimate");
            }
            if (!TextUtils.isEmpty(labels.billTo)) {
                jsonObj.put("bill_to", labels.billTo);
            } else {
                jsonObj.remove("bill_to");
            }
            if (!TextUtils.isEmpty(labels.forLabel)) {
                jsonObj.put("for", labels.forLabel);
            } else {
                jsonObj.remove("for");
            }
            if (!TextUtils.isEmpty(labels.taxId)) {
                jsonObj.put("tax_id", labels.taxId);
            } else {
                jsonObj.remove("tax_id");
            }
            if (!TextUtils.isEmpty(labels.invoiceNumber)) {
                jsonObj.put("invoice_number", labels.invoiceNumber);
            } else {
                jsonObj.remove("invoice_number");
            }

            if (!TextUtils.isEmpty(labels.estimateNumber)) {
                jsonObj.put("estimate_number", labels.estimateNumber);
            } else {
                jsonObj.remove("estimate_number");
            }
            if (!TextUtils.isEmpty(labels.invoiceDate)) {
                jsonObj.put("invoice_date", labels.invoiceDate);
            } else {
                jsonObj.remove("invoice_date");
            }

            if (!TextUtils.isEmpty(labels.estimateDate)) {
                jsonObj.put("estimate_date", labels.estimateDate);
            } else {
                jsonObj.remove("estimate_date");
            }
            if (!TextUtils.isEmpty(labels.terms)) {
                jsonObj.put("terms", labels.terms);
            } else {
                jsonObj.remove("terms");
            }

            if (!TextUtils.isEmpty(labels.dueDate)) {
                jsonObj.put("due_date", labels.dueDate);
            } else {
                jsonObj.remove("due_date");
            }
            if (!TextUtils.isEmpty(labels.itemCode)) {
                jsonObj.put("item_code", labels.itemCode);
            } else {
                jsonObj.remove("item_code");
            }

            if (!TextUtils.isEmpty(labels.description)) {
                jsonObj.put("description", labels.description);
            } else {
                jsonObj.remove("description");
            }
            if (!TextUtils.isEmpty(labels.unitPrice)) {
                jsonObj.put("unit_price", labels.unitPrice);
            } else {
                jsonObj.remove("unit_price");
            }

            if (!TextUtils.isEmpty(labels.quantity)) {
                jsonObj.put("quantity", labels.quantity);
            } else {
                jsonObj.remove("quantity");
            }
            if (!TextUtils.isEmpty(labels.tax)) {
                jsonObj.put("tax", labels.tax);
            } else {
                jsonObj.remove("tax");
            }
            if (!TextUtils.isEmpty(labels.amount)) {
                jsonObj.put("amount", labels.amount);
            } else {
                jsonObj.remove("amount");
            }
            if (!TextUtils.isEmpty(labels.instruction)) {
                jsonObj.put("instruction", labels.instruction);
            } else {
                jsonObj.remove("instruction");
            }
            if (!TextUtils.isEmpty(labels.payee)) {
                jsonObj.put("payee", labels.payee);
            } else {
                jsonObj.remove("payee");
            }
            if (!TextUtils.isEmpty(labels.bank)) {
                jsonObj.put("bank", labels.bank);
            } else {
                jsonObj.remove("bank");
            }

            if (!TextUtils.isEmpty(labels.accountNumber)) {
                jsonObj.put("account_number", labels.accountNumber);
            } else {
                jsonObj.remove("account_number");
            }

            if (!TextUtils.isEmpty(labels.comments)) {
                jsonObj.put("comments", labels.comments);
            } else {
                jsonObj.remove("comments");
            }
            if (!TextUtils.isEmpty(labels.termsConditions)) {
                jsonObj.put("terms_conditions", labels.termsConditions);
            } else {
                jsonObj.remove("terms_conditions");
            }
            if (!TextUtils.isEmpty(labels.subtotal)) {
                jsonObj.put("subtotal", labels.subtotal);
            } else {
                jsonObj.remove("subtotal");
            }

            if (!TextUtils.isEmpty(labels.discount)) {
                jsonObj.put("discount", labels.discount);
            } else {
                jsonObj.remove("discount");
            }
            if (!TextUtils.isEmpty(labels.markup)) {
                jsonObj.put("markup", labels.markup);
            } else {
                jsonObj.remove("markup");
            }
            if (!TextUtils.isEmpty(labels.total)) {
                jsonObj.put("total", labels.total);
            } else {
                jsonObj.remove("total");
            }
            if (!TextUtils.isEmpty(labels.paid)) {
                jsonObj.put("paid", labels.paid);
            } else {
                jsonObj.remove("paid");
            }
            if (!TextUtils.isEmpty(labels.balanceDue)) {
                jsonObj.put("balance_due", labels.balanceDue);
            } else {
                jsonObj.remove("balance_due");
            }

            return jsonObj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * color, style and every boolean flag are always written. logo_id, comments and terms are
     * written only when non-empty. Any exception returns null.
     */
    public static String designToJson(InvoiceOptions design) {
        if (design != null && !design.equals("{}")) {
            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("color", design.color);
                jsonObj.put("style", design.style);
                if (!TextUtils.isEmpty(design.logoId))
                    jsonObj.put("logo_id", design.logoId);
                jsonObj.put("hide_logo", design.hideLogo);
                jsonObj.put("company", design.showCompany);
                jsonObj.put("tax_id", design.showTaxId);
                jsonObj.put("payment", design.showPayment);
                jsonObj.put("due_date", design.showDueDate);
                jsonObj.put("item_code", design.showItemCode);
                jsonObj.put("tax", design.showTax);
                jsonObj.put("quantity", design.showQuantity);
                jsonObj.put("price", design.showPrice);
                if (!TextUtils.isEmpty(design.comments))
                    jsonObj.put("comments", design.comments);
                jsonObj.put("terms_on", design.termsOn);
                if (!TextUtils.isEmpty(design.terms))
                    jsonObj.put("terms", design.terms);
                // sign_date is written only together with a sign id. designFromJson parses it only
                // when present, so without a sign the date keeps its default.
                if (!TextUtils.isEmpty(design.signId)) {
                    jsonObj.put("sign_id", design.signId);
                    jsonObj.put("sign_date", AppUtils.formatIsoDateGmt(design.signDate));
                }
                jsonObj.put("add_sign", design.addSign);
                jsonObj.put("setup", design.setup);

                return jsonObj.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    public static String historyToJson(InvoiceRecord record) {

        long date = record.date;
        int archive_title = record.type;
        String father = record.fatherId;
        String linked = record.linkId;
        double amount = record.payAmount;
        long create = record.createAt;
        try {
            JSONObject jsonObj = new JSONObject();
            if (!TextUtils.isEmpty(father))
                jsonObj.put("data_father_id", father);
            if (!TextUtils.isEmpty(linked))
                jsonObj.put("data_link_id", linked);
            jsonObj.put("data_type", archive_title);

            // payment records carry amount and date
            if (archive_title == 3
                    || archive_title == 4) {
                // For other record types, historyFromJson reads amount 0.0 and an empty date
                // string.
                jsonObj.put("pay_amount", amount);
                jsonObj.put("data_date0", AppUtils.formatIsoDateGmt(date));
            }
            jsonObj.put("data_createAt", AppUtils.formatIsoDateGmt(create));
            return jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Serializes an invoice for upload; invoiceFromJson reads the same keys back.
     * in_estimate_state is sent only for type 1. The remaining attribute slots hold the remind
     * date (0), notification history (1) and company id (4).
     */
    public static String invoiceToJson(InvoiceInfo tuse) {
        int iArchiveTitle = tuse.type;
        double iBalanceAmount = tuse.balanceAmount;
        String iClientId = tuse.clientId;

        long iCreateTime = tuse.createAt;
        long iDate0 = tuse.date0;
        long iDate1 = tuse.date1;
        long iDeleteTime = tuse.deleteAt;
        String iDescription = tuse.description;
        long iEditTime = tuse.editAt;
        String iEstimateId = tuse.linkEstimate;

        String iAttachment = tuse.attachments;
        int iIn_number = tuse.number;
        String iIn_number_id = tuse.numberId;
        int iIn_tax_inclusive = tuse.taxInclusive;
        int iItem_discount_currency_style = tuse.discountCurrencyStyle;
        int iItem_discount_style = tuse.discountStyle;
        double iItem_discount_value = tuse.discountValue;
        double iTotalAmount = tuse.totalAmount;
        int iEstimateState = tuse.estimateState;
        int iHasSent = tuse.hasSent;

        int iAllowDiscount = tuse.allowDiscount;
        int iAllowTax = tuse.allowTax;
        String companyId = tuse.companyId;

        String remoteCompInfo = tuse.companyInfo;
        String remoteCustm = tuse.customLabels;
        String remotedesign = tuse.designInfo;
        String payment = tuse.paymentInfo;

        long remindTime = tuse.remindDate;
        String notificateInfo = tuse.notificationHistory;

        String iData_attribute2 = tuse.attribute2;
        String iData_attribute3 = tuse.attribute3;

        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("data_type", iArchiveTitle);
            jsonObj.put("balance_amount", iBalanceAmount);
            jsonObj.put("data_client_id", iClientId);
            jsonObj.put("data_createAt", AppUtils.formatIsoDateGmt(iCreateTime));
            // The document dates use the local-time format and are sent only when positive.
            // Creation, edit and delete times use GMT.
            if (iDate0 > 0)
                jsonObj.put("data_date0", AppUtils.formatIsoDateLocal(iDate0));
            if (iDate1 > 0)
                jsonObj.put("data_date1", AppUtils.formatIsoDateLocal(iDate1));
            if (iDeleteTime > 0)
                jsonObj.put("data_deleteAt", AppUtils.formatIsoDateGmt(iDeleteTime));
            jsonObj.put("data_description", iDescription);
            jsonObj.put("data_editAt", AppUtils.formatIsoDateGmt(iEditTime));
            if (!TextUtils.isEmpty(iEstimateId))
                jsonObj.put("data_link_estimate", iEstimateId);
            if (iArchiveTitle == 1)
                jsonObj.put("in_estimate_state", iEstimateState);
            if (!TextUtils.isEmpty(iAttachment))
                jsonObj.put("in_attachments", iAttachment);
            jsonObj.put("in_hasSent", iHasSent);
            jsonObj.put("in_number", iIn_number);
            if (!TextUtils.isEmpty(iIn_number_id))
                jsonObj.put("in_number_id", iIn_number_id);
            if (!TextUtils.isEmpty(remoteCompInfo))
                jsonObj.put("data_company_info", remoteCompInfo);

            if (!TextUtils.isEmpty(remoteCustm))
                jsonObj.put("data_custom_labels", remoteCustm);
            if (!TextUtils.isEmpty(remotedesign))
                jsonObj.put("data_design_info", remotedesign);
            if (!TextUtils.isEmpty(payment))
                jsonObj.put("data_payment_info", payment);
            jsonObj.put("in_tax_inclusive", iIn_tax_inclusive);
            jsonObj.put("item_discount_currency_style", iItem_discount_currency_style);

            jsonObj.put("item_discount_style", iItem_discount_style);
            jsonObj.put("item_discount_value", iItem_discount_value);
            jsonObj.put("total_amount", iTotalAmount);
            jsonObj.put("in_allow_discount", iAllowDiscount);
            jsonObj.put("in_allow_tax", iAllowTax);
            // The remind date is always written, even when zero, and invoiceFromJson parses it
            // back with the GMT parser.
            jsonObj.put("data_attribute0", AppUtils.formatIsoDateGmt(remindTime));
            jsonObj.put("data_attribute1", notificateInfo);
            jsonObj.put("data_attribute2", iData_attribute2);
            jsonObj.put("data_attribute3", iData_attribute3);
            // The company id is left out when empty or the text null, so invoiceFromJson reads an
            // empty string for it.
            if (!TextUtils.isEmpty(companyId) && !"null".equals(companyId))
                jsonObj.put("data_attribute4", companyId);
            return jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


}
