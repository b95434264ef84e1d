/*
 * Supplies default composable lambdas for the auto-suggest text field's suggestion list and its
 * rows.
 */
package compose.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Ignores the suggestions and calls content with the empty Modifier.
 */
internal val AutoSuggestTextFieldSuggestionList: @Composable (
        suggestions: List<String>?,
        content: @Composable (Modifier) -> Unit
) -> Unit =
        { _, content ->
            content(Modifier)
        }

/**
 * Ignores item and renders only the suggestion text.
 */
internal val AutoSuggestTextFieldSuggestionItem: @Composable RowScope.(
        item: Any?,
        suggestion: String
) -> Unit =
        { _, suggestion -> defaultTextItemContent(suggestion) }
