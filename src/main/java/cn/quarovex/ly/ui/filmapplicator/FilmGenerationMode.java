/*
 * Names the two generation modes, each pairing a lowercase value string with a display label and a
 * description.
 */
package cn.quarovex.ly.ui.filmapplicator;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum FilmGenerationMode {
    SAFE("safe", "稳定模式", "速度更稳，优先保证一次生成完成"),
    SMART("smart", "加速模式", "速度更快，异常时会自动回退到稳定模式");

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    private static final /* synthetic */ EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String desc;
    private final String label;
    private final String value;

    /**
     * The value ("safe" or "smart") is kept separate from the label, so the label text can change
     * without changing what getValue() returns.
     */
    FilmGenerationMode(String value, String label, String desc) {
        this.value = value;
        this.label = label;
        this.desc = desc;
    }

    public final String getDesc() {
        return this.desc;
    }

    public final String getLabel() {
        return this.label;
    }

    public final String getValue() {
        return this.value;
    }
}
