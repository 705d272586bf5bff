/*
 * Identifies each selectable app theme: twenty named ids plus CUSTOM, each tied to a fixed Chinese
 * display name that getDisplayName returns.
 */
package cn.quarovex.ly.ui.theme;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AppThemeId {
    FOREST("森绿"),
    GRAPHITE("石墨"),
    SAKURA("胭脂"),
    MACARON("马卡龙"),
    LAVENDER("薰衣草"),
    MINT("薄荷"),
    PEACH("蜜桃"),
    SEA_GLASS("海盐玻璃"),
    PAPER("云朵纸感"),
    AURORA("极光"),
    MIDNIGHT("夜色"),
    GOLD_DARK("暗金"),
    BERRY_MOCHI("莓果大福"),
    LEMON_PUPPY("柠檬修勾"),
    STARRY_NEKO("星云猫猫"),
    MATCHA_BEAR("抹茶小熊"),
    PEACH_SODA("蜜桃汽水"),
    CHEESE_BAGUETTE("奶酪法棍"),
    CYBER_GUMMY("赛博软糖"),
    HERBAL_MOCHI("幽幽艾草"),
    /**
     * CUSTOM is declared last, so it comes at the end of getEntries and has the highest ordinal.
     */
    CUSTOM("自定义");

    /**
     * This list is created once when the class loads, and every later getEntries call shares it.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String displayName;

    AppThemeId(String displayName) {
        this.displayName = displayName;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getDisplayName() {
        return this.displayName;
    }
}
