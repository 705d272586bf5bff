/*
 * Keeps all of the film applicator screen's state in one StateFlow and drives image import, face
 * detection and review, rendering, export and config files from it. UI calls change the state
 * through update. Longer work is launched on viewModelScope with the IO or Default dispatcher and
 * writes loading flags, progress, results and error text back into the same state. Face masks from
 * the detector are stored in avatarFaceMaskCache, keyed by avatar, match mode and margin, and are
 * reused by review detection and by buildAvatarFaceProtectionMaskSafe. A render run builds its own
 * bitmap caches and per-avatar mask cache and clears them when it ends. Preview bitmaps are
 * recycled only after the state no longer refers to them.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.quarovex.ly.ui.manualcomposition.ManualCompositionViewModel
import cn.quarovex.ly.util.AppUtils
import cn.quarovex.ly.util.BitmapLoader
import cn.quarovex.ly.util.ExportPreconditions
import cn.quarovex.ly.util.FaceDetector
import cn.quarovex.ly.util.FaceModelLoader
import cn.quarovex.ly.util.LicenseManager
import cn.quarovex.ly.util.MediaExport

import export.ExportMode

import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import memory.MemoryEstimate
import memory.MemoryPolicies

/**
 * The ids match the HTML canvas composite operation names, and source-over is normal drawing.
 * The second field is the label shown to the user.
 */
val BLEND_MODE_OPTIONS: List<BlendModeOption> = listOf(BlendModeOption("source-over", "标准"), BlendModeOption("overlay", "覆盖"), BlendModeOption("darken", "变暗"), BlendModeOption("multiply", "正片叠底"), BlendModeOption("color-burn", "颜色加深"), BlendModeOption("lighten", "变亮"), BlendModeOption("screen", "滤色"), BlendModeOption("color-dodge", "颜色减淡"), BlendModeOption("lighter", "线性减淡(添加)"), BlendModeOption("soft-light", "柔光"), BlendModeOption("hard-light", "强光"), BlendModeOption("difference", "差值"), BlendModeOption("exclusion", "排除"), BlendModeOption("hue", "色相"), BlendModeOption("saturation", "饱和度"), BlendModeOption("color", "颜色"), BlendModeOption("luminosity", "明度"))

/**
 * A null bitmap is not accepted; a bitmap that is already recycled is left alone.
 */
fun safeRecycle(bitmap: Bitmap) {
    // Returning early on a recycled bitmap means the same bitmap may be passed here more than
    // once, for example from both a cache clear and a preview swap, without a second recycle call.
    if (bitmap.isRecycled) {
        return
    }
    bitmap.recycle()
}

/**
 * Builds a short text for logs. The identity hash tells Bitmap objects apart, not their pixels,
 * and size is only read for a live bitmap, e.g. "id=12345 recycled=false size=300x200".
 */
fun traceSummary(bitmap: Bitmap?): String {
    if (bitmap == null) {
        return "null"
    }
    val identityHashCode = System.identityHashCode(bitmap)
    return if (bitmap.isRecycled) "id=$identityHashCode recycled=true" else "id=" + identityHashCode + " recycled=false size=" + bitmap.width + "x" + bitmap.height
}

/**
 * The film applicator (贴膜机): avatars and watermarks in, one composed result per avatar and
 * watermark (per avatar when every watermark is overlaid) out. Every method that touches files
 * takes a Context and keeps the application context in [lastContext].
 */
class FilmApplicatorViewModel : ViewModel() {
    /**
     * FEATURE_KEY names this feature to LicenseManager. The extension and MIME type are used for
     * the config file that buildSourceExport produces.
     */
    companion object {
        const val FEATURE_KEY = "film_applicator"
        const val SOURCE_FILE_EXTENSION = "xttmj"
        const val SOURCE_FILE_MIME_TYPE = "application/x-xttmj"

        /**
         * These are long-side pixel limits for each stage. Thumbnails use 300, frame and strip
         * previews 1024, sticker drafts 512, review previews 1024, a full result preview 2048, and
         * detection, config sources and render decoding are capped at 4096.
         */
        private const val THUMBNAIL_SIZE = 300
        private const val LAYER_PREVIEW_SIZE = 1024
        private const val STICKER_SIZE = 512
        private const val REVIEW_PREVIEW_MAX_DIM = 1024
        private const val PREVIEW_MAX_DIM = 2048
        private const val RENDER_MAX_DIM = 4096
        /**
         * A folder under the app cache where imageFromBitmap writes config images as PNG files, so
         * they can be read back by URI like picked images.
         */
        private const val SOURCE_CACHE_DIR = "uri_cache/film_applicator"
    }

    /** One result to render: [watermark] is null when every watermark is overlaid or none is loaded. */
    class FilmRenderTask(val index: Int, val avatar: FilmImage, val watermark: FilmImage?)

    /**
     * index is the task's position from buildRenderTasks, so results keep task order even when
     * rendered in parallel.
     */
    class RenderedFilmResult(val index: Int, val resultFile: FilmResultFile, val thumbnail: Bitmap)

    /**
     * noticeMsg is non-null only when a SMART run fell back from parallel to serial rendering.
     */
    internal class FilmRenderBatch(val results: List<RenderedFilmResult>, val noticeMsg: String?)

    /** The automatic face mask of one avatar at its decode size, or null when it has no face. */
    internal class FilmFaceMaskCacheEntry(val mask: Bitmap?, val faceCount: Int)

    /** Face masks of one generation run, built once per avatar and shared by its tasks. */
    class FilmRenderFaceMaskCache {
        /**
         * The HashMap stores null values too, so containsKey tells apart "built, no face" from
         * "not built yet".
         */
        private val masks = HashMap<String, Bitmap?>()
        private val mutex = Mutex()

        /**
         * The mutex is held during build, so two tasks for the same avatar wait for one build
         * instead of running it twice. It also means builds for different keys run one at a time.
         */
        suspend fun getOrBuild(key: String, build: suspend () -> Bitmap?): Bitmap? = mutex.withLock {
            if (masks.containsKey(key)) masks[key] else build().also { masks[key] = it }
        }

        /**
         * This does not take the mutex. renderAllTasks calls it only in its finally block, after
         * every task has returned or thrown.
         */
        fun clear() {
            masks.values.forEach { it?.let(::safeRecycle) }
            masks.clear()
        }
    }

    /**
     * The mutable flow is writable inside the module, while state is the read-only view the UI
     * collects.
     */
    internal val _state = MutableStateFlow(FilmApplicatorState())
    val state: StateFlow<FilmApplicatorState> = _state.asStateFlow()

    /**
     * Set by remember. It stays null until the first call that takes a Context; until then
     * refreshReviewPreviewLater does nothing and sourceBitmap falls back to thumbnails.
     */
    internal var lastContext: Context? = null
    internal val faceModelInitMutex = Mutex()
    /**
     * A concurrent map, because IO coroutines read and write entries while UI-thread calls such as
     * setFaceMatchMode and redetectAvatarFace clear or remove them. Keys come from
     * buildFaceMaskCacheKey.
     */
    internal val avatarFaceMaskCache: MutableMap<String, FilmFaceMaskCacheEntry> = java.util.concurrent.ConcurrentHashMap()

    // Atomic: previews, detection and generation update the state from background threads too.
    internal inline fun update(transform: (FilmApplicatorState) -> FilmApplicatorState) {
        // MutableStateFlow.update retries the transform when another thread changed the value in
        // between, so a transform may run more than once and must only compute the new state.
        _state.update(transform)
    }

