/*
 * Application that counts started activities and reports foreground and background changes to
 * AppVisibility through a static listener. On creation it stores the resources and app context in
 * static fields and initializes AppConfig and AdManager. It then sets up a rating prompt, writes
 * the install date once and increments a stored launch count.
 */
package com.mivorio.dev842139.app960923;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Date;

public class MivorioApplication extends AirBopApplication {

    private static Resources resources;
    private static Context appContext;
    public static ForegroundListener foregroundListener;
    /**
     * Activities started and not yet stopped; a change from 0 to 1 means foreground, and back to 0
     * means background.
     */
    public int startedActivityCount;

    public static Context getAppContext() {
        return appContext;
    }

    public interface ForegroundListener {
        void onForegroundChanged(boolean inForeground);
    }
    public MivorioApplication() {
        startedActivityCount = 0;
    }

    static void notifyForegroundChanged(boolean inForeground) {
        if (inForeground) {
            AppVisibility.onForeground();
        }
        else {
            AppVisibility.onBackground(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // load.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the callbacks are registered, so the first activity start reports
        // foreground.
        foregroundListener = MivorioApplication::notifyForegroundChanged;
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public final void onActivityResumed(Activity activity) {
            }

            public final void onActivityPaused(Activity activity) {
            }

            public final void onActivityStopped(Activity activity) {
                MivorioApplication.this.startedActivityCount--;
                // Only the drop to zero reports background.
                if (MivorioApplication.this.startedActivityCount == 0 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(false);
                }
            }

            public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            public final void onActivityStarted(Activity activity) {
                MivorioApplication.this.startedActivityCount++;
                // Example: A starts (1, foreground), B starts (2), A stops (1), B stops (0,
                // background). Moving between activities usually keeps the count above zero,
                // because the new one starts before the old one stops.
                if (MivorioApplication.this.startedActivityCount == 1 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(true);
                }
            }

            public final void onActivityDestroyed(Activity activity) {
            }

            public final void onActivityCreated(Activity activity, Bundle bundle) {
            }
        });
        // getAppContext returns null until this line has run.
        resources = getResources();
        appContext = getApplicationContext();
        AppConfig.init();
        AdManager.init();
        // Configure the rating prompt, then record the install date and count this launch
        a.a.a.a_2 rate = a.a.a.a_2.a(this);
        rate.c = 1;
        rate.d = 0;
        rate.e_3 = 2;
        rate.b_3.g_3 = R.string.rate_popup_text;
        // The install date is written only while the stored value is 0, so later launches keep the
        // first time.
        if (rate.a_5.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getLong("android_rate_install_date", 0) == 0) {
            long time = new Date().getTime();
            SharedPreferences.Editor editor = a.a.a.e.a(rate.a_5);
            editor.putLong("android_rate_install_date", time);
            editor.apply();
        }
        // Runs on every process start; apply writes the new count asynchronously.
        int launchTimes = a.a.a.e.c(rate.a_5) + 1;
        SharedPreferences.Editor editor = a.a.a.e.a(rate.a_5);
        editor.putInt("android_rate_launch_times", launchTimes);
        editor.apply();
    }
}
