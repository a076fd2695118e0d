package com.mivorio.dev842139.app960923;

import android.app.Activity;
import android.app.ListActivity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, with Robolectric as its host: the Application named in the
 * manifest, then the manifest's launcher activity. Prints the text the screen shows and writes a
 * PNG of it (where Robolectric's native graphics load). Run: mvn -q test-compile exec:java; with
 * -Dexec.args="TITLE" it then taps the launcher's entry of that title and shows that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static void main(String[] args) {
        String arch = System.getProperty("os.arch");
        if (arch.equals("amd64") || arch.equals("x86_64")) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        if (args.length > 0) {
            System.setProperty("start.screen", String.join(" ", args));
        }
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Application: " + context.getClass().getName());
        String screen = System.getProperty("start.screen");
        if (screen != null) {
            // The host's part: a bind hands the screen the playback service, as Android would.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(context, AudioService.class),
                    Robolectric.buildService(AudioService.class).create().get().onBind(new Intent()));
            // Taps the launcher's entry with that title, as a person would, and shows that screen.
            ListView list = ((ListActivity) activity).getListView();
            for (int i = 0; i < list.getCount(); i++) {
                if (screen.equals(list.getItemAtPosition(i))) {
                    list.performItemClick(null, i, i);
                }
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            runStartedServices();
        }
        System.out.println("Screen: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        print(root);
        if (System.getProperty("robolectric.graphicsMode") != null) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("PNG: target/start.png");
        }
    }

    /**
     * The host's part: runs the services the screen starts, their worker threads and what they
     * post back, until nothing more is started.
     */
    private static void runStartedServices() throws Exception {
        Map<String, Service> services = new HashMap<>();
        for (int round = 0; round < 10; round++) {
            // Worker threads first, then the main thread that their results are posted to.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
            }
            services.get(name).onStartCommand(intent, 0, round);
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof WebView) {
            // Robolectric's WebView draws no page: name the page it shows.
            System.out.println("  [page " + ((WebView) view).getUrl() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
