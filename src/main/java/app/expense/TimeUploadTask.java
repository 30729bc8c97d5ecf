/*
 * Saves one time-entry item to the cloud as a record of type "2" under its own ID and, after a
 * successful save, stores the same network timestamp as the item's local sync time. No images are
 * uploaded.
 */
package app.expense;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui_tab.item.NewTimeActivityTab;

import cloud.CloudSync;
import app.invoice.SyncHelper;
import model.InvoiceItem;
import app.util.AppUtils;

public final class TimeUploadTask implements Runnable {
    public final NewTimeActivityTab tab;
    public final InvoiceItem item;

    public TimeUploadTask(NewTimeActivityTab t, InvoiceItem i) {
        this.tab = t;
        this.item = i;
    }

    @Override
    public void run() {
        // 将项目对象转换为JSON字符串
        long now = AppUtils.getNetworkTime();
        String content = SyncHelper.itemToJson(item);

        // 创建发票表对象（复用发票表存储项目数据）
        InvoiceTable invoiceTable = new InvoiceTable();
        invoiceTable.setUserID(MyApplication.userId);
        invoiceTable.setDataID(item.id);
        invoiceTable.setContentInfo(content);
        // The same network time is written to the local sync time below, so both records show one
        // moment.
        invoiceTable.setSyncAt(AppUtils.formatIsoDateGmt(now));
        invoiceTable.setDataType("2");

        try {
            // 上传项目数据到DynamoDB
            CloudSync.saveTable(invoiceTable);

            // 更新本地数据库中的同步状态
            tab.database.updateItemSyncTime(item.id, now);
        } catch (Exception e) {
            // If the save throws, the local sync time is left unchanged and the error is only
            // printed.
            e.printStackTrace();
        }
    }
}
