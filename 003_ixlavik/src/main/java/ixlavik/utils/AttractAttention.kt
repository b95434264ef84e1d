/*
 * Flashes a fading background behind content whenever a watched value changes. A remembered
 * Animatable holds the highlight strength. A remembered one-element array keeps the last value
 * seen, so the effect can tell a real change from its own first launch.
 */
package ixlavik.utils

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shows [content], and flashes a highlight behind it each time [value] changes, so that the user
 * notices the new value. The first composition shows no highlight.
 */
@Composable
fun <T> AttractAttentionOnValueChange(
    value: T,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val highlight = remember { Animatable(0f) }
    val lastValue = remember { arrayOf<Any?>(value) }
    // The effect restarts on every new value, which cancels any flash still running. On the first
    // composition lastValue already equals value, so the effect returns at once.
    LaunchedEffect(value) {
        if (lastValue[0] == value) return@LaunchedEffect
        lastValue[0] = value
        // Jumps to full strength, then fades to zero over 600 ms.
        highlight.snapTo(1f)
        highlight.animateTo(0f, animationSpec = tween(durationMillis = 600))
    }
    val color = MaterialTheme.colors.secondary
    // The alpha is scaled by the highlight. At full strength the background is the secondary color
    // at half its own alpha, and at zero it is invisible.
    Box(
        modifier = modifier.background(
            color = color.copy(alpha = color.alpha * 0.5f * highlight.value),
            shape = RoundedCornerShape(2.dp)
        ).padding(horizontal = 4.dp)
    ) {
        content()
    }
}
