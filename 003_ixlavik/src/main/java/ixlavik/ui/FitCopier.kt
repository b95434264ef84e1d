/*
 * Declares the one operation the fit list uses to copy a fit.
 */
package ixlavik.ui

import ixlavik.storage.FitHandle

/**
 * Makes a copy of a fit.
 */
interface FitCopier {

    fun copy(fitHandle: FitHandle)
}