    /**
     * Keeping applicationContext rather than the Context passed in means a background job never
     * keeps an Activity reachable.
     */
    private fun remember(context: Context): Context = context.applicationContext.also { lastContext = it }

    // ── Images ───────────────────────────────────────────────────────────────

    fun addAvatars(context: Context, uris: List<Uri>) =
        importImages(context, uris, "avatar") { s, images -> s.copy(avatars = s.avatars + images) }

    /**
     * Watermarks are appended after the existing ones, and their list order decides task order in
     * buildRenderTasks and the overlay index written by buildSourceExport.
     */
    fun addWatermarks(context: Context, uris: List<Uri>) =
        importImages(context, uris, "wm") { s, images -> s.copy(wmImages = s.wmImages + images) }

    /**
     * Images that can't be read are dropped and counted in the error; the others are added.
     */
    private fun importImages(
        context: Context,
        uris: List<Uri>,
        prefix: String,
        thumbnailSize: Int = THUMBNAIL_SIZE,
        apply: (FilmApplicatorState, List<FilmImage>) -> FilmApplicatorState,
    ) {
        // An empty pick returns before the context is remembered or loading is set.
        if (uris.isEmpty()) return
        val app = remember(context)
        viewModelScope.launch(Dispatchers.IO) {
            // loading is set inside the coroutine, so it goes true only once the IO dispatcher
            // runs the job.
            update { it.copy(loading = true) }
            val images = FilmImageLoader.loadImages(app, uris, prefix, thumbnailSize)
            // The failure count comes from the difference between requested and returned images.
            // For example, 5 URIs with 3 images loaded gives "有 2 张…".
            val failed = uris.size - images.size
            // apply runs first and the flags are copied over its result. When nothing failed, an
            // earlier errorMsg is kept rather than cleared.
            update {
                apply(it, images).copy(
                    loading = false,
                    errorMsg = if (failed > 0) "有 $failed 张图片无法读取，已跳过" else it.errorMsg,
                )
            }
        }
    }

    /**
     * Everything keyed by the avatar id goes with it: review, manual strokes and sticker
     * overrides.
     */
    fun removeAvatar(id: String) = update { s ->
        s.copy(
            avatars = s.avatars.filterNot { it.id == id },
            avatarFaceReviews = s.avatarFaceReviews - id,
            avatarManualFacePoints = s.avatarManualFacePoints - id,
            faceStickerOverrides = s.faceStickerOverrides - id,
        )
    }

    /**
     * Per-watermark overlay settings are keyed by watermark id, so they are removed together with
     * the image.
     */
    fun removeWatermark(id: String) = update { s ->
        s.copy(wmImages = s.wmImages.filterNot { it.id == id }, wmOverlaySettings = s.wmOverlaySettings - id)
    }

    /**
     * Watermarks, layers and results stay; only avatar-keyed data and the open review are reset.
     */
    fun clearAvatars() = update {
        it.copy(avatars = emptyList(), avatarFaceReviews = emptyMap(), avatarManualFacePoints = emptyMap(), faceStickerOverrides = emptyMap(), reviewingAvatarId = null)
    }

    /**
     * The 1024 px thumbnail becomes the on-screen frame, while the source width and height keep
     * the original size. If the image can't be read, the state is left as it was apart from the
     * error count.
     */
    fun setFrame(context: Context, uri: Uri) =
        importImages(context, listOf(uri), "frame", LAYER_PREVIEW_SIZE) { s, images ->
            images.firstOrNull()?.let { s.copy(frameBitmap = it.thumbnail, frameSourceUri = it.uri, frameSourceWidth = it.width, frameSourceHeight = it.height) } ?: s
        }

    /**
     * A null URI makes frameImage null, so rendering and config export skip the frame.
     */
    fun clearFrame() = update { it.copy(frameBitmap = null, frameSourceUri = null, frameSourceWidth = 0, frameSourceHeight = 0) }

    fun setStrip(context: Context, uri: Uri) =
        importImages(context, listOf(uri), "strip", LAYER_PREVIEW_SIZE) { s, images ->
            images.firstOrNull()?.let { s.copy(stripBitmap = it.thumbnail, stripSourceUri = it.uri, stripSourceWidth = it.width, stripSourceHeight = it.height) } ?: s
        }

    fun clearStrip() = update { it.copy(stripBitmap = null, stripSourceUri = null, stripSourceWidth = 0, stripSourceHeight = 0) }

    // ── Layers ───────────────────────────────────────────────────────────────

    fun setAvatarBlendMode(mode: String) = update { it.copy(avatarBlendMode = mode) }
    fun setAvatarBlurMode(mode: FilmAvatarBlurMode) = update { it.copy(avatarBlurMode = mode) }
    /**
     * Clamped, for example 0 becomes 1 and 250 becomes 100. Scale and offsets below are stored
     * without clamping.
     */
    fun setAvatarBlurRadius(value: Int) = update { it.copy(avatarBlurRadius = value.coerceIn(1, 100)) }
    /**
     * Grain accepts 0 to 300, so 0 is allowed, unlike the blur radius.
     */
    fun setAvatarGrainStrength(value: Int) = update { it.copy(avatarGrainStrength = value.coerceIn(0, 300)) }
    fun setAvatarScale(value: Int) = update { it.copy(avatarScale = value) }
    fun setAvatarOffsetX(value: Int) = update { it.copy(avatarOffsetX = value) }
    fun setAvatarOffsetY(value: Int) = update { it.copy(avatarOffsetY = value) }
    fun setWmBlendMode(mode: String) = update { it.copy(wmBlendMode = mode) }
    fun setWmOpacity(value: Int) = update { it.copy(wmOpacity = value.coerceIn(0, 100)) }
    fun setWmScale(value: Int) = update { it.copy(wmScale = value) }
    fun setWmOffsetX(value: Int) = update { it.copy(wmOffsetX = value) }
    fun setWmOffsetY(value: Int) = update { it.copy(wmOffsetY = value) }
    fun setStripBlendMode(mode: String) = update { it.copy(stripBlendMode = mode) }
    fun setStripOpacity(value: Int) = update { it.copy(stripOpacity = value.coerceIn(0, 100)) }
    fun setStripScale(value: Int) = update { it.copy(stripScale = value) }
    fun setStripOffsetX(value: Int) = update { it.copy(stripOffsetX = value) }
    fun setStripOffsetY(value: Int) = update { it.copy(stripOffsetY = value) }
    /**
     * Unlike setAvatarBlurRadius, the strip blur radius is stored without a range check.
     */
    fun setStripBlurRadius(value: Int) = update { it.copy(stripBlurRadius = value) }

    /**
     * With overlay on, buildRenderTasks makes one task per avatar and all watermarks are composed
     * into it. With it off, there is one task per avatar and watermark pair.
     */
    fun setWmOverlay(enabled: Boolean) = update { it.copy(wmOverlay = enabled) }

    /**
     * With no entry yet for this watermark, it starts from the global blend mode and opacity. The
     * field that isn't changed therefore takes the global value as it is at that moment.
     */
    fun setWmOverlayBlendMode(imageId: String, mode: String) = update { s ->
        val current = s.wmOverlaySettings[imageId] ?: WatermarkOverlaySetting(s.wmBlendMode, s.wmOpacity)
        s.copy(wmOverlaySettings = s.wmOverlaySettings + (imageId to current.copy(blendMode = mode)))
    }

