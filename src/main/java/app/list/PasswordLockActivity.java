/*
 * Base activity that pins font scale to the default, loads preferences on create, can size its
 * window as a dialog, and asks for the password screen on restart. getResources resets the
 * configuration whenever fontScale is not 1, and onConfigurationChanged calls it for the same
 * reason. As a result, the system font size does not change layouts.
 */
package app.list;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui_tab.login.SecurityRestartActivityTab;

import app.util.AppUtils;

public class PasswordLockActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Set in onCreate, which always runs before onRestart reads the stored password from it.
     */
    public SharedPreferences preferences;

    /**
     * Window width in pixels set by setDialogSize; it stays 0 until that method runs.
     */
    public int dialogWidth;

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (config.fontScale != 1) {//非默认值
            config = new Configuration();
            // setToDefaults clears every field of the new configuration, not only fontScale,
            // before it replaces the one in res.
            config.setToDefaults();//设置默认
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }

    /**
     * 重写onConfigurationChanged方法,忽略系统字体缩放
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.fontScale != 1)//非默认值
            getResources();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content is added to the window, or
        // the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("com.appxy.invoice",
                Context.MODE_PRIVATE);
    }

    public final void setDialogSize() {
        int screenHeight = AppUtils.getScreenHeight(this);
        int screenWidth = AppUtils.getScreenWidth(this);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        int min = Math.min(screenHeight, screenWidth);
        // Example: on a 1080x1920 screen min is 1080 and w is 972, so the width becomes 694
        // pixels; the height fills the window.
        int w = (int) (min * 0.9);
        params.width = (int) (w / 1.4);
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        dialogWidth = params.width;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // The flag is cleared before launching, so each time it is raised the lock screen opens
        // once. With no stored password, the flag stays set.
        if (MyApplication.needsPasswordCheck && !TextUtils.isEmpty(preferences.getString("password", null))) {
            MyApplication.needsPasswordCheck = false;
            Intent intent = new Intent();
            intent.setClass(this,
                    SecurityRestartActivityTab.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
