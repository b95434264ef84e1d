/*
 * Enumerates the four damage types with a pair of bar colors each. Every unfilled color is its
 * filled color at 0.3 alpha, so it is a paler shade of the same hue.
 */
package ixlavik.ui.fitstats

import androidx.compose.ui.graphics.Color

/**
 * The four kinds of damage a resist protects against, with the colors of their resist bars.
 */
enum class ResistType(val filledColor: Color, val unfilledColor: Color) {
    EM(filledColor = Color(0xFF3A7DC9), unfilledColor = Color(0xFF3A7DC9).copy(alpha = 0.3f)),
    THERMAL(filledColor = Color(0xFFC9423A), unfilledColor = Color(0xFFC9423A).copy(alpha = 0.3f)),
    KINETIC(filledColor = Color(0xFF8A8A8A), unfilledColor = Color(0xFF8A8A8A).copy(alpha = 0.3f)),
    EXPLOSIVE(filledColor = Color(0xFFD98A2B), unfilledColor = Color(0xFFD98A2B).copy(alpha = 0.3f)),
}
