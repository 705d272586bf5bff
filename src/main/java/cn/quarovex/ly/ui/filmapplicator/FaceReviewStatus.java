/*
 * Lists five face-review states: UNCHECKED, DETECTED, CONFIRMED, NO_FACE and FAILED. getEntries()
 * returns them in declaration order.
 */
package cn.quarovex.ly.ui.filmapplicator;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum FaceReviewStatus {
    UNCHECKED,
    DETECTED,
    CONFIRMED,
    NO_FACE,
    FAILED;

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    private static final /* synthetic */ EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
