/*
 * Runs the base Application setup at startup, then holds the startup thread on its own monitor for
 * up to 200 milliseconds.
 */
package com.pelmeria.benz.research;

import android.app.Application;

public class SMKReportApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Short pause during application startup
        synchronized (this) {
            try {
                // Calling wait requires holding this object's monitor, which the synchronized
                // block provides; a notify on this object or an interrupt ends the pause early.
                wait(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
