/*
 * Draws the icon from r6_2.f() and is wrapped as lambda_7 in the dialog's singleton object.
 */
package cn.quarovex.ly.ui.filmapplicator

import S.q1_2
import S7.e_2
import U.m_2
import U.q_2
import androidx.compose.foundation.layout.c_2
import g0.n_2
import g6.r6_2

internal class FaceReviewEditorContent9 : e_2 {
    override fun invoke(o1: Any?, o2: Any?): Any? {
        invoke(o1 as m_2, (o2 as Number).toInt())
        return E7.o_2.a
    }

    fun invoke(composer: m_2, changed: Int) {
        // Nothing changed: skip this recomposition.
        if ((changed and 0xb) == 2) {
            // Because 0xb ignores bit 2, changed=2 and changed=6 both reach this cast and the D()
            // check.
            val composerImpl = composer as q_2
            if (composerImpl.D()) {
                composerImpl.Q()
                return
            }
        }
        q1_2.a(r6_2.f(), null, c_2.o(n_2.b, 14), 0L, composer, 432, 8)
    }

    companion object {
        @JvmField
        val INSTANCE = FaceReviewEditorContent9()
    }
}
