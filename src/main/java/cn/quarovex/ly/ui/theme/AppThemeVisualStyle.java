/*
 * Defines four visual styles for the app theme, each with a fixed Chinese display name that
 * getDisplayName returns.
 */
package cn.quarovex.ly.ui.theme;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AppThemeVisualStyle {
    ORGANIC("柔和自然"),
    EDITORIAL("清爽杂志"),
    PLAYFUL("活泼圆润"),
    GLASS("深色玻璃");

    /**
     * This list is built once from values(), so getEntries returns ORGANIC, EDITORIAL, PLAYFUL and
     * GLASS in that order.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String displayName;

    AppThemeVisualStyle(String displayName) {
        this.displayName = displayName;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getDisplayName() {
        return this.displayName;
    }
}
