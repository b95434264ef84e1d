/*
 * Renders a gallery grid header cell titled "Name" by calling header.
 */
package compose.widgets

import androidx.compose.runtime.Composable

internal val WidgetsGalleryHeaderName: @Composable GridScope.GridCellScope.() -> Unit = {
    header("Name")
}
