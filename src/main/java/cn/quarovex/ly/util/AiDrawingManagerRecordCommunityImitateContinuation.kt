package cn.quarovex.ly.util

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Each resume stores the result, then calls recordCommunityImitate again with this continuation as
 * the caller.
 */
internal class AiDrawingManagerRecordCommunityImitateContinuation(
    private val owner: AiDrawingManager,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    private var label = 0
    private var result: Any? = null


    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        val o = owner.recordCommunityImitate(0L, this)
        // A suspension passes up unchanged; any other value is wrapped in ResultBox.
        if (o === COROUTINE_SUSPENDED) {
            return o
        }
        return ResultBox(o)
    }
}
