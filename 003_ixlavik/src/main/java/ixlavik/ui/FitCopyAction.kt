/*
 * Adapts a fit copier into a single-handle action by forwarding each handle to it.
 */
package ixlavik.ui

import ixlavik.storage.FitHandle

internal class FitCopyAction(private val fitCopier: FitCopier) : (FitHandle) -> Unit {
    override fun invoke(fitHandle: FitHandle) {
        fitCopier.copy(fitHandle)
    }
}
