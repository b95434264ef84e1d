/*
 * Renders a gallery grid header cell titled "Age" by calling header.
 */
package compose.widgets

import androidx.compose.runtime.Composable

internal val WidgetsGalleryHeaderAge: @Composable GridScope.GridCellScope.() -> Unit = {
    header("Age")
}