    fun setWmOverlayOpacity(imageId: String, opacity: Int) = update { s ->
        val current = s.wmOverlaySettings[imageId] ?: WatermarkOverlaySetting(s.wmBlendMode, s.wmOpacity)
        s.copy(wmOverlaySettings = s.wmOverlaySettings + (imageId to current.copy(opacity = opacity.coerceIn(0, 100))))
    }

    // ── Face protection ──────────────────────────────────────────────────────

    fun setFaceProtect(enabled: Boolean) = update { it.copy(faceProtect = enabled) }
    /**
     * The margin is part of the mask cache key and is used as a percentage of the mask's short
     * side in detectAvatarFaceMask, so a new value causes detection to run again.
     */
    fun setFaceMargin(value: Int) = update { it.copy(faceMargin = value) }
    fun setFaceFeather(value: Int) = update { it.copy(faceFeather = value) }
    fun setFaceFeatherStrength(value: Int) = update { it.copy(faceFeatherStrength = value) }

    /**
     * Masks found in the other mode no longer apply, so they are dropped with their reviews.
     */
    fun setFaceMatchMode(mode: FilmFaceMatchMode) {
        // The same mode returns early, so the cache and reviews survive a repeated selection.
        if (_state.value.faceMatchMode == mode) return
        // Every cached mask is dropped, for all avatars and margins, not only those found in the
        // old mode.
        avatarFaceMaskCache.clear()
        // Only NO_FACE reviews are kept. The other avatars have no review afterwards, so
        // detectAllAvatarFaceReviews with failedOnly picks them up again.
        update { s ->
            s.copy(faceMatchMode = mode, avatarFaceReviews = s.avatarFaceReviews.filterValues { it.status == FaceReviewStatus.NO_FACE })
        }
    }

    /**
     * Fire-and-forget. Callers that need the model, such as detectAllAvatarFaceReviews, make their
     * own readiness call.
     */
    fun prepareFaceModel(context: Context) {
        val app = remember(context)
        viewModelScope.launch(Dispatchers.IO) { ensureFaceProtectionModelReady(app) }
    }

    /**
     * For example, avatar a1 with margin 10 gives "a1|<mode name>|10". The "|" after the id is
     * what redetectAvatarFace's prefix removal relies on.
     */
    internal fun buildFaceMaskCacheKey(avatarId: String, s: FilmApplicatorState): String =
        "$avatarId|${s.faceMatchMode}|${s.faceMargin}"

    /**
     * The context is not used; the result is always REVIEW_PREVIEW_MAX_DIM.
     */
    internal fun resolveReviewPreviewMaxDim(context: Context?): Int = REVIEW_PREVIEW_MAX_DIM

    /**
     * Replaces the stored review whatever it holds, including the loading flag set before
     * detection.
     */
    internal fun replaceAvatarFaceReview(avatarId: String, review: AvatarFaceReview) = updateAvatarFaceReview(avatarId) { review }

    /** Changes the avatar's review as it is when the change lands, so one made meanwhile stays. */
    internal fun updateAvatarFaceReview(avatarId: String, change: (AvatarFaceReview) -> AvatarFaceReview) = update { s ->
        s.copy(avatarFaceReviews = s.avatarFaceReviews + (avatarId to change(s.avatarFaceReviews[avatarId] ?: AvatarFaceReview(avatarId))))
    }

    /**
     * Runs the model on the avatar once per mode and margin; the margin widens the found mask by
     * that share of the short side.
     */
    internal fun detectAvatarFaceMask(context: Context, avatar: FilmImage, s: FilmApplicatorState): FilmFaceMaskCacheEntry {
        // A cache hit returns before the photo is decoded.
        val key = buildFaceMaskCacheKey(avatar.id, s)
        avatarFaceMaskCache[key]?.let { return it }
        // The avatar is decoded at most 4096 px on its long side, so the mask has that decode
        // size, not the size used later for rendering.
        val bitmap = BitmapLoader.decodeSampledBitmap(context, avatar.uri, RENDER_MAX_DIM)
        try {
            val detection = FaceDetector.detect(context, bitmap, s.faceMatchMode.toMaskMode())
            // The margin in pixels is the mask's short side times faceMargin / 100. For example, a
            // 3000×4000 mask with margin 10 widens by 300 px.
            val mask = detection.mask?.let { widenMask(it, min(it.width, it.height) * s.faceMargin / 100) }
            return FilmFaceMaskCacheEntry(mask, detection.faceCount).also { avatarFaceMaskCache[key] = it }
        } finally {
            // The decoded photo is recycled whether detection succeeds or throws; only the mask is
            // kept in the cache.
            safeRecycle(bitmap)
        }
    }

