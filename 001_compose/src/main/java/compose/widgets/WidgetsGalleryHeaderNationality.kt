/*
 * Renders a gallery grid header cell titled "Nationality" by calling header.
 */
package compose.widgets

import androidx.compose.runtime.Composable

internal val WidgetsGalleryHeaderNationality: @Composable GridScope.GridCellScope.() -> Unit = {
    header("Nationality")
}
