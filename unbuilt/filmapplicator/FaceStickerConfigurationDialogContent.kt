/*
 * Builds the body of the face sticker configuration dialog as a function object called with a
 * U.m_2 and an int. It emits one column. The column holds a header row with a title text and
 * cancel and apply buttons, then a face-protection notice or face-check warning, an optional error
 * line, a row of face options, and a final block built by
 * FaceStickerConfigurationDialogKt$FaceStickerConfigurationDialog$5$1$1$5. The options row and the
 * final block read and write the same onlyThisFace, selectedFace and draft values. Applying passes
 * the draft's settings, bounds and overrides to the view model and then dismisses.
 */
package cn.quarovex.ly.ui.filmapplicator

import S.A0
import S.B0_2
import S.D0_2
import S.P0_2
import S.q5_2
import S.s5_2
import S.t5_2
import U.W0_2
import U.l0_2
import Y4.d_2
import android.content.Context
import h6.A2_2
import z.m0_2
import z.n0_2
import z.p0_2

/**
 * Has no mutable fields: every value is fixed at construction, and the U.b0_2 ones are read
 * through the FaceStickerConfigurationDialog$lambda$N helpers each time invoke runs.
 */
internal class FaceStickerConfigurationDialogContent(
    private val state: FilmApplicatorState,
    private val image: FilmImage?,
    private val onDismiss: () -> Unit,
    private val loadingImage: U.b0_2<Boolean>,
    private val model: FilmApplicatorViewModel,
    private val context: Context,
    private val imageState: U.b0_2<FilmImage?>,
    private val draft: U.b0_2<FilmFaceStickerDraft>,
    private val onCheckFace: () -> Unit,
    private val error: U.b0_2<String?>,
    private val placements: List<FilmFaceStickerPlacement>,
    private val onlyThisFace: U.b0_2<Boolean>,
    private val selectedFace: U.b0_2<Int>,
    private val preview: U.b0_2<FilmFaceStickerPreview?>,
    private val loadingPreview: U.b0_2<Boolean>,
    private val largePreview: U.b0_2<FilmFaceStickerPreview?>,
    private val navigate: U.b0_2<Boolean>,
    private val showRange: U.b0_2<Boolean>,
    private val resetViewKey: U.Z_2,
    private val undo: e0.r_2<FilmFaceStickerDraft>,
    private val redo: e0.r_2<FilmFaceStickerDraft>,
    private val active: FilmFaceStickerSettings,
    private val pick: () -> Unit,
    private val effectiveBounds: U.b0_2<FilmStickerContentBounds?>,
    private val advanced: U.b0_2<Boolean>,
) : (Any?, Any?) -> Any? {
    /**
     * Untyped entry point: p1 must be a U.m_2 and p2 a Number, or the casts throw
     * ClassCastException; the Number is truncated with toInt before the typed overload runs.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        invoke(p1 as U.m_2, (p2 as Number).toInt())
        return Unit
    }

    /**
     * skipping.D() is checked only when bits 0, 1 and 3 of i together equal exactly 2. For
     * example, i = 2 or i = 6 gives 2 and is checked, while i = 3 gives 3 and always renders. When
     * D() is true, Q() is called and nothing else is emitted.
     */
    fun invoke(m: U.m_2, i: Int) {
        if ((i and 0xb) == 2) {
            val skipping = m as U.q_2
            if (skipping.D()) {
                skipping.Q()
                return
            }
        }
        val modifier = g0.n_2.b
        val columnModifier: g0.q_2 = androidx.compose.foundation.layout.a_2.l(
            z.e_2.h(z.e_2.j(z.e_2.k(androidx.compose.foundation.layout.c_2.c))),
            12,
        )
        // Outer column holding the whole dialog body
        val columnPolicy: z.y_2 = z.x_2.a(z.m_2.c, g0.b_2.m, m, 0)
        val composer = m as U.q_2
        val columnHash = composer.P
        val columnLocals: l0_2 = composer.m()
        val columnMaterialized: g0.q_2 = g0.a_2.d(m, columnModifier)
        val constructor: D0.i = D0.j_2.b
        val applier: d_2 = composer.a
        // The column, header row, warning row and options row each run the same steps in this
        // order: a0(), then l(constructor) when composer.O is true or j0() otherwise, then S with
        // policy, locals, hash and materialized modifier. Each a0() is later matched by a q(true)
        // and each W(key) by a q(false), so any branch added or removed must keep both pairings.
        composer.a0()
        if (composer.O) {
            composer.l(constructor)
        } else {
            composer.j0()
        }
        val setPolicy: D0.h_2 = D0.j_2.f
        U.d_2.S(setPolicy, m, columnPolicy)
        val setLocals: D0.h_2 = D0.j_2.e
        U.d_2.S(setLocals, m, columnLocals)
        val setHash: D0.h_2 = D0.j_2.g
        // The hash setter runs only when composer.O is true or M() returns something other than
        // the hash read before this node was opened.
        if (composer.O || composer.M() != columnHash) {
            q.v_2.p(columnHash, composer, columnHash, setHash)
        }
        val setModifier: D0.h_2 = D0.j_2.d
        U.d_2.S(setModifier, m, columnMaterialized)

        // Header row: title, cancel and apply buttons
        val headerModifier: g0.q_2 = androidx.compose.foundation.layout.c_2.e(modifier, 1.0f)
        val centerVertically: g0.h_2 = g0.b_2.k
        val start: z.d_2 = z.m_2.a
        val headerPolicy: n0_2 = m0_2.b(start, centerVertically, m, 48)
        val headerHash = composer.P
        val headerLocals: l0_2 = composer.m()
        val headerMaterialized: g0.q_2 = g0.a_2.d(m, headerModifier)
        composer.a0()
        if (composer.O) {
            composer.l(constructor)
        } else {
            composer.j0()
        }
        U.d_2.S(setPolicy, m, headerPolicy)
        U.d_2.S(setLocals, m, headerLocals)
        if (composer.O || composer.M() != headerHash) {
            q.v_2.p(headerHash, composer, headerHash, setHash)
        }
        U.d_2.S(setModifier, m, headerMaterialized)
        val rowScope = p0_2.a
        val typography: W0_2 = t5_2.a
        val titleStyle: M0.J_2 = (composer.k(typography) as s5_2).g
        q5_2.b(
            "\u8138\u8d34\u914d\u7f6e",
            rowScope.a(modifier, 1.0f, true),
            0L,
            0L,
            null,
            null,
            null,
            0L,
            null,
            null,
            0L,
            0,
            false,
            0,
            0,
            null,
            titleStyle,
            m, 6, 0, 65532,
        )
        // cancelEnabled is the negation of the loadingImage reading, and the apply button below
        // passes the same negated value in the same argument position.
        val cancelEnabled = !`FaceStickerConfigurationDialog$lambda$31`(loadingImage)
        val singletons = `ComposableSingletons$FaceStickerConfigurationDialogKt`.INSTANCE
        P0_2.o(
            onDismiss,
            null,
            cancelEnabled,
            null,
            null,
            null,
            null,
            null,
            null,
            singletons.`getLambda_1$app_release`(),
            m,
            805306368,
            506,
        )
        // imageState and the draft are read when this lambda runs, not when the dialog is built,
        // so the values applied are whatever they hold at that moment;
        // FaceStickerConfigurationDialog$lambda$5 is called once per field.
        P0_2.a(
            {
                model.applyFaceStickerConfiguration(
                    context,
                    `FaceStickerConfigurationDialog$lambda$2`(imageState),
                    `FaceStickerConfigurationDialog$lambda$5`(draft).settings,
                    `FaceStickerConfigurationDialog$lambda$5`(draft).bounds,
                    `FaceStickerConfigurationDialog$lambda$5`(draft).overrides,
                )
                // onDismiss runs only after applyFaceStickerConfiguration returns; if that call
                // throws, the exception skips the dismiss.
                onDismiss()
            },
            null,
            !`FaceStickerConfigurationDialog$lambda$31`(loadingImage),
            null,
            null,
            null,
            null,
            null,
            null,
            singletons.`getLambda_2$app_release`(),
            m,
            805306368,
            506,
        )
        composer.q(true)
        // There are three exclusive cases, each in its own W group with a distinct key. If face
        // protection is off, a fixed notice is shown. If protection is on and a non-null image
        // fails hasUsableFaceProtectionData for image.id, a text and the onCheckFace button are
        // shown. Otherwise an empty group is opened and closed. This test uses the image field,
        // not imageState.
        if (!state.faceProtect) {
            composer.W(629989246)
            q5_2.b(
                "\u8138\u8d34\u968f\u4eba\u8138\u4fdd\u62a4\u751f\u6548\uff1b\u5f53\u524d\u672a\u5f00\u542f\u4eba\u8138\u4fdd\u62a4\u3002",
                null,
                0L,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                (composer.k(typography) as s5_2).l,
                m, 6, 0, 65534,
            )
            composer.q(false)
        } else if (image != null && !hasUsableFaceProtectionData(state, image.id)) {
            // Face data of the first image is missing: offer a face check
            composer.W(-1945002669)
            val warningPolicy: n0_2 = m0_2.b(start, centerVertically, m, 48)
            val warningHash = composer.P
            val warningLocals: l0_2 = composer.m()
            val warningMaterialized: g0.q_2 = g0.a_2.d(m, modifier)
            composer.a0()
            if (composer.O) {
                composer.l(constructor)
            } else {
                composer.j0()
            }
            U.d_2.S(setPolicy, m, warningPolicy)
            U.d_2.S(setLocals, m, warningLocals)
            if (composer.O || composer.M() != warningHash) {
                q.v_2.p(warningHash, composer, warningHash, setHash)
            }
            U.d_2.S(setModifier, m, warningMaterialized)
            q5_2.b(
                "\u8bf7\u5148\u68c0\u67e5\u7b2c\u4e00\u5f20\u5934\u50cf\u7684\u4eba\u8138\u8303\u56f4",
                rowScope.a(modifier, 1.0f, true),
                0L,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                (composer.k(typography) as s5_2).l,
                m, 6, 0, 65532,
            )
            P0_2.o(
                onCheckFace,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                singletons.`getLambda_3$app_release`(),
                m,
                805306368,
                510,
            )
            composer.q(true)
            composer.q(false)
        } else {
            composer.W(-1944701876)
            composer.q(false)
        }
        // Only a non-null errorText is emitted, but the W(630005211) group is opened and closed
        // either way.
        val errorText = `FaceStickerConfigurationDialog$lambda$37`(error)
        composer.W(630005211)
        if (errorText != null) {
            q5_2.b(
                errorText,
                null,
                (composer.k(D0_2.a) as B0_2).w,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                (composer.k(typography) as s5_2).l,
                m, 0, 0, 65530,
            )
        }
        composer.q(false)

        // Scrollable row of face selection options
        val optionsModifier: g0.q_2 = A2_2.b(
            androidx.compose.foundation.layout.c_2.e(modifier, 1.0f),
            A2_2.c(m),
        )
        val optionsPolicy: n0_2 = m0_2.b(z.m_2.h(8), g0.b_2.j, m, 6)
        val optionsHash = composer.P
        val optionsLocals: l0_2 = composer.m()
        val optionsMaterialized: g0.q_2 = g0.a_2.d(m, optionsModifier)
        composer.a0()
        if (composer.O) {
            composer.l(constructor)
        } else {
            composer.j0()
        }
        U.d_2.S(setPolicy, m, optionsPolicy)
        U.d_2.S(setLocals, m, optionsLocals)
        if (composer.O || composer.M() != optionsHash) {
            q.v_2.p(optionsHash, composer, optionsHash, setHash)
        }
        U.d_2.S(setModifier, m, optionsMaterialized)
        // Both options mirror one flag: "all faces" is selected when onlyThisFace reads false and
        // "only this face" when it reads true. Clicking them writes false and true through
        // FaceStickerConfigurationDialog$lambda$11.
        val allFacesSelected = !`FaceStickerConfigurationDialog$lambda$10`(onlyThisFace)
        composer.W(-75922163)
        // A new click lambda is built and passed to g0 only when M() returns U.l_2.a; otherwise
        // the value from M() is cast to () -> Unit and used without building a new one.
        var selectAllFaces = composer.M()
        if (selectAllFaces == U.l_2.a) {
            selectAllFaces = { `FaceStickerConfigurationDialog$lambda$11`(onlyThisFace, false) }
            composer.g0(selectAllFaces)
        }
        val onSelectAllFaces = selectAllFaces as () -> Unit
        composer.q(false)
        A0.a(
            allFacesSelected,
            onSelectAllFaces,
            singletons.`getLambda_4$app_release`(),
            null,
            false,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            m,
            432,
            0,
            4088,
        )
        val onlyThisFaceSelected = `FaceStickerConfigurationDialog$lambda$10`(onlyThisFace)
        // hasPlacements is false for an empty placements list and goes in the fifth argument of
        // this option only.
        val hasPlacements = !placements.isEmpty()
        composer.W(-75918388)
        var selectOnlyThisFace = composer.M()
        if (selectOnlyThisFace == U.l_2.a) {
            selectOnlyThisFace = { `FaceStickerConfigurationDialog$lambda$11`(onlyThisFace, true) }
            composer.g0(selectOnlyThisFace)
        }
        val onSelectOnlyThisFace = selectOnlyThisFace as () -> Unit
        composer.q(false)
        A0.a(
            onlyThisFaceSelected,
            onSelectOnlyThisFace,
            singletons.`getLambda_5$app_release`(),
            null,
            hasPlacements,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            m,
            432,
            0,
            4072,
        )
        composer.W(-75914787)
        // The cycle button is emitted only with two or more placements, but the W(-75914787) group
        // opens and closes even when it is skipped.
        if (placements.size > 1) {
            // Cycles through the detected faces
            P0_2.o(
                {
                    // The next index wraps with modulo: with 3 placements a stored 2 becomes (2 +
                    // 1) % 3 = 0, and a stored 5 becomes 6 % 3 = 0, so an index at or past size
                    // lands back in range after one click.
                    `FaceStickerConfigurationDialog$lambda$14`(
                        selectedFace,
                        (`FaceStickerConfigurationDialog$lambda$13`(selectedFace) + 1) % placements.size,
                    )
                },
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                c0.b_2.c(
                    -1834587835,
                    `FaceStickerConfigurationDialogKt$FaceStickerConfigurationDialog$5$1$1$4$4`(
                        placements,
                        selectedFace,
                    ),
                    m,
                ),
                m, 805306368, 510,
            )
        }
        composer.q(false)
        composer.q(true)
        // Preview, large preview, undo and redo, pick, effectiveBounds, advanced and the rest of
        // the shared values go to the final block, together with model and context.
        z.e_2.a(
            z.z_2.a(modifier),
            null,
            false,
            c0.b_2.c(
                -1864922968,
                `FaceStickerConfigurationDialogKt$FaceStickerConfigurationDialog$5$1$1$5`(
                    preview, loadingPreview, largePreview, placements, image, imageState, selectedFace, navigate,
                    showRange, draft, onlyThisFace, resetViewKey, undo, redo, active, pick, effectiveBounds,
                    loadingImage, advanced, model, context,
                ),
                m,
            ),
            m,
            3072,
            6,
        )
        composer.q(true)
    }
}
