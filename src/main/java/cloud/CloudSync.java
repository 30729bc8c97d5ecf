package cloud;

import android.content.Context;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.ClientManager;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import app.invoice.SyncHelper;
import app.util.AppUtils;
import model.Category;
import model.InvoiceItem;
import model.TaxRecord;

/**
 * The app's cloud: rows of the DynamoDB table InvoiceProElnovel (one per settings row, invoice,
 * item, client, history entry, tax, payment and category; the JSON of the record is in
 * contentInfo) and images in the S3 bucket. Calls block, so they are made off the main thread;
 * a failure throws, and the caller keeps the local row marked as not uploaded.
 * A row's type (dataType): 0 the account's settings and companies, 1 invoice/estimate, 2 item,
 * expense or time, 3 client, 4 history, 5 tax, 6 payment, 7 category.
 */
public class CloudSync {

    public static final String TABLE = "InvoiceProElnovel";
    public static final String INDEX = "newestData-index";
    public static final String BUCKET = "invoicerpro-imagestorage";

    private static AmazonS3Client s3Client;
    private static String s3Endpoint;

    /** The S3 client for the image bucket (path-style addressing on the configured endpoint). */
    public static synchronized AmazonS3Client getS3Client(Context context) {
        // TransferUtility needs this handler before its first transfer.
        TransferNetworkLossHandler.getInstance(context.getApplicationContext());
        String endpoint = ClientManager.getEndpoint();
        if (s3Client == null || !endpoint.equals(s3Endpoint)) {
            s3Client = new AmazonS3Client(ClientManager.getCredentials());
            s3Client.setEndpoint(endpoint);
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            s3Endpoint = endpoint;
        }
        return s3Client;
    }

    private static DynamoDBMapper mapper() {
        return new DynamoDBMapper(MyApplication.clientManager.getDynamoDBClient());
    }

    /** Writes a row (its non-null attributes; the others are removed). */
    public static void saveTable(InvoiceTable table) {
        mapper().save(table);
    }

    public static void deleteInvoiceTable(InvoiceTable table) {
        mapper().delete(table);
    }

    // ---- finding rows ----

    /** The rows whose hashName is hashValue, on the table (index null) or an index; type null for all types. */
    private static List<InvoiceTable> query(String index, String hashName, String hashValue, String type) {
        AmazonDynamoDBClient client = MyApplication.clientManager.getDynamoDBClient();
        QueryRequest request = new QueryRequest();
        request.setTableName(TABLE);
        request.setIndexName(index);
        request.addKeyConditionsEntry(hashName, new Condition().withComparisonOperator(ComparisonOperator.EQ)
                .withAttributeValueList(new AttributeValue().withS(hashValue)));
        if (type != null) {
            request.addQueryFilterEntry("data_type", new Condition().withComparisonOperator(ComparisonOperator.EQ)
                    .withAttributeValueList(new AttributeValue().withS(type)));
        }
        List<InvoiceTable> rows = new ArrayList<InvoiceTable>();
        Map<String, AttributeValue> lastKey = null;
        do {
            request.setExclusiveStartKey(lastKey);
            QueryResult result = client.query(request);
            rows.addAll(mapper().marshallIntoObjects(InvoiceTable.class, result.getItems()));
            lastKey = result.getLastEvaluatedKey();
        } while (lastKey != null);
        return rows;
    }

