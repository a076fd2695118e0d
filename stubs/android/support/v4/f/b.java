// Stand-in for the support library's ArraySet, kept under its obfuscated name
// android.support.v4.f.b: a Set.
package android.support.v4.f;

import java.util.HashSet;

public class b<E> extends HashSet<E> {
}
