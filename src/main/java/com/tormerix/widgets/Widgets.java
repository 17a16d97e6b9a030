package com.tormerix.widgets;

import android.app.Application;

/** Holds the application for the views of this package. */
public class Widgets {
    private static Application application;

    public static void init(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }
}
