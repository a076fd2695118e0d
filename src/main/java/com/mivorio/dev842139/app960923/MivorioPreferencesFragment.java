package com.mivorio.dev842139.app960923;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Empty body, so a() does nothing in this fragment.
     */
    @Override
    public final void a() {
    }
}
