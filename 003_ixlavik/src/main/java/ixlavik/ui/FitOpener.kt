package ixlavik.ui

import ixlavik.storage.FitHandle

interface FitOpener {

    val canOpenFitsInCurrentWindow: Boolean

    /**
     * Open a new fit within the current window.
     */
    fun openFitInCurrentWindow(newFitHandle: FitHandle)

    /**
     * Open a new fit in a secondary window.
     */
    fun openFitInSecondaryWindow(newFitHandle: FitHandle)

    /**
     * Falls back to a secondary window when the current window can't open fits.
     */
    fun openFitPreferCurrentWindow(newFitHandle: FitHandle) {
        if (canOpenFitsInCurrentWindow) {
            openFitInCurrentWindow(newFitHandle)
        } else {
            openFitInSecondaryWindow(newFitHandle)
        }
    }
}
