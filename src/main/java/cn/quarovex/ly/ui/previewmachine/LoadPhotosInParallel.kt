/*
 * Starts one IO async load per URI in the given scope and waits for all of them. Results keep the
 * order of uris, concurrency is capped by the semaphore, and awaitAll throws on the first failure.
 */
package cn.quarovex.ly.ui.previewmachine

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

internal suspend fun loadPhotosInParallel(
    scope: CoroutineScope,
    uris: List<Uri>,
    semaphore: Semaphore,
    context: Context,
    prefix: String
): List<PhotoImage> = uris.map { uri ->
    scope.async(Dispatchers.IO) {
        loadPhotoItem(semaphore, context, uri, prefix)
    }
}.awaitAll().toList()
