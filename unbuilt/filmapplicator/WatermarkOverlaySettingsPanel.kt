/*
 * Lays out a scrollable panel with a title, a done button that calls onDismiss, a hint text, and
 * one card per watermark. Each card holds a thumbnail, its 1-based number, its width×height, a
 * BlendModeRow and an O5_2.b slider bounded by 0 and 100. The class itself is a (U.m_2?, Int) ->
 * Unit, so the caller hands composer and changed straight to invoke. Every container repeats one
 * fixed call order on composerImpl: a policy, P, m(), a modifier, a0(), l or j0, the S setters,
 * then the guarded q.v_2.p. Shown values come from settings or the defaults, and the callbacks
 * only report film.id with the new value.
 */
package cn.quarovex.ly.ui.filmapplicator

import S.B0_2
import S.D0_2
import S.P0_2
import S.q5_2
import S.s5_2
import S.t5_2
import androidx.compose.foundation.layout.a_2
import androidx.compose.foundation.layout.c_2
import g6.O5_2
import g6.t6_2
import h6.A2_2
import h6.u2_2
import h6.z2_2
import z.m0_2

/**
 * “逐图设置”面板内容：列出每张水印图片，可分别设置其混合模式与透明度。
 *
 * @param images 水印列表
 * @param onDismiss 关闭面板回调
 * @param settings 每张水印的设置映射（id -> WatermarkOverlaySetting）
 * @param defaultBlendMode 未单独设置的水印使用的混合模式
 * @param defaultOpacity 未单独设置的水印使用的透明度
 * @param onBlendModeChange 混合模式变更回调（imageId, blendMode）
 * @param onOpacityChange 透明度变更回调（imageId, opacity）
 */
