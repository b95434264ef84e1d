/*
 * Makes the current AWT window and its Compose window state available to composables as
 * composition locals, and builds a window state from an existing window's info.
 */
package compose.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.window.DialogWindowScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import java.awt.Window

/**
 * Reading this without a provider throws, so all window content must be wrapped in a provider for
 * it.
 */
val LocalWindowState = compositionLocalOf<WindowState> {
    error("No window state provided")
}
/**
 * Stays null for content outside both ProvideLocalWindow overloads.
 */
val LocalWindow = compositionLocalOf<Window?> { null }

@Composable
fun FrameWindowScope.ProvideLocalWindow(
    content: @Composable () -> Unit
) = CompositionLocalProvider(LocalWindow provides window, content = content)

@Composable
fun DialogWindowScope.ProvideLocalWindow(
    content: @Composable () -> Unit
) = CompositionLocalProvider(LocalWindow provides window, content = content)

/**
 * The container size in pixels is divided by density, so 1600×1200 px at density 2 gives 800×600
 * dp.
 */
fun WindowState(
    windowInfo: WindowInfo,
    position: WindowPosition,
    density: Density,
): WindowState = WindowState(
    position = position,
    placement = WindowPlacement.Floating,
    isMinimized = false,
    size = density.run { windowInfo.containerSize.toSize().toDpSize() },
)
