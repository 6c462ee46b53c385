/*
 * Holds the single Application instance and a main-thread Handler, both set in onCreate. It gives
 * static access to the context, resources, configuration values and version name. Every static
 * accessor needs onCreate to have run, since instance is null until then.
 */
package com.torletro.huf4android;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;

/** The application: its context, resources and configuration values for every part. */
public class App extends Application {

    private static App instance;
    private static Handler uiHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        uiHandler = new Handler(Looper.getMainLooper());
    }

    public static Context getContext() {
        return instance;
    }

    public static Resources getAppResources() {
        return instance.getResources();
    }

    public static int getInteger(int id) {
        return getAppResources().getInteger(id);
    }

    public static boolean getConfigBoolean(int id) {
        return getAppResources().getBoolean(id);
    }

    public static String getResString(int id) {
        return getAppResources().getString(id);
    }

    public static String getVersionName() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package entry gives "" instead of an exception.
            return "";
        }
    }

    /** The service-unavailable message with its arguments filled in. */
    public static String formatMessage(Object[] args) {
        // Formats msg_service_unavailable the way String.format does, so the arguments fill its
        // format specifiers in order.
        return getAppResources().getString(R.string.msg_service_unavailable, args);
    }

    public static boolean isDebug() {
        // Debug mode is an integer resource, and any nonzero value counts as on.
        return getInteger(R.integer.CONFIG_DEBUGMODE) != 0;
    }

    public static boolean isDevelopment() {
        return getConfigBoolean(R.bool.CONFIG_DEVELOPMENT);
    }

    public static boolean isAnalyticsDisabled() {
        return isDebug() || isDevelopment();
    }

    public static boolean useHostRegistry() {
        return getConfigBoolean(R.bool.CONFIG_USE_HOST_REGISTRY);
    }

    public static void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable runs at once, before this returns. From any other thread
        // it is queued to the main looper and runs later, so the caller cannot rely on its effects
        // right away.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            uiHandler.post(runnable);
        }
    }
}
