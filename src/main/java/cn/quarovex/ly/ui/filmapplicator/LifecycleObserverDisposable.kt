/*
 * Lets a DisposableEffect return a lifecycle observer cleanup; dispose detaches the observer from
 * the owner's lifecycle.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
  private val lifecycleOwner: LifecycleOwner,
  private val observer: LifecycleObserver,
) : DisposableEffectResult {
  override fun dispose() {
    lifecycleOwner.lifecycle
      .removeObserver(observer)
  }
}
