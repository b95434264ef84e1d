package compose.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.KeyEvent
import compose.input.KeyShortcut

/**
 * Null when no provider is above.
 */
val LocalKeyShortcutsManager = compositionLocalOf<KeyShortcutsManager?> { null }

/**
 * The default manager is remembered, so recomposition keeps the same instance.
 */
@Composable
fun ProvideKeyShortcutsManager(
    keyShortcutsManager: KeyShortcutsManager = remember { KeyShortcutsManager() },
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(
        LocalKeyShortcutsManager provides keyShortcutsManager,
        content = content
    )
}

/**
 * The key shortcuts registered by the composables of one window. The window passes its key events
 * to [onKeyEvent], which runs the action of the most recently registered matching shortcut.
 */
class KeyShortcutsManager {
    private val registrations = mutableListOf<Pair<KeyShortcut, () -> Unit>>()

    fun register(keyShortcut: KeyShortcut, action: () -> Unit) {
        registrations.add(keyShortcut to action)
    }

    fun unregister(keyShortcut: KeyShortcut, action: () -> Unit) {
        registrations.remove(keyShortcut to action)
    }

    /**
     * Returns whether a shortcut matched, i.e. whether the event was consumed.
     */
    fun onKeyEvent(event: KeyEvent): Boolean {
        val action = registrations.lastOrNull { it.first.matches(event) }?.second ?: return false
        action()
        return true
    }
}
