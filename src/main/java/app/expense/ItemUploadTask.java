/*
 * Uploads one inventory item to the cloud as a record of type "2", keyed by the item's own ID.
 * After a successful save it stores the same network timestamp as the local sync time. It then
 * starts background uploads of the original image and the thumbnail when the tab has a non-empty
 * attachment name. A failed save skips both the local update and the uploads, and the exception is
 * only printed.
 */
package app.expense;

import android.text.TextUtils;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;
import com.elnovel.invoice.ui_tab.item.NewItemActivityTab;

import java.io.File;

import cloud.CloudSync;
import app.invoice.SyncHelper;
import model.InvoiceItem;
import transfer.UploadListener;
import app.util.AppUtils;

/**
 * 项目上传任务类，用于将库存项目信息和图片上传到云端
 */
public final class ItemUploadTask implements Runnable {
    public final NewItemActivityTab tab;
    public final InvoiceItem item;

    public ItemUploadTask(NewItemActivityTab t, InvoiceItem i) {
        this.tab = t;
        this.item = i;
    }

    @Override
    public void run() {
        // 将项目对象转换为JSON字符串
        String content = SyncHelper.itemToJson(item);

        // 创建发票表对象（复用发票表存储项目数据）
        InvoiceTable invoiceTable = new InvoiceTable();
        invoiceTable.setUserID(MyApplication.userId);
        invoiceTable.setDataType("2");
        invoiceTable.setContentInfo(content);
        // For a new item this equals tab.itemId, because the save listener sets both from one
        // UUID.
        invoiceTable.setDataID(item.id);

        // Read once, so the cloud syncAt string and the local sync time describe the same moment.
        long now = AppUtils.getNetworkTime();
        invoiceTable.setSyncAt(AppUtils.formatIsoDateGmt(now));

        try {
            // 上传项目数据到DynamoDB
            CloudSync.saveTable(invoiceTable);

            // 更新本地数据库中的同步状态
            tab.dbHelper.updateItemSyncTime(item.id, now);

            // 处理图片上传
            if (!TextUtils.isEmpty(tab.attachmentName)) {
                // 创建传输实用程序对象
                TransferUtility transferUtility = TransferUtility.builder()
                        .context(tab)
                        .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                        .s3Client(CloudSync.getS3Client(tab))
                        .build();

                // 初始化传输网络损失处理器
                TransferNetworkLossHandler.getInstance(tab);

                // 上传原图
                String originalFilePath = tab.imagePath;
                // Object keys come from the attachment name: "<name>.jpg" for the original and
                // "<name>_s.jpg" for the thumbnail.
                String originalS3FileName = tab.attachmentName + ".jpg";
                // A null imagePath throws NullPointerException here, which the catch swallows, so
                // the thumbnail is skipped too.
                File originalFile = new File(originalFilePath);

                // Each file is checked on its own; a missing file is skipped without error and
                // does not stop the other upload.
                if (originalFile.exists()) {
                    TransferObserver originalObserver = transferUtility.upload("invoicerpro-imagestorage", originalS3FileName, originalFile);
                    originalObserver.setTransferListener(new UploadListener());
                }

                // 上传缩略图
                String thumbnailFilePath = tab.thumbPath;
                // The thumbnail path is read from tab.thumbPath.
                String thumbnailS3FileName = tab.attachmentName + "_s.jpg";
                File thumbnailFile = new File(thumbnailFilePath);

                if (thumbnailFile.exists()) {
                    TransferObserver thumbnailObserver = transferUtility.upload("invoicerpro-imagestorage", thumbnailS3FileName, thumbnailFile);
                    thumbnailObserver.setTransferListener(new UploadListener());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
