/*
 * Handles the camera choice in the item screen's image dialog: it opens the camera if permission
 * is already granted, and otherwise shows a rationale or asks for the permission directly, using
 * request code 900 both ways.
 */
package app.expense;

import permission.PermissionUtils;
import android.Manifest;
import android.app.Dialog;
import android.view.View;

import com.elnovel.invoice.ui_tab.item.NewItemActivityTab;
import com.elnovel.invoicepro.a.R;

import app.util.AppUtils;

public final class ItemCameraPermissionListener implements View.OnClickListener {
    public final NewItemActivityTab tab;
    public final Dialog dialog;

    public ItemCameraPermissionListener(NewItemActivityTab t, Dialog d) {
        this.tab = t;
        this.dialog = d;
    }

    @Override
    public void onClick(View v) {
        // 检查相机权限
        if (!AppUtils.checkPermissionGranted(tab, Manifest.permission.CAMERA)) {
            // 没有权限，检查是否需要显示理由
            if (PermissionUtils.shouldShowRationale(tab, Manifest.permission.CAMERA)) {
                // 显示权限说明对话框
                tab.showPermissionRationale(tab, tab.getString(R.string.permissions_camera), 900);
            } else {
                // 直接申请权限
                PermissionUtils.requestPermissions(tab, new String[]{Manifest.permission.CAMERA}, 900);
            }
        } else {
            // 已有权限，调用相机
            tab.openCamera();
        }

        // This runs on every path, so the dialog closes whether the camera opened or a permission
        // prompt appeared.
        dialog.dismiss();
    }
}
