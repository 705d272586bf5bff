/*
 * Shows the fixed text "大图预览" (large image preview) through q5_2.b. Its three-argument invoke
 * casts an o0_2 value, the composer and the flags, then forwards them to the typed invoke.
 */
package cn.quarovex.ly.ui.filmapplicator

import S.q5_2
import U.m_2
import U.q_2
import z.o0_2

internal class FaceStickerConfigurationContent12 : S7.f_2 {
    override fun invoke(o1: Any?, o2: Any?, o3: Any?): Any? {
        invoke(o1 as o0_2, o2 as m_2, (o3 as Number).toInt())
        return E7.o_2.a
    }

    fun invoke(FilledTonalButton: o0_2, composer: m_2, changed: Int) {
        // Nothing changed: skip this recomposition.
        if ((changed and 0x51) == 16) {
            val composerImpl = composer as q_2
            if (composerImpl.D()) {
                composerImpl.Q()
                return
            }
        }
        q5_2.b("大图预览", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6,
            0, 131070)
    }

    companion object {
        @JvmField
        val INSTANCE = FaceStickerConfigurationContent12()
    }
}
