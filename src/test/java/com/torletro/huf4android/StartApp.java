/*
 * Runs the app start as a test. bindServices first prepares what a device would provide, then
 * MainPage is built from the launch intent and the main looper is drained. The decor view is drawn
 * into a bitmap saved as a PNG, and the bridge names from HufHost's private jsInterfaces map are
 * printed with the visible view tree. bindServices is public and static so other tests call it
 * before launching a page. Native graphics mode lets the drawing produce real pixels.
 */
package com.torletro.huf4android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README start command: starts the app as the launcher does, lets it settle, writes
 * target/start-screenshot.png and prints the registered bridges and the views on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        bindServices();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(MainPage.class, launch).setup().get();
        // Drains posted work so the screenshot and the printout show the settled start state.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // An unmeasured view reports 0, and createBitmap rejects a zero size, so Math.max(1, ...)
        // falls back to a 1x1 image.
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target/start-screenshot.png");
        // Creates the parent directory if it is missing; without it FileOutputStream would throw.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Field f = HufHost.class.getDeclaredField("jsInterfaces");
        f.setAccessible(true);
        System.out.println("Started " + activity.getClass().getName() + "; screenshot: " + file.getAbsolutePath());
        // TreeSet sorts the bridge names so the printed list is the same on each run, whatever the
        // map's order.
        System.out.println("Bridges: " + new TreeSet<Object>(((Map<?, ?>) f.get(activity)).keySet()));
        System.out.println("On screen:");
        print(root, "  ");
    }

    /**
     * What a device has and Robolectric lacks: the sticky battery state, and the app's services
     * (Robolectric starts none on bindService: each one in the manifest is created here and handed
     * out as the binder the app binds to).
     */
    public static void bindServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A sticky broadcast is handed at once to any later registration for
        // ACTION_BATTERY_CHANGED; level 80 of scale 100 reads as 80 %, charging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // GET_SERVICES is needed for info.services to be filled from the manifest.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        for (ServiceInfo s : info.services) {
            // Loads each manifest service by class name; asSubclass throws ClassCastException if
            // it is not a Service, and setupService creates it.
            Service service = Robolectric.setupService(Class.forName(s.name).asSubclass(Service.class));
            ComponentName name = new ComponentName(app, s.name);
            Intent bind = new Intent().setComponent(name);
            // The binder from onBind is registered for an intent holding only the component, so
            // binding to that component is answered with this service and binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service.onBind(bind));
        }
    }

    private static void print(View v, String indent) {
        // Views that are not VISIBLE are skipped along with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only positive ids are looked up; views without an id (-1) print no name.
        String id = v.getId() > 0 ? name(v) : "";
        // Any TextView, including buttons and edit fields, prints its text in quotes.
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String name(View v) {
        try {
            // Ids created at run time have no resource entry, so the lookup throws and the view
            // prints no name.
            return " #" + v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "";
        }
    }
}
