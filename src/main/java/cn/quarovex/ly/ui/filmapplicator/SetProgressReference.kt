/*
 * Wraps setProgress as a three-argument function reference, so it can be passed where a (current,
 * total, phase) progress callback is expected.
 */
package cn.quarovex.ly.ui.filmapplicator

import kotlin.jvm.internal.FunctionReference

/**
 * 将 FilmApplicatorViewModel.setProgress 作为保存结果时的进度回调。
 */
private class SetProgressReference(
    private val viewModel: FilmApplicatorViewModel
) : FunctionReference(
    3,
    viewModel,
    FilmApplicatorViewModel::class.java,
    "setProgress",
    "setProgress(IILjava/lang/String;)V",
    0
), Function3<Int, Int, String, Any?> {
    /**
     * Passes the arguments to setProgress unchanged.
     */
    override fun invoke(current: Int, total: Int, phase: String) {
        viewModel.setProgress(current, total, phase)
    }
}
