package com.elnovel.invoice;

import android.app.Application;

/**
 * The application class: holds the app-wide state that the screens read as statics.
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
