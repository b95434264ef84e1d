package ixlavik

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ixlavik.storage.FitHandle

@Stable
class IxlavikWindowManager(
    val mainWindowState: WindowState,
    val coroutineScope: CoroutineScope,
) {
    var fitHandleInMainWindow by mutableStateOf<FitHandle?>(null)
        private set
    private var mainWindowFitDeletionListenerJob: Job? = null

    /**
     * This list and the map below always hold the same fit handles. The list is snapshot state
     * that callers observe; the map is not.
     */
    private val _fitHandlesInSecondaryWindows: SnapshotStateList<FitHandle> = mutableStateListOf()
    private val secondaryWindowInfoByFitHandle: MutableMap<FitHandle, SecondaryFitWindowInfo> = mutableMapOf()
    val fitHandlesInSecondaryWindows: Collection<FitHandle>  get() = _fitHandlesInSecondaryWindows

    fun showFitInMainWindow(fitHandle: FitHandle?) {
        // Keeps a fit from being shown in both the main window and a secondary window at once.
        if (fitHandle != null && fitHandle in _fitHandlesInSecondaryWindows) {
            // If the specified fit is in a secondary window, then close that window, and show the fit instead in the main window
            closeFitSecondaryWindow(fitHandle)
        }

        // First kill the deletion listener job for the previous fit handle (if any)
        mainWindowFitDeletionListenerJob?.cancel()

        // Then show the specified fit and start a deletion listener job for it
        fitHandleInMainWindow = fitHandle
        if (fitHandle != null) {
            mainWindowFitDeletionListenerJob = deletionListenerJob(fitHandle) { showFitInMainWindow(null) }
        }
    }

    private fun deletionListenerJob(
        fitHandle: FitHandle,
        onDeleted: () -> Unit,
    ): Job = coroutineScope.launch {
        // snapshotFlow emits the current value first, so a fit that is already deleted triggers
        // onDeleted at once. The job runs until it is cancelled.
        snapshotFlow { fitHandle.isDeleted }.collect { isDeleted ->
            if (isDeleted) {
                // For the main window this calls showFitInMainWindow(null), which cancels the very
                // job running this callback, ending collection.
                onDeleted()
            }
        }
    }

    fun openFitInSecondaryWindow(fitHandle: FitHandle) {
        when (val currentInfo = secondaryWindowInfoByFitHandle[fitHandle]) {
            // If no window exists yet for this fit, then create one and add it to the list of fits in secondary windows
            null -> {
                // A fit shown in the main window moves out of it, as in showFitInMainWindow.
                if (fitHandle == fitHandleInMainWindow) showFitInMainWindow(null)
                _fitHandlesInSecondaryWindows += fitHandle
                secondaryWindowInfoByFitHandle[fitHandle] = SecondaryFitWindowInfo(
                    deletionListener = deletionListenerJob(fitHandle) { closeFitSecondaryWindow(fitHandle) },
                )
            }
            // If a window for this fit already exists, then bring it to foreground
            else -> currentInfo.window?.toFront()
        }
    }

    fun closeFitSecondaryWindow(fitHandle: FitHandle) {
        val info = secondaryWindowInfoByFitHandle.remove(fitHandle)
        // Throws if the fit has no secondary window, including on a second close.
        requireNotNull(info) { "No window associated with fit $fitHandle" }
        info.deletionListener.cancel()
        _fitHandlesInSecondaryWindows.remove(fitHandle)
    }

    fun registerSecondaryFitWindow(fitHandle: FitHandle, window: ComposeWindow) {
        val info = secondaryWindowInfoByFitHandle[fitHandle]
        // Requires openFitInSecondaryWindow first. Until this runs, window stays null and toFront
        // does nothing.
        requireNotNull(info) { "No window associated with fit $fitHandle" }
        info.window = window
    }

    private class SecondaryFitWindowInfo(val deletionListener: Job) {
        var window: ComposeWindow? = null
    }
}
