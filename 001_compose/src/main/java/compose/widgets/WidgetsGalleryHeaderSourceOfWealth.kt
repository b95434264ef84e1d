/*
 * Renders a gallery grid header cell titled "Source of wealth" by calling header.
 */
package compose.widgets

import androidx.compose.runtime.Composable

internal val WidgetsGalleryHeaderSourceOfWealth: @Composable GridScope.GridCellScope.() -> Unit = {
    header("Source of wealth")
}
