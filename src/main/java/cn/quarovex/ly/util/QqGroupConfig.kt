/*
 * Holds one QQ group entry, with every field defaulted.
 */
package cn.quarovex.ly.util

data class QqGroupConfig(
    val key: String = "",
    val description: String = "",
    val button_text: String = "加入官方群",
)
