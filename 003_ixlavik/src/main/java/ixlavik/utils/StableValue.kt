package ixlavik.utils

import androidx.compose.runtime.Immutable

/**
 * Wraps a value that Compose can't tell to be stable, so that a composable taking it can skip
 * recomposition while the same instance is passed. Two wrappers are equal when their values are.
 */
@Immutable
data class StableValue<T>(val value: T)
