/*
 * Gets a render task's face-protection mask by passing the task's avatar and its bitmap to
 * buildAvatarFaceProtectionMaskSafe.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.content.Context
import android.graphics.Bitmap

internal suspend fun FilmApplicatorViewModel.renderTaskFaceMask(context: Context, task: FilmApplicatorViewModel.FilmRenderTask, avatar: Bitmap, s: FilmApplicatorState) =
    buildAvatarFaceProtectionMaskSafe(context, task.avatar, avatar, s)
