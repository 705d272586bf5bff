/*
 * Names the two scopes a preview watermark can cover, each paired with a fixed Chinese label.
 */
package cn.quarovex.ly.ui.previewmachine;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PreviewWatermarkScope {
    FULL("全屏水印"),
    TRANSPARENT_REGIONS("透明区域水印");

    /**
     * This list is cached once, so getEntries yields FULL then TRANSPARENT_REGIONS in declaration
     * order.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String label;

    PreviewWatermarkScope(String label) {
        this.label = label;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getLabel() {
        return this.label;
    }
}
