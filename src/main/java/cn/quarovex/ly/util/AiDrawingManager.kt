package cn.quarovex.ly.util

/**
 * As shown, this class only nests CommunityWorkResponse. There, id, title, category_key and
 * author_id have no defaults and must always be passed; other fields fall back to empty, zero,
 * false or null, but both allow_ flags default to true.
 */
class AiDrawingManager {

    // 社区作品响应
    data class CommunityWorkResponse(
        val id: Long,
        val title: String,
        val description: String = "",
        val category_key: String,
        val category_name: String = "",
        val tags: List<String> = emptyList(),
        val cover_url: String = "",
        val image_urls: List<String> = emptyList(),
        val reference_image_urls: List<String> = emptyList(),
        val prompt: String = "",
        val final_prompt: String = "",
        val style_key: String? = null,
        val style_name: String = "",
        val size: String = "",
        val quality: String = "",
        val reference_image_count: Int = 0,
        val allow_prompt_copy: Boolean = true,
        val allow_image_reference: Boolean = true,
        val author_id: Long,
        val author_name: String = "",
        val author_avatar_url: String = "",
        val like_count: Int = 0,
        val favorite_count: Int = 0,
        val imitate_count: Int = 0,
        val view_count: Int = 0,
        val is_liked: Boolean = false,
        val is_favorited: Boolean = false,
        val created_at: String? = null
    )

}
