/*
 * Saves the edited item under its existing ID, keeps its original creation time and sets a new
 * edit time. It then updates the local row, saves the unit type, queues the same cloud upload task
 * used for new items, and finishes with RESULT_OK.
 */
package app.expense;

import android.app.Activity;
import android.view.View;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui_tab.item.NewItemActivityTab;

import model.InvoiceItem;

public final class ItemUpdateClickListener implements View.OnClickListener {
    public final NewItemActivityTab tab;

    public ItemUpdateClickListener(NewItemActivityTab tab) {
        this.tab = tab;
    }

    @Override
    public void onClick(View v) {
        // A fresh object is filled entirely from the tab's current values, so every stored field,
        // the attachment name included, is replaced by what the screen holds now.
        InvoiceItem item = new InvoiceItem();
        // 设置项目ID（用于更新现有项目）
        item.id = tab.itemId;
        item.name = tab.itemName;
        item.description = tab.itemDescription;
        item.unitPrice = tab.unitPrice;     // 保存单价
        item.unitType = tab.unitType;   // 保存单位类型
        item.cost = tab.cost;           // 保存成本
        item.code = tab.itemCode;       // 保存项目编码
        item.starred = tab.starred;     // 保存是否加星
        item.createAt = tab.createdAt; // 保持原始创建时间

        // 更新修改时间
        long updatedTime = System.currentTimeMillis();
        // The device clock is used here, while the sync time later comes from network time.
        item.editAt = updatedTime;

        // 设置自定义属性
        item.attribute0 = tab.attribute0;
        item.attribute1 = tab.attribute1;
        item.attribute2 = tab.attribute2;
        item.attribute3 = tab.attribute3;
        item.attribute4 = tab.attribute4;
        item.attachment = tab.attachmentName;    // 保存图片附件名称

        // 更新本地数据库中的项目
        tab.dbHelper.updateItem(item);
        // 保存单位类型
        tab.dbHelper.saveUnitType(tab.unitType, MyApplication.userId, updatedTime);
        // 启动异步任务上传项目到云端
        tab.executor.execute(new ItemUploadTask(tab, item));
        // 关闭保存对话框并结束Activity
        tab.saveDialog.dismiss();
        tab.setResult(Activity.RESULT_OK);
        tab.finish();
    }
}
