/*
 * Decides per avatar whether face protection has data: manual points, or a review status of
 * DETECTED, CONFIRMED, FAILED or NO_FACE; otherwise, with faceProtect on, a precheck is needed.
 */
package cn.quarovex.ly.ui.filmapplicator

fun FilmApplicatorState.hasUsableFaceProtectionData(avatarId: String): Boolean {
    val review = avatarFaceReviews[avatarId]
    val manualPoints = avatarManualFacePoints[avatarId].orEmpty()
    return manualPoints.isNotEmpty() || review?.status == FaceReviewStatus.DETECTED ||
        review?.status == FaceReviewStatus.CONFIRMED ||
        review?.status == FaceReviewStatus.FAILED ||
        review?.status == FaceReviewStatus.NO_FACE
}

fun FilmApplicatorState.needsFaceProtectionPrecheck(avatarId: String): Boolean =
    faceProtect && !hasUsableFaceProtectionData(avatarId)
