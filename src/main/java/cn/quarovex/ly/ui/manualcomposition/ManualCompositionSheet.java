/*
 * Lists four sheets in declaration order, which is the order of the cached entries list that
 * getEntries returns.
 */
package cn.quarovex.ly.ui.manualcomposition;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ManualCompositionSheet {
    ASSETS,
    LAYERS,
    ADJUST,
    QUICK;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
