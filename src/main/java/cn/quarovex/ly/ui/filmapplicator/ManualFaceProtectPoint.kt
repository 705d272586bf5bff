/*
 * Immutable value for one manual point: x/y and radius as percent fields, an edit mode defaulting
 * to ADD, and a strokeStart flag defaulting to false.
 */
package cn.quarovex.ly.ui.filmapplicator

data class ManualFaceProtectPoint(
    val xPercent: Float,
    val yPercent: Float,
    val radiusPercent: Int,
    val editMode: ManualFaceEditMode = ManualFaceEditMode.ADD,
    val strokeStart: Boolean = false,
)
