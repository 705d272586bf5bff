/*
 * Pairs a sort_key with a name; neither field has a default.
 */
package cn.quarovex.ly.util

data class CommunitySortItem(
    val sort_key: String,
    val name: String
)
