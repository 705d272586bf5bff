package cn.quarovex.ly.ui.community

object CommunityApi {

    /**
     * Every field has a default, so this can be built with no arguments. Such a config reports
     * ready as false and provider as "unconfigured", and its extension lists are empty.
     */
    data class UploadConfig(
        val provider: String = "unconfigured",
        val ready: Boolean = false,
        val target: String = "cdn",
        val upload_url: String = "/community/upload/file",
        val image_max_mb: Int = 10,
        val attachment_max_mb: Int = 50,
        val attachment_max_count: Int = 5,
        val post_max_images: Int = 20,
        val compress: Boolean = true,
        val quality: Int = 85,
        val max_side: Int = 1920,
        val image_ext: List<String> = emptyList(),
        val attachment_ext: List<String> = emptyList(),
    )

    // ===== 提交结果 =====
    data class SubmitResult(
        val id: Long = 0,
        val status: String = "",
        val message: String = "",
        val reject_reason: String = "",
        val auto_review_note: String = "",
        val ai_verdict: String = "",
        val ai_reason: String = "",
        val appeal_count: Int = 0,
    )

    // ===== 资料更新结果 =====
    data class ProfileUpdateResult(
        val id: Long = 0,
        val account: String = "",
        val nickname: String = "",
        val avatar_url: String? = null,
    )
}
