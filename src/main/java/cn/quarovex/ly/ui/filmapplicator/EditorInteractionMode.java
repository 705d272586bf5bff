/*
 * Lists the three editor interaction modes, ADD, ERASE and NAVIGATE; getEntries() returns them in
 * declaration order.
 */
package cn.quarovex.ly.ui.filmapplicator;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EditorInteractionMode {
    ADD,
    ERASE,
    NAVIGATE;

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    private static final /* synthetic */ EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
