/*
 * Pointer and hover helpers. onMousePress runs an endless loop inside pointerInput that counts
 * presses in quick succession; it fires when both the count and the exact modifier set match. It
 * respects presses already consumed and can consume its own, so nested elements can claim a press.
 * highlightOnHover tints an element while the mouse is over it.
 */
package compose.input

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput

/**
 * The number of presses in quick succession that make a click.
 */
enum class ClickCount(val count: Int) {
    /**
     * Compared for equality with the running count, so DOUBLE fires on the second press of a run
     * and not on the third.
     */
    SINGLE(1),
    DOUBLE(2),
}

/**
 * Calls [onPress] when a mouse button goes down for the [clickCount]th time in quick succession
 * with exactly the [keyboardModifier] keys held. A press already consumed by an inner element is
 * ignored; with [consumeEvent] the matched press is consumed, so outer elements ignore it.
 */
fun Modifier.onMousePress(
    clickCount: ClickCount = ClickCount.SINGLE,
    keyboardModifier: KeyboardModifierMatcher = KeyboardModifierMatcher.None,
    consumeEvent: Boolean = false,
    onPress: (PointerEvent) -> Unit
): Modifier = pointerInput(clickCount, keyboardModifier, consumeEvent, onPress) {
    // Both counters live in the pointerInput coroutine. A change of any of its four keys restarts
    // that coroutine, and counting starts again from zero.
    var pressCount = 0
    var lastPressTime = 0L
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            // Consumed presses are skipped before counting, so a press that an inner element
            // claimed never starts or extends a run.
            if ((event.type != PointerEventType.Press) || event.changes.any { it.isConsumed }) {
                continue
            }
            val time = event.changes.first().uptimeMillis
            // A press is quick when it follows another within the double-tap timeout. pressCount >
            // 0 keeps the very first press from comparing against the initial lastPressTime of 0.
            val isQuick = (pressCount > 0) && (time - lastPressTime <= viewConfiguration.doubleTapTimeoutMillis)
            pressCount = if (isQuick) pressCount + 1 else 1
            lastPressTime = time
            // The modifiers are checked only at the press that completes the count; earlier
            // presses of a run count whatever keys were held.
            if ((pressCount == clickCount.count) && keyboardModifier.matches(event.keyboardModifiers)) {
                onPress(event)
                if (consumeEvent) {
                    event.changes.forEach { it.consume() }
                }
            }
        }
    }
}

/**
 * A single press with no modifiers, leaving the event unconsumed.
 */
fun Modifier.onMousePress(onPress: (PointerEvent) -> Unit): Modifier =
    onMousePress(clickCount = ClickCount.SINGLE, onPress = onPress)

/**
 * Tints the background while the mouse is over the element.
 */
fun Modifier.highlightOnHover(): Modifier = composed {
    // composed gives each element its own remembered interaction source.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val color = if (isHovered) LocalContentColor.current.copy(alpha = 0.08f) else Color.Transparent
    this.hoverable(interactionSource).background(color)
}
