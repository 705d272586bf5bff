/*
 * Carries startup state: an enabled flag, balance and frozen point counts, pricing, and lists of
 * selectable options.
 */
package cn.quarovex.ly.util

import cn.quarovex.ly.util.AiDrawingManager.PricingResponse
import cn.quarovex.ly.util.AiDrawingManager.PromptTemplateItem
import cn.quarovex.ly.util.AiDrawingManager.StyleItem

/**
 * Only the first three fields must be given; resolutions defaults to a single "2k" entry and the
 * other lists default to empty.
 */
data class BootstrapResponse(
    val enabled: Boolean,
    val points_balance: Int,
    val points_frozen: Int,
    val pricing: PricingResponse = PricingResponse(),
    val resolutions: List<String> = listOf("2k"),
    val sizes: List<String> = emptyList(),
    val qualities: List<String> = emptyList(),
    val styles: List<StyleItem> = emptyList(),
    val prompt_templates: List<PromptTemplateItem> = emptyList()
)
