/*
 * Uploads one history record to the cloud table as data type "4", with the owner's database
 * marking it synced only after the upload returns. Any exception from serialization, upload or
 * marking is printed and swallowed, so the local row stays unsynced.
 */
package app.invoice.actions;

import cloud.CloudSync;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;

import app.invoice.SyncHelper;
import model.InvoiceRecord;
import app.util.AppUtils;

public final class HistorySyncTask implements Runnable
{
	public final InvoiceRecord record;
	public final String dataId;
	public final InvoiceListFragment owner;
	
	public HistorySyncTask(InvoiceListFragment owner, InvoiceRecord record, String dataId) {
		this.owner = owner;
		this.record = record;
		this.dataId = dataId;
	}
	
	@Override
	public final void run()
	{
		// Taken once before the try so the cloud sync time and the local synced mark carry the
		// same value.
		long date = AppUtils.getNetworkTime();
		try
		{
			String contentInfo = SyncHelper.historyToJson(record);

			InvoiceTable table = new InvoiceTable();
			table.setUserID(MyApplication.userId);
			table.setDataType("4");
			table.setDataID(dataId);
			table.setSyncAt(AppUtils.formatIsoDateGmt(date));
			table.setContentInfo(contentInfo);
			CloudSync.saveTable(table);

			owner.invoiceDb.markHistorySynced(dataId, date);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
}
