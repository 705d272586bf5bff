package cn.quarovex.ly.util

import java.util.UUID

class AiDrawingManager {

    /**
     * Every field has a default, so this can be built with no arguments; only resolution_costs may
     * be null.
     */
    data class PricingResponse(
        val base_cost: Int = 10,
        val low_multiplier: Int = 1,
        val medium_multiplier: Int = 1,
        val high_multiplier: Int = 2,
        val reference_image_extra_cost: Int = 0,
        val resolution_costs: Map<String, Int>? = null,
    )

    data class PromptTemplateItem(
        val id: Long,
        val style_id: Long?,
        val title: String,
        val prompt: String,
        val negative_prompt: String = "",
        val preview_url: String = "",
        val tags: String = "",
    )

    data class PointCodeRedeemRequest(
        val point_code: String,
    )

    data class PointCodeRedeemResponse(
        val success: Boolean,
        val points_amount: Int,
        val balance_after: Int,
        val redeemed_at: String,
        val message: String,
    )

    /**
     * Each new instance gets a fresh random client_request_id unless one is passed in, while
     * copy() keeps the existing id unchanged.
     */
    data class CreateTaskRequest(
        val style_key: String?,
        val keyword: String,
        val prompt: String,
        val negative_prompt: String = "",
        val image_count: Int = 1,
        val size: String,
        val quality: String,
        val resolution: String = "2k",
        val reference_images: List<String> = emptyList(),
        val client_request_id: String = UUID.randomUUID().toString(),
    )
}