internal class WatermarkOverlaySettingsPanel(
    private val images: List<FilmImage>,
    private val onDismiss: () -> Unit,
    private val settings: Map<String, WatermarkOverlaySetting>,
    private val defaultBlendMode: String,
    private val defaultOpacity: Int,
    private val onBlendModeChange: (String, String) -> Unit,
    private val onOpacityChange: (String, Int) -> Unit,
) : (U.m_2?, Int) -> Unit {

    /**
     * Although composer is nullable in the signature, it is cast to U.q_2 without a check, so a
     * null composer throws at the cast.
     */
    override fun invoke(composer: U.m_2?, changed: Int) {
        // The mask keeps bits 0, 1 and 3. For example, changed 2 or 6 gives 2 and enters the
        // branch, while 3 gives 3 and does not. Inside, a true D() leads to Q() and a return
        // before anything is emitted.
        if ((changed and 11) == 2) {
            val skipping = composer as U.q_2
            if (skipping.D()) {
                skipping.Q()
                return
            }
        }
        // Every modifier chain below, including sizes and spacers, starts from this base value.
        val modifier = g0.n_2.b
        val fillWidth = c_2.e(modifier, 1.0f)
        val largeGap = 16f
        // The same 16f later feeds H.e_2.a for the card's corner shape.
        val scrollModifier = A2_2.d(a_2.l(fillWidth, largeGap), A2_2.c(composer), false, 14)

        // 外层纵向容器
        val verticalArrangement = z.m_2.c
        val horizontalAlignment = g0.b_2.m
        // verticalArrangement and horizontalAlignment are reused unchanged for each card column
        // and each info column.
        val columnPolicy = z.x_2.a(verticalArrangement, horizontalAlignment, composer, 0)
        val composerImpl = composer as U.q_2
        // columnHash is read from P before a0(). It reaches q.v_2.p only when O is set or M() no
        // longer equals it.
        val columnHash = composerImpl.P
        val columnLocals = composerImpl.m()
        val columnModifier = g0.a_2.d(composer, scrollModifier)
        val nodeFactory = D0.j_2.b
        // All five containers use this same pattern: a0(), then l(nodeFactory) when O is true,
        // otherwise j0().
        composerImpl.a0()
        if (composerImpl.O) {
            composerImpl.l(nodeFactory)
        } else {
            composerImpl.j0()
        }
        val setMeasurePolicy = D0.j_2.f
        // The four setters captured here (setMeasurePolicy, setLocals, setHash, setModifier) are
        // reused for the header, each card, each content row and each info column.
        U.d_2.S(setMeasurePolicy, composer, columnPolicy)
        val setLocals = D0.j_2.e
        U.d_2.S(setLocals, composer, columnLocals)
        val setHash = D0.j_2.g
        if (composerImpl.O || composerImpl.M() != columnHash) {
            q.v_2.p(columnHash, composerImpl, columnHash, setHash)
        }
        val setModifier = D0.j_2.d
        U.d_2.S(setModifier, composer, columnModifier)

        // 标题行：标题与关闭按钮
        val headerFillWidth = c_2.e(modifier, 1.0f)
        val headerArrangement = z.m_2.g
        val verticalAlignment = g0.b_2.k
        // verticalAlignment from this header is reused for the content row in every card.
        val headerPolicy = m0_2.b(headerArrangement, verticalAlignment, composer, 54)
        val headerHash = composerImpl.P
        val headerLocals = composerImpl.m()
        val headerModifier = g0.a_2.d(composer, headerFillWidth)
        composerImpl.a0()
        if (composerImpl.O) {
            composerImpl.l(nodeFactory)
        } else {
            composerImpl.j0()
        }
        U.d_2.S(setMeasurePolicy, composer, headerPolicy)
        U.d_2.S(setLocals, composer, headerLocals)
        if (composerImpl.O || composerImpl.M() != headerHash) {
            q.v_2.p(headerHash, composerImpl, headerHash, setHash)
        }
        U.d_2.S(setModifier, composer, headerModifier)
        val typographyLocal = t5_2.a
        // The title reads field h of the s5_2 typography value. The label uses i, and both the
        // hint and the size text use l.
        val titleStyle = (composerImpl.k(typographyLocal) as s5_2).h
        q5_2.b("逐图设置", null, 0L, 0L, null, R0.m_2.f, null, 0L, null, null, 0L, 0, false, 0, 0, null,
            titleStyle, composer, 196614, 0, 65502)
        val mediumGap = 12f
        // The done button receives onDismiss and a shape from H.e_2.a(12f). Its content comes from
        // a shared lambda instance rather than being built here.
        P0_2.l(onDismiss, null, false, H.e_2.a(mediumGap), null, null, null, null, null,
            `ComposableSingletons$FilmApplicatorScreenKt`.INSTANCE.`getLambda_33$app_release`(), composer,
            805306368, 502)
        composerImpl.q(true)

        // The hint style is field l of the s5_2 returned by this helper, which also receives the
        // 6f gap. Its colour is field s of B0_2, the same field later used for the size text.
        val descriptionStyle = (ai.onnxruntime.a_2.h(modifier, 6f, composer, composerImpl, typographyLocal) as s5_2).l
        q5_2.b("仅在多水印叠加时生效，可分别设置每张水印的混合模式和透明度。",
            null, (composerImpl.k(D0_2.a) as B0_2).s, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
            descriptionStyle, composer, 6, 0, 65530)
        z.e_2.b(composer, c_2.g(modifier, mediumGap))
        // W(1606670334) comes before the loop and q(false) comes after it, so both run even when
        // images is empty.
        composerImpl.W(1606670334)
        images.forEachIndexed { index, film ->
            // 未单独设置的水印使用默认混合模式和透明度
            val rawSetting = settings[film.id]
            // The fallback is rebuilt on every invoke and never stored. For example, a missing id
            // with defaultOpacity 80 hands 80 to O5_2.b.
            val setting = rawSetting ?: WatermarkOverlaySetting(
                blendMode = defaultBlendMode,
                opacity = defaultOpacity,
            )

            // 每张水印的卡片容器
            val clippedCard = t6_2.a(c_2.e(modifier, 1.0f), H.e_2.a(largeGap))
            val colorSchemeLocal = D0_2.a
            val cardContentModifier = a_2.l(
                u2_2.a(clippedCard, 1f, (composerImpl.k(colorSchemeLocal) as B0_2).A, H.e_2.a(largeGap)),
                mediumGap,
            )
            val cardPolicy = z.x_2.a(verticalArrangement, horizontalAlignment, composer, 0)
            val cardHash = composerImpl.P
            val cardLocals = composerImpl.m()
            val cardModifier = g0.a_2.d(composer, cardContentModifier)
            composerImpl.a0()
            if (composerImpl.O) {
                composerImpl.l(nodeFactory)
            } else {
                composerImpl.j0()
            }
            U.d_2.S(setMeasurePolicy, composer, cardPolicy)
            U.d_2.S(setLocals, composer, cardLocals)
            if (composerImpl.O || composerImpl.M() != cardHash) {
                q.v_2.p(cardHash, composerImpl, cardHash, setHash)
            }
            U.d_2.S(setModifier, composer, cardModifier)

            // 缩略图与信息横向排列
            val contentRowPolicy = m0_2.b(z.m_2.a, verticalAlignment, composer, 48)
            val contentRowHash = composerImpl.P
            val contentRowLocals = composerImpl.m()
            val contentRowModifier = g0.a_2.d(composer, modifier)
            composerImpl.a0()
            if (composerImpl.O) {
                composerImpl.l(nodeFactory)
            } else {
                composerImpl.j0()
            }
            U.d_2.S(setMeasurePolicy, composer, contentRowPolicy)
            U.d_2.S(setLocals, composer, contentRowLocals)
            if (composerImpl.O || composerImpl.M() != contentRowHash) {
                q.v_2.p(contentRowHash, composerImpl, contentRowHash, setHash)
            }
            U.d_2.S(setModifier, composer, contentRowModifier)
            val thumbnail = film.thumbnail
            // The thumbnail goes through n0.g_2, is sized by c_2.o(modifier, 56f), is shaped by
            // the 12f corners and has no content description.
            z2_2.b(n0.g_2(thumbnail), null, t6_2.a(c_2.o(modifier, 56f), H.e_2.a(mediumGap)),
                B0.i.a, composer, 24632, 232)
            val smallGap = 10f
            z.e_2.b(composer, c_2.s(modifier, smallGap))

            // 序号、尺寸与各项设置
            val infoPolicy = z.x_2.a(verticalArrangement, horizontalAlignment, composer, 0)
            val infoHash = composerImpl.P
            val infoLocals = composerImpl.m()
            val infoModifier = g0.a_2.d(composer, modifier)
            composerImpl.a0()
            if (composerImpl.O) {
                composerImpl.l(nodeFactory)
            } else {
                composerImpl.j0()
            }
            U.d_2.S(setMeasurePolicy, composer, infoPolicy)
            U.d_2.S(setLocals, composer, infoLocals)
            if (composerImpl.O || composerImpl.M() != infoHash) {
                q.v_2.p(infoHash, composerImpl, infoHash, setHash)
            }
            U.d_2.S(setModifier, composer, infoModifier)
            val labelStyle = (composerImpl.k(typographyLocal) as s5_2).i
            q5_2.b("水印 ${index + 1}", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                labelStyle, composer, 0, 0, 65534)
            // The size text joins width and height with "×", so a 1080 by 720 image reads
            // 1080×720.
            val sizeText = S0.q_2.o(film.width, film.height, "×")
            val sizeStyle = (composerImpl.k(typographyLocal) as s5_2).l
            q5_2.b(sizeText, null, (composerImpl.k(colorSchemeLocal) as B0_2).s, 0L, null, null, null, 0L, null, null,
                0L, 0, false, 0, 0, null, sizeStyle, composer, 0, 0, 65530)
            // This helper receives composerImpl, two true flags and the 10f gap. Its result is the
            // spacer modifier placed before BlendModeRow.
            z.e_2.b(composer, S0.q_2.j(composerImpl, true, true, modifier, smallGap))
            // Both lambdas capture this iteration's film.id, so each card reports changes for its
            // own image.
            BlendModeRow(
                "混合模式",
                setting.blendMode,
                { mode: String -> onBlendModeChange(film.id, mode) },
                composer,
                6,
            )
            z.e_2.b(composer, c_2.g(modifier, smallGap))
            // The opacity from settings is passed unclamped, so a stored value outside 0 to 100
            // reaches O5_2.b unchanged.
            O5_2.b(
                "透明度",
                setting.opacity,
                0,
                100,
                "%",
                80,
                0.0f,
                0,
                null,
                { opacity: Int -> onOpacityChange(film.id, opacity) },
                composer,
                224646,
                448,
            )
            // Every iteration, including the last, ends with this call carrying composerImpl, true
            // and the 10f gap.
            ai.onnxruntime.a_2.x(composerImpl, true, modifier, smallGap, composer)
        }
        // q(false) mirrors the W call made before the loop, and q(true) is the final call of
        // invoke.
        composerImpl.q(false)
        composerImpl.q(true)
    }
}
