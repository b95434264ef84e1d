/*
 * Tests IxlavikWindowManager in three cases. A fit moves from a secondary window to the main one.
 * Deleting a fit closes its windows. Closing the same window twice is rejected.
 */
package ixlavik

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

import ixlavik.storage.FitHandle
import ixlavik.storage.TestFitHandle

class IxlavikWindowManagerTest {

    /**
     * The manager runs in the runBlocking scope. cancelChildren stops any coroutines it launched
     * there, which runBlocking would otherwise wait for.
     */
    private fun windowManagerTest(block: suspend CoroutineScope.(IxlavikWindowManager) -> Unit) = runBlocking {
        block(IxlavikWindowManager(WindowState(), this))
        coroutineContext.cancelChildren()
    }

    private suspend fun delete(fitHandle: TestFitHandle) {
        fitHandle.isDeleted = true
        // Sends the snapshot change out to observers; the yields then give the manager's
        // coroutines turns to react before the test asserts.
        Snapshot.sendApplyNotifications()
        repeat(3) { yield() }
    }

    @Test
    fun fitInSecondaryWindowMovesToMainWindow() = windowManagerTest { windowManager ->
        val fit = TestFitHandle("a")
        windowManager.openFitInSecondaryWindow(fit)
        // Showing the fit in the main window also takes it out of the secondary windows.
        windowManager.showFitInMainWindow(fit)
        assertEquals(fit, windowManager.fitHandleInMainWindow)
        assertTrue(windowManager.fitHandlesInSecondaryWindows.isEmpty())
    }

    @Test
    fun deletedFitClosesItsWindows() = windowManagerTest { windowManager ->
        val inMain = TestFitHandle("main")
        val inSecondary = TestFitHandle("secondary")
        val other = TestFitHandle("other")
        windowManager.showFitInMainWindow(inMain)
        windowManager.openFitInSecondaryWindow(inSecondary)
        windowManager.openFitInSecondaryWindow(other)
        // Lets the manager's coroutines run before any fit is deleted.
        yield()
        delete(inMain)
        delete(inSecondary)
        assertNull(windowManager.fitHandleInMainWindow)
        // Only the fit that was not deleted keeps its window.
        assertEquals(listOf<FitHandle>(other), windowManager.fitHandlesInSecondaryWindows.toList())
    }

    @Test
    fun closingTwiceFails() = windowManagerTest { windowManager ->
        val fit = TestFitHandle("a")
        windowManager.openFitInSecondaryWindow(fit)
        windowManager.closeFitSecondaryWindow(fit)
        // Closing a window that is no longer open throws IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { windowManager.closeFitSecondaryWindow(fit) }
    }
}
