/*
 * Save counts plus failure messages; complete depends only on failures being empty.
 */
package cn.quarovex.ly.ui.filmapplicator

data class FilmFileSaveResult(
    val successCount: Int,
    val totalCount: Int,
    val failures: List<String> = emptyList(),
) {
    val complete: Boolean
        get() = failures.isEmpty()
}
