package cn.quarovex.ly.util

class AiDrawingManager {
    data class StyleExampleImage(
        val url: String = "",
        val prompt: String = "",
        val size: String = ""
    )

    /**
     * Only id, style_key and name are required; a style without category fields lands in the
     * "general" group, and both sort orders default to 0.
     */
    data class StyleItem(
        val id: Long,
        val style_key: String,
        val category_key: String = "general",
        val category_name: String = "通用",
        val category_path: String = "通用",
        val name: String,
        val description: String = "",
        val cover_url: String = "",
        val default_prompt: String = "",
        val prompt_template: String = "",
        val negative_prompt: String = "",
        val example_images: List<StyleExampleImage> = emptyList(),
        val example_keywords: String = "",
        val category_sort_order: Int = 0,
        val sort_order: Int = 0
    )

    /**
     * mime_type defaults to image/jpeg, so other formats must pass their own; file_size is an Int,
     * capping it at Int.MAX_VALUE bytes.
     */
    data class ReferenceUploadPolicyRequest(
        val file_name: String,
        val mime_type: String = "image/jpeg",
        val file_size: Int
    )

    data class ReferenceUploadPolicyResponse(
        val provider: String,
        val bucket: String,
        val upload_url: String,
        val upload_token: String,
        val object_key: String,
        val expire_seconds: Int,
        val file_url: String
    )
}
