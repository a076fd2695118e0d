// Stand-in for the support library's permission check under its obfuscated name a_2 (as
// ContextCompat): handed on to the framework of this API level.
package android.support.v4.content;

import android.content.Context;

public final class a_2 {
    private a_2() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
