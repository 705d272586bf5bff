package cn.quarovex.ly.ui.filmapplicator;

import g6.Q5_2;

/**
 * ManualFaceEditMode has the same ADD and ERASE, but no NAVIGATE.
 */
enum EditorInteractionMode {
    ADD,
    ERASE,
    NAVIGATE;

    public static L7.a_2 getEntries() {
        return $ENTRIES;
    }

    private static final /* synthetic */ L7.a_2 $ENTRIES = Q5_2.c(values());
}
