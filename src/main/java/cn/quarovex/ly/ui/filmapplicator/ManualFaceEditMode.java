package cn.quarovex.ly.ui.filmapplicator;

import g6.Q5_2;

/**
 * Same ADD and ERASE as EditorInteractionMode, but without NAVIGATE.
 */
public enum ManualFaceEditMode {
    ADD,
    ERASE;

    public static L7.a_2 getEntries() {
        return $ENTRIES;
    }

    private static final /* synthetic */ L7.a_2 $ENTRIES = Q5_2.c(values());
}