    private fun widenMask(mask: Bitmap, marginPx: Int): Bitmap {
        // A zero or negative margin returns the input itself, so no copy is made and nothing is
        // recycled.
        if (marginPx <= 0) return mask
        // The new ARGB_8888 bitmap starts fully transparent. Drawing with a null paint uses
        // source-over, so each stamp adds to the covered area.
        val out = Bitmap.createBitmap(mask.width, mask.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // The mask is stamped at offsets on a grid inside a disc. For a 300 px margin the step is
        // 75, giving a 9×9 grid of which 49 offsets lie within the radius.
        val step = max(1, marginPx / 4)
        for (dy in -marginPx..marginPx step step) {
            for (dx in -marginPx..marginPx step step) {
                if (dx * dx + dy * dy <= marginPx * marginPx) canvas.drawBitmap(mask, dx.toFloat(), dy.toFloat(), null)
            }
        }
        // The input is recycled once the widened copy exists, so a caller may only keep the
        // returned bitmap.
        safeRecycle(mask)
        return out
    }

    /**
     * The automatic mask (unless the avatar is marked as having no face) plus the manual strokes,
     * feathered, at the size of [avatar]. Null when face protection is off or nothing is
     * protected; any failure also gives null, so one avatar never stops a batch.
     */
    internal suspend fun buildAvatarFaceProtectionMaskSafe(context: Context, image: FilmImage, avatar: Bitmap, s: FilmApplicatorState): Bitmap? {
        // With face protection off, nothing is decoded or detected.
        if (!s.faceProtect) return null
        return try {
            val points = s.avatarManualFacePoints[image.id].orEmpty()
            val noFace = s.avatarFaceReviews[image.id]?.status == FaceReviewStatus.NO_FACE
            // The automatic mask is skipped when the avatar is marked NO_FACE or the model isn't
            // loaded. Only the manual strokes then feed the composer.
            val auto = if (noFace || !FaceModelLoader.isReady()) null else detectAvatarFaceMask(context, image, s).mask
            // The cached mask is scaled to the avatar's size. Android's createScaledBitmap may
            // return the same object when the size already matches, which the next check allows
            // for.
            val scaled = auto?.let { Bitmap.createScaledBitmap(it, avatar.width, avatar.height, true) }
            val composed = FilmFaceMaskComposer.composeFaceProtectMask(avatar.width, avatar.height, scaled, points, s.faceFeather, s.faceFeatherStrength)
            // Only a scaled copy that is neither the cached mask nor the composer's result is
            // recycled. The cached mask belongs to avatarFaceMaskCache and must stay usable.
            if (scaled != null && scaled !== auto && scaled !== composed) safeRecycle(scaled)
            composed
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppUtils.logError("film_applicator", "人脸保护遮罩生成失败", image.id, e)
            null
        }
    }

    /**
     * Checks every avatar, or only those whose check failed or found no face. Without a model the
     * status says so and no review changes.
     */
    fun detectAllAvatarFaceReviews(context: Context, failedOnly: Boolean) {
        val app = remember(context)
        viewModelScope.launch(Dispatchers.IO) {
            // The model is loaded here if needed, but the check below reads the readiness flag
            // from the state, not from FaceModelLoader.
            if (!FaceModelLoader.isReady()) ensureFaceProtectionModelReady(app)
            if (!_state.value.faceProtectionModelReady) {
                // The current status text is kept after the prefix, so the user sees why the model
                // isn't available.
                update { it.copy(faceDetectStatus = "无法预检：${it.faceDetectStatus}") }
                return@launch
            }
            // With failedOnly, avatars with no review, FAILED or UNCHECKED are checked, while
            // DETECTED, CONFIRMED and NO_FACE are skipped.
            val targets = _state.value.avatars.filter { avatar ->
                !failedOnly || _state.value.avatarFaceReviews[avatar.id]?.status.let { it == null || it == FaceReviewStatus.FAILED || it == FaceReviewStatus.UNCHECKED }
            }
            // Avatars are checked one at a time on this coroutine, and the status counts them,
            // e.g. "正在检测人脸 2/5".
            targets.forEachIndexed { index, avatar ->
                update { it.copy(faceDetectStatus = "正在检测人脸 ${index + 1}/${targets.size}") }
                detectAvatarFaceReview(app, avatar)
            }
            // The count is every avatar attempted, including those whose check failed.
            update { it.copy(faceDetectStatus = "人脸检测完成：${targets.size} 张") }
        }
    }

    private fun detectAvatarFaceReview(context: Context, avatar: FilmImage) {
        // The loading flag is set on the current review first; the whole review is replaced once
        // the result is known.
        updateAvatarFaceReview(avatar.id) { it.copy(loading = true) }
        val review = try {
            val entry = detectAvatarFaceMask(context, avatar, _state.value)
            // No face is tested first. A mask that isComposer's isSuspiciousReviewMask flags
            // becomes FAILED even when faces were found, and anything else is DETECTED.
            when {
                entry.faceCount == 0 -> AvatarFaceReview(avatar.id, FaceReviewStatus.NO_FACE, message = "未检测到人脸")
                FilmFaceMaskComposer.isSuspiciousReviewMask(entry.mask) ->
                    AvatarFaceReview(avatar.id, FaceReviewStatus.FAILED, faceCount = entry.faceCount, message = "检测范围异常，请手动涂抹")
                else -> AvatarFaceReview(avatar.id, FaceReviewStatus.DETECTED, faceCount = entry.faceCount, message = "检测到 ${entry.faceCount} 张人脸")
            }
        } catch (e: Exception) {
            // Only Exception is caught here, so the message of a detector or decode failure ends
            // up in the review.
            AvatarFaceReview(avatar.id, FaceReviewStatus.FAILED, message = "检测失败: ${e.message}")
        }
        replaceAvatarFaceReview(avatar.id, review)
        // The preview is refreshed only after the new review is stored, so it is built from the
        // updated state.
        refreshAvatarFaceReviewPreview(context, avatar, avatar.id)
    }

    fun openAvatarFaceReview(context: Context, avatarId: String) {
        val app = remember(context)
        // An unknown id returns without opening anything.
        val avatar = _state.value.avatars.firstOrNull { it.id == avatarId } ?: return
        update { it.copy(reviewingAvatarId = avatarId) }
        val review = _state.value.avatarFaceReviews[avatarId] ?: AvatarFaceReview(avatarId)
        // A preview that already exists is reused; it is built only the first time.
        if (review.previewBitmap == null) {
            viewModelScope.launch(Dispatchers.IO) { refreshAvatarFaceReviewPreview(app, avatar, avatarId) }
        }
    }

    fun closeAvatarFaceReview() = update { it.copy(reviewingAvatarId = null) }

    fun confirmAvatarFaceReview(avatarId: String) {
        updateAvatarFaceReview(avatarId) { it.copy(status = FaceReviewStatus.CONFIRMED, confirmed = true) }
    }

    /**
     * Marking NO_FACE also drops the manual strokes, and buildAvatarFaceProtectionMaskSafe skips
     * the automatic mask for it, so the avatar is left with neither.
     */
    fun markAvatarNoFace(avatarId: String) {
        update { it.copy(avatarManualFacePoints = it.avatarManualFacePoints - avatarId) }
        updateAvatarFaceReview(avatarId) { it.copy(status = FaceReviewStatus.NO_FACE, faceCount = 0, confirmed = true, message = "已标记为无人脸") }
        refreshReviewPreviewLater(avatarId)
    }

    fun redetectAvatarFace(context: Context, avatarId: String) {
        val app = remember(context)
        val avatar = _state.value.avatars.firstOrNull { it.id == avatarId } ?: return
        // Removes this avatar's entries for every mode and margin. The "|" stops id a1 from also
        // removing a10's entries.
        avatarFaceMaskCache.keys.removeAll { it.startsWith("$avatarId|") }
        viewModelScope.launch(Dispatchers.IO) {
            if (!FaceModelLoader.isReady()) ensureFaceProtectionModelReady(app)
            // Without the model, no detection runs and the current review is left unchanged.
            if (_state.value.faceProtectionModelReady) detectAvatarFaceReview(app, avatar)
        }
    }

    fun commitManualFaceStroke(context: Context, avatarId: String, points: List<ManualFaceProtectPoint>) {
        // An empty stroke changes nothing and doesn't refresh the preview.
        if (points.isEmpty()) return
        remember(context)
        updateManualPoints(avatarId) { it + points }
    }

    /** Removes the last stroke: the points from the last stroke start on. */
    fun undoManualFaceStroke(context: Context, avatarId: String) {
        remember(context)
        // Keeps the points before the last stroke start. For example, flags [T,F,F,T,F] keep the
        // first 3; with no start flag, indexOfLast gives -1, which is coerced to 0 and clears all
        // points.
        updateManualPoints(avatarId) { points ->
            points.take(points.indexOfLast { it.strokeStart }.coerceAtLeast(0))
        }
    }

    fun clearManualFacePoints(context: Context, avatarId: String) {
        remember(context)
        updateManualPoints(avatarId) { emptyList() }
    }

    private fun updateManualPoints(avatarId: String, change: (List<ManualFaceProtectPoint>) -> List<ManualFaceProtectPoint>) {
        update { s ->
            val points = change(s.avatarManualFacePoints[avatarId].orEmpty())
            // An empty list removes the key, so the map never holds empty point lists.
            s.copy(avatarManualFacePoints = if (points.isEmpty()) s.avatarManualFacePoints - avatarId else s.avatarManualFacePoints + (avatarId to points))
        }
        refreshReviewPreviewLater(avatarId)
    }

    /**
     * Uses the remembered application context; with none remembered yet, or the avatar removed, no
     * refresh happens.
     */
    private fun refreshReviewPreviewLater(avatarId: String) {
        val context = lastContext ?: return
        val avatar = _state.value.avatars.firstOrNull { it.id == avatarId } ?: return
        viewModelScope.launch(Dispatchers.IO) { refreshAvatarFaceReviewPreview(context, avatar, avatarId) }
    }

    // ── Face stickers ────────────────────────────────────────────────────────

    suspend fun loadFaceStickerDraft(context: Context, uri: Uri): FilmImage? {
        val app = remember(context)
        // Returns null when the image can't be read, because loadImages leaves unreadable images
        // out.
        return withContext(Dispatchers.IO) { FilmImageLoader.loadImages(app, listOf(uri), "sticker", STICKER_SIZE).firstOrNull() }
    }

    /** Deletes a draft's cached copy unless it is the applied sticker; null does nothing. */
    fun discardFaceStickerDraft(context: Context, image: FilmImage?) {
        // The applied sticker's file is kept, because faceStickerImage still points at its URI.
        if (image == null || image.id == _state.value.faceStickerImage?.id) return
        BitmapLoader.deleteUri(context, image.uri)
    }

    /**
     * The first avatar, at most [maxDim] on its long side, with the faces the stickers are placed
     * on (from its protection mask, so manual strokes count too).
     */
    suspend fun buildFaceStickerPreview(context: Context, s: FilmApplicatorState, maxDim: Int = REVIEW_PREVIEW_MAX_DIM): FilmFaceStickerPreview? {
        val app = remember(context)
        // Returns null when there is no avatar.
        val avatar = s.avatars.firstOrNull() ?: return null
        return withContext(Dispatchers.IO) {
            val bitmap = BitmapLoader.decodeSampledBitmap(app, avatar.uri, maxDim)
            // Protection is forced on and feathering set to 0, so the face bounds come out even
            // when the user has face protection off and stay independent of feather settings.
            val mask = buildAvatarFaceProtectionMaskSafe(app, avatar, bitmap, s.copy(faceProtect = true, faceFeather = 0))
            // A null mask gives an empty face list, not a failure.
            val faces = mask?.let { FilmFaceMaskComposer.protectedRegionBounds(it) }.orEmpty()
            // The mask is recycled once its bounds are taken. The avatar bitmap goes to the
            // caller, who frees it with releaseFaceStickerPreview.
            mask?.let(::safeRecycle)
            FilmFaceStickerPreview(bitmap, faces)
        }
    }

    fun releaseFaceStickerPreview(bitmap: Bitmap?) {
        bitmap?.let(::safeRecycle)
    }

    fun applyFaceStickerConfiguration(
        context: Context,
        image: FilmImage?,
        settings: FilmFaceStickerSettings,
        bounds: FilmStickerContentBounds?,
        overrides: Map<String, Map<Int, FilmFaceStickerSettings>>,
    ) {
        remember(context)
        // Settings and bounds are sanitized before storing; the overrides map, keyed by avatar id
        // as renderTask uses it, is stored as given.
        update {
            it.copy(
                faceStickerImage = image,
                faceStickerSettings = settings.sanitized(),
                faceStickerContentBounds = bounds?.sanitized(),
                faceStickerOverrides = overrides,
            )
        }
    }

    /**
     * faceStickerSettings are kept and the draft's cached file isn't deleted; only the image,
     * overrides and bounds go.
     */
    fun clearFaceSticker() = update { it.copy(faceStickerImage = null, faceStickerOverrides = emptyMap(), faceStickerContentBounds = null) }

    // ── Generation ───────────────────────────────────────────────────────────

    fun setGenerationMode(mode: FilmGenerationMode) = update { it.copy(generationMode = mode) }
    fun setForceAccelerateLargeBatch(enabled: Boolean) = update { it.copy(forceAccelerateLargeBatch = enabled) }
    fun setLargeFileCompatMode(enabled: Boolean) = update { it.copy(largeFileCompatMode = enabled) }

    fun generate(context: Context) {
        val app = remember(context)
        // The state is captured before processing is set, and the run uses this snapshot, so edits
        // made during generation don't affect it.
        val s = _state.value
        // A run already in progress makes this a no-op.
        if (s.processing) return
        if (s.avatars.isEmpty()) {
            update { it.copy(errorMsg = "请先添加头像") }
            return
        }
        // Marked at once, so a second tap can't start another run before this one begins.
        update { it.copy(processing = true) }
        // Rendering runs on Default, the CPU pool, not IO.
        viewModelScope.launch(Dispatchers.Default) { generate(app, s) }
    }

    /**
     * Writes all three progress fields in one atomic update.
     */
    fun setProgress(current: Int, total: Int, phase: String) = update {
        it.copy(progressCurrent = current, progressTotal = total, progressPhase = phase)
    }

    /** Throws when an avatar or watermark source can no longer be read. */
    internal fun validateImageSources(context: Context, s: FilmApplicatorState) {
        // This check is repeated here so a caller that skips generate's own check still fails with
        // the same message.
        if (s.avatars.isEmpty()) throw IllegalStateException("请先添加头像")
        (s.avatars + s.wmImages).forEach { image ->
            BitmapLoader.decodeBounds(context, image.uri) ?: throw IllegalStateException("源图已失效或无法读取，请删除后重新选择")
        }
    }

    internal fun buildRenderTasks(s: FilmApplicatorState): List<FilmRenderTask> {
        // For example, 3 avatars and 2 watermarks without overlay give 6 tasks,
        // (a0,w0),(a0,w1),(a1,w0)…; with overlay on, or with no watermarks, there are 3 tasks.
        val pairs = if (s.wmOverlay || s.wmImages.isEmpty()) {
            s.avatars.map { it to null }
        } else {
            s.avatars.flatMap { avatar -> s.wmImages.map { avatar to it } }
        }
        // The index is the task's position in this list and goes with it to the result file.
        return pairs.mapIndexed { index, (avatar, wm) -> FilmRenderTask(index, avatar, wm) }
    }

    /**
     * Renders every task, in parallel when memory allows. In SMART mode a failed parallel run is
     * rendered again one task at a time, and the notice says so.
     */
    internal suspend fun renderAllTasks(context: Context, s: FilmApplicatorState, canvasW: Int, canvasH: Int): FilmRenderBatch {
        val tasks = buildRenderTasks(s)
        // The number of tasks rendered at once comes from the memory policy, using the task count,
        // face protection, canvas size and mode.
        val parallelism = FilmApplicatorMemoryPolicy.calculateGenerationParallelism(context, tasks.size, s.faceProtect, canvasW, canvasH, s.generationMode)
        val cacheBytes = MemoryPolicies.renderCacheBytes(context)
        // Each of the four layer caches gets a quarter of the render cache budget.
        val frameCache = FilmRenderBitmapCache(cacheBytes / 4)
        val avatarCache = FilmRenderBitmapCache(cacheBytes / 4)
        val watermarkCache = FilmRenderBitmapCache(cacheBytes / 4)
        val stripCache = FilmRenderBitmapCache(cacheBytes / 4)
        // A fresh mask cache per run, so masks never carry over between runs with different
        // settings.
        val faceMaskCache = FilmRenderFaceMaskCache()
        // An atomic counter, because parallel tasks finish on different threads.
        val done = AtomicInteger(0)
        val phase = "生成中"
        setProgress(0, tasks.size, phase)
        suspend fun serial(): List<RenderedFilmResult> = tasks.map { task ->
            renderTaskSerial(context, task, s, canvasW, canvasH, frameCache, avatarCache, watermarkCache, stripCache, faceMaskCache)
                .also { setProgress(done.incrementAndGet(), tasks.size, phase) }
        }
        try {
            // At parallelism 1 or less, no scheduler is made and tasks run in order without a
            // notice.
            if (parallelism <= 1) return FilmRenderBatch(serial(), null)
            // The scheduler is made from the same parallelism; the 0.46f argument is passed
            // straight to MemoryPolicies.
            val scheduler = MemoryPolicies.createScheduler(context, parallelism, 0.46f)
            return try {
                FilmRenderBatch(
                    renderTasksParallel(parallelism, tasks, scheduler, s, canvasW, canvasH, context, frameCache, avatarCache, watermarkCache, stripCache, faceMaskCache) {
                        setProgress(done.incrementAndGet(), tasks.size, phase)
                    },
                    null,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // Outside SMART mode, the failure of the parallel run is passed on to the caller.
                if (s.generationMode != FilmGenerationMode.SMART) throw t
                // After an OutOfMemoryError, a collection is requested before the serial retry.
                if (t is OutOfMemoryError) System.gc()
                AppUtils.logError("film_applicator", "加速生成失败，回退到稳定模式", null, t)
                // Progress restarts at 0 and any output of the parallel attempt is discarded. The
                // caches are not cleared, so bitmaps loaded in that attempt may be reused by the
                // retry.
                done.set(0)
                setProgress(0, tasks.size, phase)
                FilmRenderBatch(serial(), "加速生成遇到异常，已自动回退到稳定模式完成")
            }
        } finally {
            // Runs on success, failure and cancellation, so no cached bitmap outlives the run.
            frameCache.clear()
            avatarCache.clear()
            watermarkCache.clear()
            stripCache.clear()
            faceMaskCache.clear()
        }
    }

    /**
     * Passes 3 canvas-sized units with face protection and 2 without, plus a fixed 8 MiB
     * (8×1024×1024 bytes), labelled by task index.
     */
    internal fun estimateRenderTaskMemory(task: FilmRenderTask, params: FilmApplicatorState, canvasW: Int, canvasH: Int): MemoryEstimate =
        MemoryPolicies.estimate(canvasW, canvasH, if (params.faceProtect) 3 else 2, 8L * 1024L * 1024L, "film-render-${task.index}")

    /** The frame and the strip as images (source, preview, size), or null when none is set. */
    private val FilmApplicatorState.frameImage: FilmImage?
        get() = frameSourceUri?.let { uri -> frameBitmap?.let { FilmImage("frame", uri, it, frameSourceWidth, frameSourceHeight) } }

    private val FilmApplicatorState.stripImage: FilmImage?
        get() = stripSourceUri?.let { uri -> stripBitmap?.let { FilmImage("strip", uri, it, stripSourceWidth, stripSourceHeight) } }

    /**
     * Loads the layers from the caches, applies the avatar effect and the face mask, composes,
     * stores the result and makes its thumbnail. Every lease is handed back, whatever happens.
     */
    internal suspend fun renderTask(
        context: Context,
        task: FilmRenderTask,
        params: FilmApplicatorState,
        canvasW: Int,
        canvasH: Int,
        frameCache: FilmRenderBitmapCache,
        avatarCache: FilmRenderBitmapCache,
        watermarkCache: FilmRenderBitmapCache,
        stripCache: FilmRenderBitmapCache,
        faceMaskCache: FilmRenderFaceMaskCache,
    ): RenderedFilmResult {
        // Every lease is added as soon as it is obtained, so the finally block closes the ones
        // already taken even when a later step throws.
        val leases = mutableListOf<AutoCloseable>()
        try {
            // The larger canvas side, capped at 4096. For example, 3000×5000 gives 4096.
            val maxDim = max(canvasW, canvasH).coerceAtMost(RENDER_MAX_DIM)
            val avatarDim = FilmApplicatorRenderer.calculateAvatarDecodeMaxDim(task.avatar, params, canvasW, canvasH, maxDim)
            val avatar = avatarCache.get(context, task.avatar, avatarDim).also { leases += it }.reference.bitmap
            // With no avatar effect, the base is the plain avatar bitmap.
            val avatarBase = avatarCache.getAvatarEffect(task.avatar, avatar, params)?.also { leases += it }?.reference?.bitmap ?: avatar
            val frame = params.frameImage?.let { frameCache.get(context, it, maxDim).also { lease -> leases += lease }.reference.bitmap }
            val strip = params.stripImage?.let { stripCache.get(context, it, maxDim).also { lease -> leases += lease }.reference.bitmap }
            // The mask is keyed by avatar id only, so with several watermarks the first task for
            // an avatar builds it and its other tasks reuse it. It is built from the avatar
            // bitmap, not the effect result.
            val faceMask = faceMaskCache.getOrBuild(task.avatar.id) { renderTaskFaceMask(context, task, avatar, params) }
            // Each watermark load adds its own lease to the same list.
            suspend fun watermark(image: FilmImage): Bitmap {
                val dim = FilmApplicatorRenderer.calculateWatermarkDecodeMaxDim(image, params, canvasW, canvasH, maxDim)
                return watermarkCache.get(context, image, dim).also { leases += it }.reference.bitmap
            }
            // In overlay mode, every watermark is loaded for each task and composed together.
            val out = if (params.wmOverlay) {
                FilmApplicatorRenderer.composeLayersMultiWm(
                    canvasW, canvasH, avatar, avatarBase, params.wmImages, params.wmImages.map { watermark(it) },
                    frame, faceMask, strip, params, faceStickerOverrideKey = task.avatar.id,
                )
            } else {
                FilmApplicatorRenderer.composeLayers(
                    canvasW, canvasH, avatar, avatarBase, task.watermark?.let { watermark(it) },
                    frame, faceMask, strip, params, faceStickerOverrideKey = task.avatar.id,
                )
            }
            try {
                // The result is written under the task index with the chosen format, quality and
                // large-file mode.
                val file = FilmApplicatorResultStore.writeResult(context, task.index, out, params.exportFormat, params.exportQuality, params.largeFileCompatMode)
                return RenderedFilmResult(task.index, file, ManualCompositionViewModel.createThumbnail(out, THUMBNAIL_SIZE))
            } finally {
                // The composed bitmap is recycled after the file and thumbnail are made, even when
                // writing throws.
                safeRecycle(out)
            }
        } finally {
            // Leases are closed only after the output is recycled, so the layer bitmaps stay valid
            // during composing and writing.
            leases.forEach { it.close() }
        }
    }

    // ── Results ──────────────────────────────────────────────────────────────

    /**
     * Shows result [index] in full (at most 2048 px); -1 or an index past the list closes the
     * preview. The bitmap shown before is released once the new one is in the state.
     */
    fun setPreviewIndex(index: Int) {
        // The old bitmap is read before the state changes, so it can be released after the state
        // no longer refers to it.
        val previous = _state.value.previewFullBitmap
        val result = _state.value.resultFiles.getOrNull(index)
        if (result == null) {
            update { it.copy(previewIndex = -1, previewFullBitmap = null) }
            previous?.let(::safeRecycle)
            return
        }
        // The bitmap is cleared from the state before recycling, so the UI never holds a recycled
        // bitmap.
        update { it.copy(previewIndex = index, previewFullBitmap = null) }
        previous?.let(::safeRecycle)
        viewModelScope.launch(Dispatchers.IO) {
            // A failed load gives null, and the preview stays empty.
            val full = runCatching { FilmApplicatorResultStore.loadPreview(result, PREVIEW_MAX_DIM) }.getOrNull()
            // Guards against late loads. If the user taps 2 and then 5, and the load for 2
            // finishes last, it no longer matches and is recycled.
            if (_state.value.previewIndex == index && _state.value.resultFiles.getOrNull(index) == result) {
                update { it.copy(previewFullBitmap = full) }
            } else {
                full?.let(::safeRecycle)
            }
        }
    }

    /** Indices outside the results are ignored. */
    fun toggleResultSelection(index: Int) = update { s ->
        if (index !in s.resultFiles.indices) s
        else s.copy(selectedIndices = if (index in s.selectedIndices) s.selectedIndices - index else s.selectedIndices + index)
    }

    /**
     * Selects every valid index, e.g. 0..9 for 10 results.
     */
    fun selectAllResults() = update { it.copy(selectedIndices = it.resultFiles.indices.toSet()) }

    fun clearResultSelection() = update { it.copy(selectedIndices = emptySet()) }

    fun clearResults(context: Context) {
        // The stored files are deleted before the list is emptied.
        FilmApplicatorResultStore.clear(context)
        update {
            it.copy(resultFiles = emptyList(), resultThumbnails = emptyList(), selectedIndices = emptySet(), previewIndex = -1, previewFullBitmap = null, saved = false)
        }
    }

    // ── Export ───────────────────────────────────────────────────────────────

    fun setExportMode(mode: ExportMode) = update { it.copy(exportMode = mode, saved = false) }
    /**
     * Changing the prefix resets saved, since the next save writes different names.
     */
    fun setExportPrefix(prefix: String) = update { it.copy(exportPrefix = prefix, saved = false) }
    fun setExportFormat(format: FilmExportFormat) = update { it.copy(exportFormat = format) }
    /**
     * Clamped, for example 0 becomes 1 and 150 becomes 100.
     */
    fun setExportQuality(value: Int) = update { it.copy(exportQuality = value.coerceIn(1, 100)) }

    /** The selected results in list order, or all of them when none is selected. */
    private fun resultsToExport(s: FilmApplicatorState): List<FilmResultFile> =
        if (s.selectedIndices.isEmpty()) s.resultFiles else s.selectedIndices.sorted().mapNotNull { s.resultFiles.getOrNull(it) }

    /**
     * Runs one export job: the licence gate comes first (inside [job] for saving, here for
     * sharing), usage is reported after success, and any failure lands in errorMsg.
     */
    private fun export(context: Context, label: String, gate: Boolean, job: suspend (Context, List<FilmResultFile>, FilmApplicatorState) -> Boolean) {
        val app = remember(context)
        // The state and file list are taken at call time; a selection change during the job
        // doesn't affect it.
        val s = _state.value
        val files = resultsToExport(s)
        // An empty list, or a job already running, returns silently with no error.
        if (files.isEmpty() || s.processing) return
        viewModelScope.launch(Dispatchers.IO) {
            update { it.copy(processing = true, saved = false, errorMsg = null) }
            try {
                // Only sharing passes gate as true; a failed check lands in the catch below like
                // any other error.
                if (gate) ExportPreconditions.check(app)
                val saved = job(app, files, s)
                // saved holds the job's result and progress is reset for the next job.
                update { it.copy(processing = false, saved = saved, progressCurrent = 0, progressTotal = 0, progressPhase = "") }
                // Usage is reported only after the job returns without throwing, which includes
                // share returning false.
                reportUsageSafely()
            } catch (e: CancellationException) {
                // processing is reset on cancellation before rethrowing, so the screen isn't left
                // locked.
                update { it.copy(processing = false) }
                throw e
            } catch (e: Exception) {
                AppUtils.logError("film_applicator", label, null, e)
                update { it.copy(processing = false, errorMsg = AppUtils.errorMessage(label, e), progressCurrent = 0, progressTotal = 0, progressPhase = "") }
            }
        }
    }

    fun save(context: Context, zipFileName: String? = null) = export(context, "保存失败", gate = false) { app, files, s ->
        val result = FilmApplicatorFileExporter.saveResults(app, files, s.exportMode, s.exportPrefix, zipFileName.orEmpty(), ::setProgress)
        // A partial save shows the count and the joined failures, e.g. "已保存 8/10 张：…", and saved
        // stays false.
        if (!result.complete) update { it.copy(errorMsg = "已保存 ${result.successCount}/${result.totalCount} 张：" + result.failures.joinToString("；")) }
        result.complete
    }

    /**
     * Sharing returns false, so a share never marks the results as saved.
     */
    fun share(context: Context) = export(context, "分享失败", gate = true) { app, files, _ ->
        FilmApplicatorFileExporter.shareResults(app, files)
        false
    }

    /**
     * A null name is passed as an empty string; the exporter receives the export prefix too.
     */
    fun shareAsZip(context: Context, zipFileName: String? = null) = export(context, "分享压缩包失败", gate = true) { app, files, s ->
        FilmApplicatorFileExporter.shareResultsAsZip(app, files, s.exportPrefix, zipFileName.orEmpty())
        false
    }

    // Usage reporting failures are only logged, never shown to the user.
    private suspend fun reportUsageSafely() {
        // Only reportUse is wrapped; recordUsage runs outside the try.
        LicenseManager.recordUsage(FEATURE_KEY)
        try {
            LicenseManager.reportUse(FEATURE_KEY)
        } catch (e: Throwable) {
            AppUtils.logError("film_applicator", "贴膜机使用上报失败", null, e)
        }
    }

    // ── Config (.xttmj) ──────────────────────────────────────────────────────

    /** Full-size pixels of a layer for the config; its thumbnail when the source is gone. */
    private fun sourceBitmap(image: FilmImage): Bitmap =
        lastContext?.let { runCatching { BitmapLoader.decodeSampledBitmap(it, image.uri, RENDER_MAX_DIM) }.getOrNull() } ?: image.thumbnail

    /**
     * Everything but the avatars: layers, watermarks, sticker and settings.
     */
    fun buildSourceExport(): FilmApplicatorSourceExport {
        // One snapshot is used for the whole config. Each layer is decoded again at up to 4096 px,
        // so this runs on a background thread in exportSourceFileToDevice.
        val s = _state.value
        // Enums are stored by name. Overlay settings are stored by watermark position rather than
        // id, because importConfig gives each image a new id.
        val config = FilmApplicatorConfig(
            faceStickerBitmap = s.faceStickerImage?.let(::sourceBitmap),
            faceStickerSettings = s.faceStickerSettings,
            faceStickerContentBounds = s.faceStickerContentBounds,
            frameBitmap = s.frameImage?.let(::sourceBitmap),
            watermarks = s.wmImages.map(::sourceBitmap),
            stripBitmap = s.stripImage?.let(::sourceBitmap),
            avatarBlendMode = s.avatarBlendMode,
            avatarBlurMode = s.avatarBlurMode.name,
            avatarBlurRadius = s.avatarBlurRadius,
            avatarGrainStrength = s.avatarGrainStrength,
            wmBlendMode = s.wmBlendMode,
            wmOpacity = s.wmOpacity,
            avatarScale = s.avatarScale,
            avatarOffsetX = s.avatarOffsetX,
            avatarOffsetY = s.avatarOffsetY,
            wmScale = s.wmScale,
            wmOffsetX = s.wmOffsetX,
            wmOffsetY = s.wmOffsetY,
            stripBlendMode = s.stripBlendMode,
            stripOpacity = s.stripOpacity,
            stripScale = s.stripScale,
            stripOffsetX = s.stripOffsetX,
            stripOffsetY = s.stripOffsetY,
            stripBlurRadius = s.stripBlurRadius,
            faceProtect = s.faceProtect,
            faceMatchMode = s.faceMatchMode.name,
            faceMargin = s.faceMargin,
            faceFeather = s.faceFeather,
            faceFeatherStrength = s.faceFeatherStrength,
            wmOverlay = s.wmOverlay,
            wmOverlaySettings = s.wmImages.mapIndexedNotNull { index, image ->
                s.wmOverlaySettings[image.id]?.let { FilmApplicatorOverlayConfig(index, it.blendMode, it.opacity) }
            },
            generationMode = s.generationMode.name,
            forceAccelerateLargeBatch = s.forceAccelerateLargeBatch,
            exportMode = s.exportMode.name,
        )
        // The file name carries the current time in milliseconds, so repeated exports don't share
        // a name.
        return FilmApplicatorSourceExport(
            fileName = "film_applicator_${System.currentTimeMillis()}.$SOURCE_FILE_EXTENSION",
            bytes = AppUtils.toBytes(FilmApplicatorConfigCodec.encode(config)),
            mimeType = SOURCE_FILE_MIME_TYPE,
        )
    }

    fun exportSourceFileToDevice(context: Context) {
        remember(context)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Built inside the IO coroutine, because building decodes every layer.
                val export = buildSourceExport()
                MediaExport.saveBytes(context, export.bytes, export.fileName, export.mimeType)
            } catch (e: Exception) {
                AppUtils.logError("film_applicator", "导出配置失败", null, e)
                update { it.copy(errorMsg = AppUtils.errorMessage("导出配置失败", e)) }
            }
        }
    }

