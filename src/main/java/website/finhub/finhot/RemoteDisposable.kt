/*
 * Effect cleanup that removes the given observer from the given lifecycle when the effect is
 * disposed, so that observer stops receiving events.
 */
package website.finhub.finhot

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class RemoteDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
