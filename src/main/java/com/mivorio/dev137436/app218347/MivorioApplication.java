/*
 * onCreate runs once per process; super.onCreate comes first and the Application itself is passed
 * on.
 */
package com.mivorio.dev137436.app218347;

import android.app.Application;

/**
 * Gives ConnectivityUtils the application context before any page or service starts.
 */
public class MivorioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityUtils.init(this);
    }
}