    /** A config bitmap written into the source cache, so it is used like a picked image. */
    private fun imageFromBitmap(context: Context, bitmap: Bitmap, prefix: String, thumbnailSize: Int): FilmImage {
        // mkdirs makes the folder on first use and does nothing when it already exists.
        val folder = File(context.cacheDir, SOURCE_CACHE_DIR).apply { mkdirs() }
        val file = File(folder, "${prefix}_${UUID.randomUUID()}.png")
        // PNG is lossless, so the quality value 100 has no effect on the output.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val thumbnail = ManualCompositionViewModel.createThumbnail(bitmap, thumbnailSize)
        // A fresh random id, so imported images never clash with ids already in the state.
        return FilmImage(UUID.randomUUID().toString(), Uri.fromFile(file), thumbnail, bitmap.width, bitmap.height)
    }

    /**
     * Replaces the layers, watermarks, sticker and settings with the imported ones; the avatars
     * and the results stay.
     */
    fun importConfig(context: Context, uri: Uri) {
        val app = remember(context)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // An unopenable URI gives a null stream; error() then throws and the catch below
                // reports it.
                val json = app.contentResolver.openInputStream(uri)?.use { AppUtils.bytesToText(it.readBytes()) } ?: error("无法读取配置文件")
                val c = FilmApplicatorConfigCodec.decode(json)
                // Every bitmap is written to the cache before the state changes, so a failure here
                // leaves the state as it was.
                val watermarks = c.watermarks.map { imageFromBitmap(app, it, "wm", THUMBNAIL_SIZE) }
                val frame = c.frameBitmap?.let { imageFromBitmap(app, it, "frame", LAYER_PREVIEW_SIZE) }
                val strip = c.stripBitmap?.let { imageFromBitmap(app, it, "strip", LAYER_PREVIEW_SIZE) }
                val sticker = c.faceStickerBitmap?.let { imageFromBitmap(app, it, "sticker", STICKER_SIZE) }
                // Cleared because the imported mode and margin may differ from the current ones.
                avatarFaceMaskCache.clear()
                // Unknown enum names keep the current value. An overlay setting whose index has no
                // watermark is dropped, and only NO_FACE reviews survive, as in setFaceMatchMode.
                update { s ->
                    s.copy(
                        faceStickerImage = sticker,
                        faceStickerSettings = c.faceStickerSettings,
                        faceStickerContentBounds = c.faceStickerContentBounds,
                        frameBitmap = frame?.thumbnail, frameSourceUri = frame?.uri,
                        frameSourceWidth = frame?.width ?: 0, frameSourceHeight = frame?.height ?: 0,
                        stripBitmap = strip?.thumbnail, stripSourceUri = strip?.uri,
                        stripSourceWidth = strip?.width ?: 0, stripSourceHeight = strip?.height ?: 0,
                        wmImages = watermarks,
                        avatarBlendMode = c.avatarBlendMode,
                        avatarBlurMode = FilmAvatarBlurMode.fromName(c.avatarBlurMode),
                        avatarBlurRadius = c.avatarBlurRadius,
                        avatarGrainStrength = c.avatarGrainStrength,
                        wmBlendMode = c.wmBlendMode,
                        wmOpacity = c.wmOpacity,
                        avatarScale = c.avatarScale, avatarOffsetX = c.avatarOffsetX, avatarOffsetY = c.avatarOffsetY,
                        wmScale = c.wmScale, wmOffsetX = c.wmOffsetX, wmOffsetY = c.wmOffsetY,
                        stripBlendMode = c.stripBlendMode, stripOpacity = c.stripOpacity, stripScale = c.stripScale,
                        stripOffsetX = c.stripOffsetX, stripOffsetY = c.stripOffsetY, stripBlurRadius = c.stripBlurRadius,
                        faceProtect = c.faceProtect,
                        faceMatchMode = FilmFaceMatchMode.entries.firstOrNull { it.name == c.faceMatchMode } ?: s.faceMatchMode,
                        faceMargin = c.faceMargin,
                        faceFeather = c.faceFeather,
                        faceFeatherStrength = c.faceFeatherStrength,
                        wmOverlay = c.wmOverlay,
                        wmOverlaySettings = c.wmOverlaySettings.mapNotNull { o ->
                            watermarks.getOrNull(o.index)?.let { it.id to WatermarkOverlaySetting(o.blendMode, o.opacity) }
                        }.toMap(),
                        generationMode = FilmGenerationMode.entries.firstOrNull { it.name == c.generationMode } ?: s.generationMode,
                        forceAccelerateLargeBatch = c.forceAccelerateLargeBatch,
                        exportMode = ExportMode.entries.firstOrNull { it.name == c.exportMode } ?: s.exportMode,
                        avatarFaceReviews = s.avatarFaceReviews.filterValues { it.status == FaceReviewStatus.NO_FACE },
                        errorMsg = null,
                    )
                }
            } catch (e: Exception) {
                AppUtils.logError("film_applicator", "导入配置失败", null, e)
                update { it.copy(errorMsg = AppUtils.errorMessage("导入配置失败", e)) }
            }
        }
    }

    // ── Clearing ─────────────────────────────────────────────────────────────

    /**
     * Drops every image, sticker, review and result; the layer and export settings stay.
     */
    fun clearLoadedContent(context: Context) {
        // Result files are deleted and the mask cache emptied before the state is reset.
        FilmApplicatorResultStore.clear(context)
        avatarFaceMaskCache.clear()
        val previous = _state.value.previewFullBitmap
        update {
            it.copy(
                avatars = emptyList(), wmImages = emptyList(),
                frameBitmap = null, frameSourceUri = null, frameSourceWidth = 0, frameSourceHeight = 0,
                stripBitmap = null, stripSourceUri = null, stripSourceWidth = 0, stripSourceHeight = 0,
                faceStickerImage = null, faceStickerOverrides = emptyMap(), faceStickerContentBounds = null,
                avatarFaceReviews = emptyMap(), avatarManualFacePoints = emptyMap(), reviewingAvatarId = null,
                wmOverlaySettings = emptyMap(),
                resultFiles = emptyList(), resultThumbnails = emptyList(), selectedIndices = emptySet(),
                previewIndex = -1, previewFullBitmap = null, saved = false, errorMsg = null, noticeMsg = null,
            )
        }
        // Recycled only after the state stops referring to it, as in setPreviewIndex.
        previous?.let(::safeRecycle)
    }

    fun clearError() = update { it.copy(errorMsg = null) }

    fun clearNotice() = update { it.copy(noticeMsg = null) }
}
