/*
 * Draws a navigate-before vector icon that is built on first use and kept in the static field
 * o6_2.a, so later calls reuse the same instance. The class is wrapped as lambda_2, and its skip
 * check and argument casts match its sibling classes.
 */
package cn.quarovex.ly.ui.filmapplicator

import S.q1_2
import S7.e_2
import U.m_2
import U.q_2
import androidx.compose.foundation.layout.c_2
import g0.n_2
import g6.o6_2
import java.util.ArrayList
import s0.d_2

internal class FaceReviewEditorContent4 : e_2 {
    override fun invoke(o1: Any?, o2: Any?): Any? {
        invoke(o1 as m_2, (o2 as Number).toInt())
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
        // Build the vector once and cache it in o6_2.a.
        var icon: s0.e_2? = o6_2.a
        // The icon is built only while o6_2.a is null; every later call finds it set and goes
        // straight to drawing.
        if (icon == null) {
            val builder = d_2("AutoMirrored.Outlined.NavigateBefore", true)
            val pathFillType = s0.A_2.a
            val brush = n0.Y_2(n0.w_2.b)
            // Eight path nodes are added below; the capacity of 32 only presizes the list.
            val list = ArrayList<Any>(32)
            list.add(s0.l_2(15.61f, 7.41f))
            list.add(s0.k_2(14.2f, 6.0f))
            list.add(s0.q_2(-6.0f, 6.0f))
            list.add(s0.q_2(6.0f, 6.0f))
            list.add(s0.q_2(1.41f, -1.41f))
            list.add(s0.k_2(11.03f, 12.0f))
            list.add(s0.q_2(4.58f, -4.59f))
            list.add(s0.h_2.b)
            // All eight nodes must be in the list before it goes to d_2.a with the builder and
            // brush, and builder.b() is called only after that.
            d_2.a(builder, list, brush)
            icon = builder.b()
            // Storing the icon here lets the next call skip the build.
            o6_2.a = icon
        }
        q1_2.a(icon, null, c_2.o(n_2.b, 14), 0L, composer, 432, 8)
    }

    companion object {
        @JvmField
        val INSTANCE = FaceReviewEditorContent4()
    }
}
