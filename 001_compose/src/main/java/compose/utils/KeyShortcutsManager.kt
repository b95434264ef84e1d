package compose.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember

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
