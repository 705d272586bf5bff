package cn.quarovex.ly.util

// Community DTOs
data class CommunityCategoryItem(
    val category_key: String,
    val name: String,
    val description: String = ""
)
