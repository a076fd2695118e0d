// Stand-in for the support library's PreferenceFragmentCompat (its obfuscated create hook is a()):
// a plain Fragment whose create step calls a(), where a subclass adds its preferences.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    public abstract void a();
}
