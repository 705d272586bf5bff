/*
 * Draws the icon from m3_2.a() and is wrapped as lambda_10, so its class number differs from its
 * lambda number.
 */
package cn.quarovex.ly.ui.filmapplicator

import S.q1_2
import S7.e_2
import U.m_2
import U.q_2
import androidx.compose.foundation.layout.c_2
import g0.n_2
import h6.m3_2

internal class FaceReviewEditorContent2 : e_2 {
    override fun invoke(o1: Any?, o2: Any?): Any? {
        invoke(o1 as m_2, (o2 as Number).toInt())
        // The typed invoke returns nothing, so this entry returns E7.o_2.a after every call,
        // whether the typed invoke skipped or drew.
        return E7.o_2.a
    }

    fun invoke(composer: m_2, changed: Int) {
        // Nothing changed: skip this recomposition.
        if ((changed and 0xb) == 2) {
            val composerImpl = composer as q_2
            if (composerImpl.D()) {
                composerImpl.Q()
                return
            }
        }
        q1_2.a(m3_2.a(), null, c_2.o(n_2.b, 14), 0L, composer, 432, 8)
    }

    companion object {
        @JvmField
        val INSTANCE = FaceReviewEditorContent2()
    }
}
