/*
 * Lists the two manual face-edit modes, ADD and ERASE; getEntries() returns them in declaration
 * order.
 */
package cn.quarovex.ly.ui.filmapplicator;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ManualFaceEditMode {
    ADD,
    ERASE;

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    private static final /* synthetic */ EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
