// Stand-in for the rate-prompt library's settings singleton (obfuscated as a.a.a.a_2): it holds the
// prompt's options as the app sets them; the prompt itself is never shown here.
package a.a.a;

import android.content.Context;

public final class a_2 {
    private static a_2 instance;

    /** The application context. */
    public final Context a_5;
    /** Dialog options. */
    public final b b_3 = new b();
    /** Days after install before the prompt. */
    public int c;
    /** Launches before the prompt. */
    public int d;
    /** Days between reminders. */
    public int e_3;

    private a_2(Context context) {
        a_5 = context.getApplicationContext();
    }

    public static synchronized a_2 a(Context context) {
        if (instance == null || instance.a_5 != context.getApplicationContext()) {
            instance = new a_2(context);
        }
        return instance;
    }

    public static final class b {
        /** String resource of the prompt's message. */
        public int g_3;
    }
}
