/*
 * Sizes memory-heavy film work from the app's heap classes, which it reads from ActivityManager.
 * It estimates the peak MB of one task from the canvas pixel count, then uses that to attach a
 * size notice to a render canvas and to cap parallelism for generation, file saving and import.
 * Each parallelism calculator returns 1 when one or fewer tasks are requested. Otherwise it takes
 * the minimum of the request, a processor count of at least 2 and a cap chosen by memory class or
 * mode. The two generation calculators share one budget: a fraction of performanceClassMb divided
 * by the task estimate.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.app.ActivityManager
import android.content.Context
import kotlin.math.max
import kotlin.math.min

internal object FilmApplicatorMemoryPolicy {
    /**
     * Memory-class thresholds in MB. Comparisons use <=, so a class of exactly 256 counts as low
     * and exactly 384 as mid.
     */
    const val LOW_MEMORY_CLASS_MB = 256
    const val MID_MEMORY_CLASS_MB = 384
    const val HIGH_MEMORY_CLASS_MB = 512
    const val VERY_HIGH_MEMORY_CLASS_MB = 1024

    private const val MB = 1024L * 1024L
    private const val BYTES_PER_ARGB_PIXEL = 4L
    /**
     * Fractions of performanceClassMb: 0.72 is the canvas notice limit, and the other three are
     * parallel generation budgets.
     */
    private const val MAX_FILM_MEMORY_FRACTION = 0.72f
    private const val LOW_MEMORY_PARALLEL_MEMORY_FRACTION = 0.48f
    private const val STABLE_PARALLEL_MEMORY_FRACTION = 0.50f
    private const val ACCELERATED_PARALLEL_MEMORY_FRACTION = 0.78f
    private const val MODERATE_CANVAS_PIXEL_THRESHOLD = 6_000_000L
    private const val MAX_STABLE_NORMAL_PARALLELISM = 3
    private const val MAX_STABLE_FACE_PROTECT_PARALLELISM = 2
    private const val LOW_MEMORY_STABLE_NORMAL_PARALLELISM = 2
    private const val LOW_MEMORY_STABLE_FACE_PROTECT_PARALLELISM = 1
    private const val MAX_ACCELERATED_NORMAL_PARALLELISM = 8
    private const val MAX_ACCELERATED_FACE_PROTECT_PARALLELISM = 4
    private const val LOW_MEMORY_ACCELERATED_NORMAL_PARALLELISM = 3
    private const val LOW_MEMORY_ACCELERATED_FACE_PROTECT_PARALLELISM = 2
    private const val MAX_IMPORT_PARALLELISM = 4

    fun getMemoryProfile(context: Context): FilmMemoryProfile {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // When the ActivityManager service is unavailable, the runtime's max heap in MB stands in,
        // and largeMemoryClass then equals memoryClass.
        val memoryClass = activityManager?.memoryClass ?: (Runtime.getRuntime().maxMemory() / MB).toInt()
        val largeMemoryClass = activityManager?.largeMemoryClass ?: memoryClass
        return FilmMemoryProfile(memoryClass, largeMemoryClass)
    }

    fun resolveRenderCanvas(context: Context, params: FilmApplicatorState): FilmRenderCanvas {
        // Dimensions come from the frame source when positive, otherwise from the first avatar;
        // first() throws if avatars is empty and no frame size is set.
        val size = params.frameSourceWidth.takeIf { it > 0 } ?: params.avatars.first().width
        val height = params.frameSourceHeight.takeIf { it > 0 } ?: params.avatars.first().height
        val profile = getMemoryProfile(context)
        val fullCanvasMb = estimatePeakTaskMb(size.toLong() * height, params.faceProtect)
        // Example: performanceClassMb 512 allows 368 MB, while a 4000x3000 canvas estimates 45 MB,
        // giving 90 MB or 135 MB with face protection, so no notice is attached.
        val allowedMb = max(1, (profile.performanceClassMb * MAX_FILM_MEMORY_FRACTION).toInt())
        // A canvas whose peak estimate exceeds the budget carries a notice for the user.
        return if (fullCanvasMb > allowedMb) {
            FilmRenderCanvas(size, height, "成品尺寸较大（单张约 ${fullCanvasMb}MB，建议不超过 ${allowedMb}MB），生成可能较慢")
        } else {
            FilmRenderCanvas(size, height)
        }
    }

    fun calculateGenerationParallelism(
            context: Context,
            requested: Int,
            faceProtect: Boolean,
            width: Int,
            height: Int,
            generationMode: FilmGenerationMode
    ): Int {
        if (requested <= 1) {
            return 1
        }
        val available = max(2, Runtime.getRuntime().availableProcessors())
        val profile = getMemoryProfile(context)
        val pixels = width.toLong() * height.toLong()
        val taskMb = estimatePeakTaskMb(pixels, faceProtect)
        // SMART uses the largest fraction whatever the memory class; other modes use 0.48 at or
        // below 256 MB and 0.50 above it.
        val fraction = if (generationMode == FilmGenerationMode.SMART) {
            ACCELERATED_PARALLEL_MEMORY_FRACTION
        } else if (profile.memoryClassMb <= LOW_MEMORY_CLASS_MB) {
            LOW_MEMORY_PARALLEL_MEMORY_FRACTION
        } else {
            STABLE_PARALLEL_MEMORY_FRACTION
        }
        val usableMb = max(1, (profile.performanceClassMb * fraction).toInt())
        // Integer division floors the result. Example: 512 MB at 0.50 gives 256 usable MB, and a
        // 90 MB task then allows 2 tasks. The result is never below 1.
        val memoryParallelism = max(1, usableMb / max(1, taskMb))
        // The fixed cap depends on mode, face protection and whether memoryClassMb is at or below
        // 256.
        val processorCap = if (generationMode == FilmGenerationMode.SMART) {
            if (faceProtect) {
                if (profile.memoryClassMb <= LOW_MEMORY_CLASS_MB) {
                    LOW_MEMORY_ACCELERATED_FACE_PROTECT_PARALLELISM
                } else {
                    MAX_ACCELERATED_FACE_PROTECT_PARALLELISM
                }
            } else if (profile.memoryClassMb <= LOW_MEMORY_CLASS_MB) {
                LOW_MEMORY_ACCELERATED_NORMAL_PARALLELISM
            } else {
                MAX_ACCELERATED_NORMAL_PARALLELISM
            }
        } else if (faceProtect) {
            if (profile.memoryClassMb <= LOW_MEMORY_CLASS_MB) {
                LOW_MEMORY_STABLE_FACE_PROTECT_PARALLELISM
            } else {
                MAX_STABLE_FACE_PROTECT_PARALLELISM
            }
        } else if (profile.memoryClassMb <= LOW_MEMORY_CLASS_MB) {
            LOW_MEMORY_STABLE_NORMAL_PARALLELISM
        } else {
            MAX_STABLE_NORMAL_PARALLELISM
        }
        // SAFE mode on a moderate canvas is held at two parallel tasks
        val balanced = if (generationMode == FilmGenerationMode.SMART && memoryParallelism >= 2 ||
                generationMode != FilmGenerationMode.SAFE || memoryParallelism < 2 || pixels > MODERATE_CANVAS_PIXEL_THRESHOLD) {
            memoryParallelism
        } else {
            // Reached only when the mode is SAFE, memoryParallelism is at least 2 and the canvas
            // has at most 6,000,000 pixels, so a larger memory allowance is cut to 2.
            2
        }
        // Example: requested 6, 8 processors, stable non-face cap 3 and balanced 2 give 2.
        return max(1, min(requested, min(min(available, processorCap), balanced)))
    }

    fun calculateFileSaveParallelism(context: Context, requested: Int): Int {
        if (requested <= 1) {
            return 1
        }
        val profile = getMemoryProfile(context)
        val memoryCap = when {
            // Caps of 2, 3 and 4 step up at the 256 and 384 MB classes and are then limited by the
            // processor count.
            profile.memoryClassMb <= LOW_MEMORY_CLASS_MB -> 2
            profile.memoryClassMb <= MID_MEMORY_CLASS_MB -> 3
            else -> 4
        }
        val processorCap = max(2, Runtime.getRuntime().availableProcessors())
        return max(1, min(requested, min(memoryCap, processorCap)))
    }

    fun calculateImportParallelism(context: Context, requested: Int): Int {
        if (requested <= 1) {
            return 1
        }
        val profile = getMemoryProfile(context)
        val memoryCap = when {
            profile.memoryClassMb <= LOW_MEMORY_CLASS_MB -> 1
            profile.memoryClassMb <= MID_MEMORY_CLASS_MB -> 2
            // Above the 384 MB class, 4 imports need performanceClassMb of at least 512; otherwise
            // the cap is 3. At or below 256 MB only one import runs.
            profile.performanceClassMb >= HIGH_MEMORY_CLASS_MB -> MAX_IMPORT_PARALLELISM
            else -> 3
        }
        return max(1, min(requested, min(max(2, Runtime.getRuntime().availableProcessors()), memoryCap)))
    }

    /**
     * Uses the same budget and mode caps as calculateGenerationParallelism but from a given
     * profile, without Context. It has no processor limit and no SAFE balancing step, so it can
     * exceed both.
     */
    fun estimateGenerationParallelism(
            memoryProfile: FilmMemoryProfile,
            requested: Int,
            faceProtect: Boolean,
            width: Int,
            height: Int,
            generationMode: FilmGenerationMode
    ): Int {
        if (requested <= 1) {
            return 1
        }
        val taskMb = estimatePeakTaskMb(width.toLong() * height.toLong(), faceProtect)
        val fraction = if (generationMode == FilmGenerationMode.SMART) {
            ACCELERATED_PARALLEL_MEMORY_FRACTION
        } else if (memoryProfile.memoryClassMb <= LOW_MEMORY_CLASS_MB) {
            LOW_MEMORY_PARALLEL_MEMORY_FRACTION
        } else {
            STABLE_PARALLEL_MEMORY_FRACTION
        }
        val usableMb = max(1, (memoryProfile.performanceClassMb * fraction).toInt())
        val memoryParallelism = max(1, usableMb / max(1, taskMb))
        val selected = when {
            generationMode == FilmGenerationMode.SMART && faceProtect -> {
                if (memoryProfile.memoryClassMb <= LOW_MEMORY_CLASS_MB) {
                    LOW_MEMORY_ACCELERATED_FACE_PROTECT_PARALLELISM
                } else {
                    MAX_ACCELERATED_FACE_PROTECT_PARALLELISM
                }
            }
            generationMode == FilmGenerationMode.SMART -> {
                if (memoryProfile.memoryClassMb <= LOW_MEMORY_CLASS_MB) {
                    LOW_MEMORY_ACCELERATED_NORMAL_PARALLELISM
                } else {
                    MAX_ACCELERATED_NORMAL_PARALLELISM
                }
            }
            faceProtect && memoryProfile.memoryClassMb <= LOW_MEMORY_CLASS_MB -> 1
            faceProtect -> MAX_STABLE_FACE_PROTECT_PARALLELISM
            memoryProfile.memoryClassMb <= LOW_MEMORY_CLASS_MB -> LOW_MEMORY_STABLE_NORMAL_PARALLELISM
            else -> MAX_STABLE_NORMAL_PARALLELISM
        }
        return max(1, min(requested, min(memoryParallelism, selected)))
    }

    // Peak memory of one task: the ARGB canvas size (at least 1 MB), tripled with face protection, else doubled
    private fun estimatePeakTaskMb(pixels: Long, faceProtect: Boolean): Int {
        val multiplier = if (faceProtect) 3L else 2L
        // Integer division floors before the 1 MB minimum. Example: 1920x1080 is 8,294,400 bytes,
        // which gives 7 MB, then 14 MB, or 21 MB with face protection.
        val estimatedCanvasMb = (pixels * BYTES_PER_ARGB_PIXEL / MB).toInt().coerceAtLeast(1).toLong()
        return (estimatedCanvasMb * multiplier).toInt()
    }
}
