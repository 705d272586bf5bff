/*
 * Holds one avatar's face review state, keyed by avatarId; defaults start it unchecked, with no
 * preview bitmap, zero faces, an empty message and both flags false.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.graphics.Bitmap

data class AvatarFaceReview(
    val avatarId: String,
    val status: FaceReviewStatus = FaceReviewStatus.UNCHECKED,
    val previewBitmap: Bitmap? = null,
    val faceCount: Int = 0,
    val message: String = "",
    val confirmed: Boolean = false,
    val loading: Boolean = false,
)
