/*
 * Loads user-picked image URIs into FilmImage records in parallel on the IO dispatcher. Each URI
 * is first copied into a cache subdirectory through BitmapLoader, and that cached URI is then read
 * for its full size and a thumbnail. A semaphore sized by the memory policy limits how many loads
 * run at once.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.content.Context
import android.net.Uri
import cn.quarovex.ly.util.BitmapLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.UUID

/**
 * 负责把用户选择的媒体 URI 转成小分辨率胶片图层。
 */
object FilmImageLoader {
    // 导入源文件的缓存子目录。
    private const val FILM_SOURCE_CACHE_DIR = "uri_cache/film_applicator"

    /**
     * 批量加载图片为胶片缩略图图层。
     * @param uris 图片 URI 列表
     * @param thumbnailSize 缩略图最大边长
     * @return 成功加载的胶片图片列表
     */
    suspend fun loadImages(
        context: Context,
        uris: List<Uri>,
        prefix: String,
        thumbnailSize: Int
    ): List<FilmImage> {
        // 按内存策略限制导入并发。
        val parallelism = FilmApplicatorMemoryPolicy.calculateImportParallelism(context, uris.size)
        // With a parallelism of 2 and five URIs, at most two loads run together while the other
        // three wait for a permit.
        val semaphore = Semaphore(parallelism)

        return coroutineScope {
            // Results keep the order of uris, and failed entries are removed only after every load
            // has finished.
            uris.map { uri ->
                async(Dispatchers.IO) {
                    semaphore.withPermit {
                        // Any failure, including missing bounds, becomes null, so one bad URI does
                        // not cancel the others.
                        runCatching {
                            val effectiveUri = BitmapLoader.cacheUri(
                                context,
                                uri,
                                prefix,
                                FILM_SOURCE_CACHE_DIR,
                                true,
                            )

                            // 先读原始尺寸，再生成缩略图。
                            val bounds = BitmapLoader.decodeBounds(context, effectiveUri)
                                ?: throw IllegalArgumentException("Cannot decode bitmap bounds from $effectiveUri")
                            // width and height come from the source bounds, not from the
                            // thumbnail.
                            FilmImage(
                                id = UUID.randomUUID().toString(),
                                uri = effectiveUri,
                                thumbnail = BitmapLoader.loadThumbnail(context, effectiveUri, thumbnailSize),
                                width = bounds.first,
                                height = bounds.second
                            )
                        }.getOrNull()
                    }
                }
            }.awaitAll().filterNotNull()
        }
    }
}
