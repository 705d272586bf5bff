package cn.quarovex.ly.ui.filmapplicator

import android.content.Context
import android.graphics.Bitmap
import cn.quarovex.ly.util.BitmapLoader

internal fun FilmApplicatorViewModel.refreshAvatarFaceReviewPreview(context: Context, avatarImage: FilmImage, avatarId: String) {
    try {
        val original = BitmapLoader.decodeBitmap(context, avatarImage.uri)
        val cacheKey = buildFaceMaskCacheKey(avatarId, _state.value)
        val cached = avatarFaceMaskCache[cacheKey]
        // The cached mask is copied so that recycling it below leaves the cache entry usable.
        val mask = cached?.mask?.copy(Bitmap.Config.ARGB_8888, false)
        val composed = FilmFaceMaskComposer.composeFaceProtectMask(
            original.width, original.height, mask,
            _state.value.avatarManualFacePoints[avatarId] ?: emptyList(), 0, _state.value.faceFeatherStrength
        )
        val reviewPreview = FilmFaceMaskComposer.buildFaceReviewPreviewBitmap(
            avatar = original,
            autoMask = mask,
            previewMask = composed,
            manualPoints = _state.value.avatarManualFacePoints[avatarId] ?: emptyList(),
            maxSize = resolveReviewPreviewMaxDim(lastContext)
        )
        // The source bitmaps are recycled only after the preview is built. reviewPreview is kept
        // because it is stored in the review.
        safeRecycle(original)
        if (composed != null) safeRecycle(composed)
        if (mask != null) safeRecycle(mask)
        // If any step throws, the existing review stays unchanged. Only the preview is set, on the
        // review as it is now, so a confirmation made while it was built stays.
        updateAvatarFaceReview(avatarId) { it.copy(previewBitmap = reviewPreview) }
    } catch (_: Exception) {}
}
