/*
 * Makes a CompositionCounters instance available to every composable below a given point of the
 * tree.
 */
package ixlavik.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Defaults to null, leaving counting off; being static, changing the provided instance recomposes
 * the whole provided content.
 */
val LocalCompositionCounters = staticCompositionLocalOf<CompositionCounters?> { null }

/**
 * Inside content, LocalCompositionCounters reads the given counters; outside any such provider it
 * reads null.
 */
@Composable
fun ProvideCompositionCounters(
    compositionCounters: CompositionCounters,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(
        LocalCompositionCounters provides compositionCounters,
        content = content,
    )
}
