/*
 * Turns a single fit handle into a one-element list so single-fit delete actions can reuse the
 * bulk delete callback.
 */
package ixlavik.ui

import ixlavik.storage.FitHandle

internal class FitDeleteAction(private val onDeleteFits: (Collection<FitHandle>) -> Unit) : (FitHandle) -> Unit {
    override fun invoke(fitHandle: FitHandle) {
        onDeleteFits(listOf(fitHandle))
    }
}
