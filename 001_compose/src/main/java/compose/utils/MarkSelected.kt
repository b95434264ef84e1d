package compose.utils

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics

/**
 * Tells accessibility services whether the element is selected; [isSelected] is read whenever the
 * semantics are computed.
 */
fun Modifier.markSelected(isSelected: () -> Boolean): Modifier = semantics { selected = isSelected() }
