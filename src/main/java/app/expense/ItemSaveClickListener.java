/*
 * Creates a new item from the values the item screen holds, inserts it into the local database,
 * saves its unit type, queues its cloud upload on the tab's executor, and closes the screen with
 * RESULT_OK. The fresh UUID is stored in tab.itemId as well as in the item, so later code that
 * reads the tab sees the new ID. The upload task reads the attachment and image paths from the tab
 * after the screen has finished.
 */
package app.expense;

import android.app.Activity;
import android.view.View;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui_tab.item.NewItemActivityTab;

import java.util.UUID;

import model.InvoiceItem;

public final class ItemSaveClickListener implements View.OnClickListener {
    public final NewItemActivityTab tab;

    public ItemSaveClickListener(NewItemActivityTab tab) {
        this.tab = tab;
    }

    @Override
    public void onClick(View v) {
        InvoiceItem item = new InvoiceItem();
        // 生成新的项目ID
        tab.itemId = UUID.randomUUID().toString();
        item.id = tab.itemId;
        item.name = tab.itemName;
        item.description = tab.itemDescription;
        item.unitPrice = tab.unitPrice;     // 保存单价
        item.unitType = tab.unitType;   // 保存单位类型
        item.cost = tab.cost;           // 保存成本
        item.code = tab.itemCode;       // 保存项目编码
        item.starred = tab.starred;     // 保存是否加星

        // 设置创建和更新时间
        long createdTime = System.currentTimeMillis();
        // Creation and edit times share one device-clock value, so a new item starts with createAt
        // equal to editAt.
        item.createAt = createdTime;  // 创建时间
        item.editAt = createdTime;  // 更新时间

        // 设置自定义属性
        item.attribute0 = tab.attribute0;
        item.attribute1 = tab.attribute1;
        item.attribute2 = tab.attribute2;
        item.attribute3 = tab.attribute3;
        item.attribute4 = tab.attribute4;
        item.attachment = tab.attachmentName;   // 保存图片附件名称

        // 保存项目到本地数据库
        tab.dbHelper.insertItem(item, MyApplication.userId, 0);
        // 保存单位类型
        tab.dbHelper.saveUnitType(tab.unitType, MyApplication.userId, createdTime);
        // 启动异步任务上传项目到云端
        tab.executor.execute(new ItemUploadTask(tab, item));
        // 关闭保存对话框并结束Activity
        tab.saveDialog.dismiss();
        // The result is set before finish so the calling screen receives OK; the upload is only
        // queued and is not awaited.
        tab.setResult(Activity.RESULT_OK);
        tab.finish();
    }
}
