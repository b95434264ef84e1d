package ixlavik.ui

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

/**
 * The tint replaces the image's own colors with color, and Fit scales it to the modifier bounds,
 * keeping the aspect ratio.
 */
@Composable
private fun ItemStateIconImpl(resourcePath: String, contentDescription: String, color: Color, modifier: Modifier) {
    Image(
        painter = painterResource(resourcePath),
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(color)
    )
}
