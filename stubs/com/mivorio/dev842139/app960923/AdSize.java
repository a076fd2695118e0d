// Stand-in for the ads SDK's ad sizes: the slots a screen can ask an ad for.
package com.mivorio.dev842139.app960923;

public final class AdSize {
    private AdSize() {
    }

    public enum Slot {
        CONTENT
    }
}
