// Stand-in for the rate-prompt library's preference helper (obfuscated as a.a.a.e): it keeps the
// install date and launch count in the library's own preferences file.
package a.a.a;

import android.content.Context;
import android.content.SharedPreferences;

public final class e {
    private e() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor a(Context context) {
        return prefs(context).edit();
    }

    public static int c(Context context) {
        return prefs(context).getInt("android_rate_launch_times", 0);
    }
}
