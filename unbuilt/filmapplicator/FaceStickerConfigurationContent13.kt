/*
 * Shows the fixed text "调整脸贴" (adjust face sticker) through the same q5_2.b call as
 * FaceStickerConfigurationContent12, but takes only a composer and flags, so its skip check uses
 * 0xb instead of 0x51.
 */
package cn.quarovex.ly.ui.filmapplicator

import S.q5_2
import S7.e_2
import U.m_2
import U.q_2

internal class FaceStickerConfigurationContent13 : e_2 {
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
        // Every argument after the text, ending with 6, 0 and 131070, matches the call in
        // FaceStickerConfigurationContent12; only the text differs.
        q5_2.b("调整脸贴", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6,
            0, 131070)
    }

    companion object {
        @JvmField
        val INSTANCE = FaceStickerConfigurationContent13()
    }
}
