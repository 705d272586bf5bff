/*
 * Enumerates seventeen blend modes for a preview watermark, each carrying a fixed Chinese label
 * that getLabel returns.
 */
package cn.quarovex.ly.ui.previewmachine;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PreviewWatermarkBlendMode {
    NORMAL("标准"),
    OVERLAY("覆盖"),
    DARKEN("变暗"),
    MULTIPLY("正片叠底"),
    COLOR_BURN("颜色加深"),
    LIGHTEN("变亮"),
    SCREEN("滤色"),
    COLOR_DODGE("颜色减淡"),
    LIGHTER("线性减淡"),
    SOFT_LIGHT("柔光"),
    HARD_LIGHT("强光"),
    DIFFERENCE("差值"),
    EXCLUSION("排除"),
    HUE("色相"),
    SATURATION("饱和度"),
    COLOR("颜色"),
    LUMINOSITY("明度");

    /**
     * This list is built once from values() when the class loads, so each getEntries call returns
     * the same list in declaration order.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String label;

    PreviewWatermarkBlendMode(String label) {
        this.label = label;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getLabel() {
        return this.label;
    }
}
