/*
 * Offers two face-matching choices, each with a display label and a description. toMaskMode()
 * turns each one into the FaceMaskMode constant of the same name.
 */
package cn.quarovex.ly.ui.filmapplicator;

import cn.quarovex.ly.util.FaceMaskMode;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum FilmFaceMatchMode {
    PRECISE("精准匹配", "尽量贴近人脸轮廓，保护范围更精细，但复杂图片可能识别不到"),
    RANGE("更大范围", "按更大的完整人脸区域保护，更容易覆盖到脸，也可能包含非人脸区域");

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    private static final /* synthetic */ EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String desc;
    private final String label;

    FilmFaceMatchMode(String label, String desc) {
        this.label = label;
        this.desc = desc;
    }

    public final String getDesc() {
        return this.desc;
    }

    public final String getLabel() {
        return this.label;
    }

    /**
     * PRECISE maps to FaceMaskMode.PRECISE and RANGE maps to FaceMaskMode.RANGE. The default
     * branch throws, and neither declared constant reaches it.
     */
    public final FaceMaskMode toMaskMode() {
        switch (this) {
            case PRECISE:
                return FaceMaskMode.PRECISE;
            case RANGE:
                return FaceMaskMode.RANGE;
            default:
                throw new kotlin.NoWhenBranchMatchedException();
        }
    }
}
