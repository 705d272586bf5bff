/*
 * Runs vm.loadFaceStickerDraft for the picked Uri inside a coroutine and stores the loaded
 * FilmImage, or null, in pending.a. invoke builds a fresh instance through create, which passes on
 * vm, context, it and pending, and then starts that instance with Unit.
 */
package cn.quarovex.ly.ui.filmapplicator

import K7.e_2
import android.content.Context
import android.net.Uri
import g6.g0_2
import kotlin.jvm.internal.y_2
import kotlinx.coroutines.CoroutineScope
import I7.f_2
import J7.a_2

@e_2(c = "cn.quarovex.ly.ui.filmapplicator.FaceStickerConfigurationDialogKt\$FaceStickerConfigurationDialog\$pick\$1\$1\$1\$loaded\$1", f = "FaceStickerConfigurationDialog.kt", l = [90], m = "invokeSuspend")
internal class FaceStickerDraftLoader(
    private val vm: FilmApplicatorViewModel,
    private val context: Context,
    private val it: Uri,
    private val pending: y_2<FilmImage?>,
    completion: f_2<Any?>?,
) : K7.i(2, completion), (Any?, Any?) -> Any? {
    private var label: Int = 0

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return invoke(p1 as CoroutineScope, p2 as f_2<*>)
    }

    fun invoke(scope: CoroutineScope, continuation: f_2<*>): Any? {
        return (create(scope, continuation) as FaceStickerDraftLoader).invokeSuspend(Unit)
    }

    public final override fun create(value: Any?, completion: f_2<*>): f_2<Unit> {
        return FaceStickerDraftLoader(vm, context, it, pending, completion as f_2<Any?>)
    }

    /**
     * Label 0 sets label to 1 before starting the load, so if the call suspends, the resume
     * arrives here with result as the loaded value. Any label other than 0 or 1 throws
     * IllegalStateException. After a suspension, pending.a is written only on the resume.
     */
    public final override fun invokeSuspend(result: Any?): Any? {
        val suspended = a_2.COROUTINE_SUSPENDED
        var loaded = result
        if (label != 0) {
            if (label != 1) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            g0_2.f(loaded)
        } else {
            g0_2.f(loaded)
            label = 1
            loaded = vm.loadFaceStickerDraft(context, it, this)
            if (loaded == suspended) {
                return suspended
            }
        }
        pending.a = loaded as FilmImage?
        return loaded
    }
}
