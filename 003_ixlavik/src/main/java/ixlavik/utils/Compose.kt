/*
 * Turns StateFlows and Property values into Compose State, applies modifiers conditionally,
 * selects a field's whole text, and reacts to focus gain.
 */
package ixlavik.utils

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import ixlavik.fitting.Property

/**
 * Collects the flow as state, keyed by the flow itself so that switching to a different flow starts a fresh
 * collection.
 */
@Composable
fun <T> StateFlow<T>.switchableCollectAsState(context: CoroutineContext = EmptyCoroutineContext): State<T> =
    key(this) {
        collectAsState(context)
    }

@Composable
fun <T> Property<T>.collectAsState(coroutineScope: CoroutineScope? = null): State<T> {
    // Without a caller scope, falls back to one that Compose cancels when this call leaves the
    // composition.
    val scope = coroutineScope ?: rememberCoroutineScope()
    // Remembered per property and scope, so recomposition reuses the flow; a new pair yields a new
    // flow, and the keyed collection then restarts on it.
    val stateFlow = remember(this, scope) { stateFlow(scope) }
    return stateFlow.switchableCollectAsState()
}

/**
 * Applies [modifier] if [condition] holds
 */
inline fun Modifier.ifHolds(condition: Boolean, modifier: Modifier.() -> Modifier): Modifier =
    if (condition) modifier() else this

/**
 * For text "abc" the selection becomes TextRange(0, 3); empty text gives a collapsed range at 0.
 */
fun TextFieldValue.withAllTextSelected(): TextFieldValue =
    copy(selection = TextRange(0, text.length))

@Composable
inline fun InteractionSource.onFocus(crossinline action: () -> Unit) {
    val isFocused by collectIsFocusedAsState()
    // Restarts on every focus change but acts only on gaining focus, not on losing it.
    LaunchedEffect(isFocused) {
        if (isFocused) action()
    }
}
