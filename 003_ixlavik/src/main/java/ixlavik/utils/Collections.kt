package ixlavik.utils

/**
 * A list of this many nulls; for example, 3.nulls() gives [null, null, null].
 */
fun <T> Int.nulls(): List<T?> = List(this) { null }
