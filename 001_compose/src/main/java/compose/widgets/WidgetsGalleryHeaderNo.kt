/*
 * Renders a gallery grid header cell titled "No." by calling header.
 */
package compose.widgets

import androidx.compose.runtime.Composable

internal val WidgetsGalleryHeaderNo: @Composable GridScope.GridCellScope.() -> Unit = {
    header("No.")
}
