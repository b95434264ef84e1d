/*
 * Wraps an auto-suggest so that blank queries, including whitespace-only ones, call result each
 * time instead of searching.
 */
package ixlavik.utils

/**
 * Returns an auto-suggest that answers an empty (or blank) query with [result], and any other query
 * with this auto-suggest.
 */
infix fun <L : List<*>?> (suspend (String) -> L).onEmptyQueryReturn(result: () -> L): suspend (String) -> L {
    val autoSuggest = this
    return { query ->
        if (query.isBlank()) result() else autoSuggest(query)
    }
}
