/*
 * Defines two theme background styles, solid and gradient, each with a fixed Chinese display name
 * that getDisplayName returns.
 */
package cn.quarovex.ly.ui.theme;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AppThemeBackgroundStyle {
    SOLID("纯色"),
    GRADIENT("渐变");

    /**
     * This list is computed once from values(), so both entries keep their declaration order.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String displayName;

    AppThemeBackgroundStyle(String displayName) {
        this.displayName = displayName;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getDisplayName() {
        return this.displayName;
    }
}