    private static InvoiceTable first(List<InvoiceTable> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The account's row with this id, or null. */
    private static InvoiceTable loadRow(String dataId) {
        return mapper().load(InvoiceTable.class, dataId, MyApplication.userId);
    }

    /** The account's settings row (dataID is the account's e-mail), or null if there is no account. */
    public static InvoiceTable findUserByEmail(String email) {
        return first(query(null, "data_id", email, "0"));
    }

    /** The settings row of the account with this user id, or null if the account is gone. */
    public static InvoiceTable getInvoiceTable(String userId) {
        return first(query(INDEX, "data_user_id", userId, "0"));
    }

    /** Whether the account has saved any invoice or estimate. */
    public static boolean hasInvoices(String userId) {
        return !query(INDEX, "data_user_id", userId, "1").isEmpty();
    }

    // ---- whole records ----

    /** Writes a whole record as a row of the account (dataType type), synced at time. */
    public static void saveRecord(String dataId, String type, String content, long time) {
        InvoiceTable table = new InvoiceTable();
        table.setDataID(dataId);
        table.setUserID(MyApplication.userId);
        table.setDataType(type);
        table.setContentInfo(content);
        table.setSyncAt(AppUtils.formatIsoDateGmt(time));
        saveTable(table);
    }

    public static void updateItem(InvoiceItem item, long time) {
        saveRecord(item.id, "2", SyncHelper.itemToJson(item), time);
    }

    public static void updateTaxRate(TaxRecord tax, String userId, long time) {
        saveRecord(tax.id, "5", SyncHelper.taxToJson(tax), time);
    }

    public static void updateCategory(Category category, String userId, long time) {
        saveRecord(category.id, "7", SyncHelper.categoryToJson(category), time);
    }

    // ---- changes to one record's JSON ----

    private static void patch(String dataId, long time, Object... keysAndValues) {
        patchRow(loadRow(dataId), dataId, time, keysAndValues);
    }

    private static void stamp(InvoiceTable row, long time) {
        String syncAt = AppUtils.formatIsoDateGmt(time);
        if (syncAt != null) row.setSyncAt(syncAt);
    }

    /** Marks a record (invoice, item, client, payment, tax, category, history) deleted. */
    public static void deleteItem(String dataId, String userId, long time) {
        patch(dataId, time, "data_deleteAt", AppUtils.formatIsoDateGmt(time));
    }

    public static void deletePayment(String paymentId, long time) {
        patch(paymentId, time, "data_deleteAt", AppUtils.formatIsoDateGmt(time));
    }

    /** The invoice is paid in full. */
    public static void uploadInvoice(String invoiceId, long time) {
        patch(invoiceId, time, "balance_amount", 0.0, "data_editAt", AppUtils.formatIsoDateGmt(time));
    }

    /** The estimate is marked done (state 1). */
    public static void uploadEstimate(String estimateId, String userId, long time) {
        updateEstimateState(estimateId, 1, time);
    }

    /** The estimate's state: 0 pending, 1 approved, 2 declined. */
    public static void updateEstimateState(String estimateId, int state, long time) {
        patch(estimateId, time, "in_estimate_state", state);
    }

    public static void updateSentStatus(String invoiceId, int hasSent, long time) {
        patch(invoiceId, time, "in_hasSent", hasSent);
    }

    public static void updateDesignInfo(String invoiceId, String designInfo, long time) {
        patch(invoiceId, time, "data_design_info", designInfo);
    }

    public static void updateAmounts(String invoiceId, double total, double balance, long time) {
        patch(invoiceId, time, "total_amount", total, "balance_amount", balance);
    }

    public static void updateInvoiceBalance(String invoiceId, double balance, long time) {
        patch(invoiceId, time, "balance_amount", balance);
    }

    /** A time entry or item no longer belongs to an invoice. */
    public static void removeInvoiceFromItem(String itemId, long time) {
        patch(itemId, time, "data_father_id", null);
    }

    /** A time entry or item no longer belongs to an estimate. */
    public static void removeEstimateFromItem(String itemId, long time) {
        patch(itemId, time, "data_link_estimate", null);
    }

    /** The invoice's notification history (one JSON object a line: reminders and whether they were read). */
    public static void uploadReadLogs(String invoiceId, String logs, long time) {
        InvoiceTable row = loadRow(invoiceId);
        if (row != null) row.setData_attribute1(logs);
        patchRow(row, invoiceId, time, "data_attribute1", logs);
    }

    /** The invoice's next reminder date and its notification history. */
    public static void uploadReminder(String invoiceId, long remindDate, String logs, long time) {
        String date = AppUtils.formatIsoDateGmt(remindDate);
        InvoiceTable row = loadRow(invoiceId);
        if (row != null) {
            row.setData_attribute0(date);
            row.setData_attribute1(logs);
        }
        patchRow(row, invoiceId, time, "data_attribute0", date, "data_attribute1", logs);
    }

    /** Sets (or, for a null value, removes) keys of a row's JSON, stamps it with time and saves it. */
    private static void patchRow(InvoiceTable row, String dataId, long time, Object... keysAndValues) {
        if (row == null) {
            throw new IllegalStateException("No cloud row " + dataId);
        }
        try {
            JSONObject content = new JSONObject(row.getContentInfo() == null ? "{}" : row.getContentInfo());
            for (int i = 0; i < keysAndValues.length; i += 2) {
                if (keysAndValues[i + 1] == null) content.remove((String) keysAndValues[i]);
                else content.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            row.setContentInfo(content.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        stamp(row, time);
        saveTable(row);
    }

    // ---- the account's settings row ----

    /** Changes the settings row of the account named by its user id or its e-mail, stamps it with time and saves it. */
    private static void saveAccount(String user, long time, Consumer<InvoiceTable> change) {
        InvoiceTable row = getInvoiceTable(user);
        if (row == null) row = findUserByEmail(user);
        if (row == null) {
            throw new IllegalStateException("No cloud account " + user);
        }
        change.accept(row);
        stamp(row, time);
        saveTable(row);
    }

    public static void updateCurrency(String user, String currency, long time) {
        saveAccount(user, time, row -> row.setCurrency(currency));
    }

    /** Payment instructions (bank, PayPal, terms). */
    public static void uploadPaymentInfo(String user, String paymentInfo, long time) {
        saveAccount(user, time, row -> row.setPaymentInfo(paymentInfo));
    }

    /** The default design (template, colour, logo). */
    public static void uploadDesign(String user, String designInfo, long time) {
        saveAccount(user, time, row -> row.setDesignInfo(designInfo));
    }

    public static void syncDiscountMarkup(String user, String discountInfo, long time) {
        saveAccount(user, time, row -> row.setDiscountInfo(discountInfo));
    }

    /** The custom labels; null goes back to the default labels. */
    public static void syncSetting(String customLabels, String user, long time) {
        saveAccount(user, time, row -> row.setCustomLabels(customLabels));
    }

    /** The numbering settings. */
    public static void saveValue(String numberInfo, String user, long time) {
        saveAccount(user, time, row -> row.setNumberInfo(numberInfo));
    }

    /** The list of the account's other companies. A time of 0 leaves the row's sync time. */
    public static void updateOtherCompanies(String user, String companies, long time) {
        saveAccount(user, time, row -> row.setData_attribute1(companies));
    }

    /** The current company, the default design and the other companies; a null part stays as it is. */
    public static void updateCompany(String user, String companyInfo, String designInfo, String companies, long time) {
        saveAccount(user, time, row -> {
            if (companyInfo != null) row.setCompanyInfo(companyInfo);
            if (designInfo != null) row.setDesignInfo(designInfo);
            if (companies != null) row.setData_attribute1(companies);
        });
    }
}
