package app.invoice.actions;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;

import cloud.CloudSync;
import app.invoice.SyncHelper;
import model.InvoiceRecord;
import app.util.AppUtils;

/**
 * Stores the sync time for {@code key} through the owner's
 * {@code dbHelper}, then builds the JSON of the invoice detail and uploads
 * it as an InvoiceTable row of data type "4".
 */
public final class SyncJobTask implements Runnable {

	private final InvoiceDetailFragment owner;
	private final String key;
	private final InvoiceRecord detail;
	private final String dataId;

	public SyncJobTask(InvoiceDetailFragment owner, String key, InvoiceRecord detail, String dataId) {
		this.owner = owner;
		this.key = key;
		this.detail = detail;
		this.dataId = dataId;
	}

	@Override
	public void run() {
		// Order matters. The sync time for key and its update time in dbHelper come before the
		// upload. markHistorySynced for dataId follows only a returned saveTable. Exceptions are
		// printed and swallowed.
		try {
			long syncTime = AppUtils.getNetworkTime();
			CloudSync.uploadInvoice(key, syncTime);
			owner.dbHelper.markInvoiceSynced(key, syncTime);
			String jsonDetail = SyncHelper.historyToJson(detail);
			InvoiceTable table = new InvoiceTable();
			table.setUserID(MyApplication.userId);
			table.setDataType("4");
			table.setDataID(dataId);
			table.setSyncAt(AppUtils.formatIsoDateGmt(syncTime));
			table.setContentInfo(jsonDetail);
			CloudSync.saveTable(table);
			owner.dbHelper.markHistorySynced(dataId, syncTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
