package cn.quarovex.ly.ui.filmapplicator;

import g6.Q5_2;

/**
 * The badge reads loading and the confirmed flag alongside this status.
 */
public enum FaceReviewStatus {
    UNCHECKED,
    DETECTED,
    CONFIRMED,
    NO_FACE,
    FAILED;

    public static L7.a_2 getEntries() {
        return $ENTRIES;
    }

    private static final /* synthetic */ L7.a_2 $ENTRIES = Q5_2.c(values());
}
