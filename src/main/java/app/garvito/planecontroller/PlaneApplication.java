/*
 * Reads the stored settings into GlobalSettings when the process starts, before any activity can
 * query them.
 */
package app.garvito.planecontroller;

import android.app.Application;

import app.garvito.planecontroller.common.GlobalSettings;

/**
 * Loads the stored settings once, when the app starts.
 */
public class PlaneApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        GlobalSettings.init(this);
    }
}
