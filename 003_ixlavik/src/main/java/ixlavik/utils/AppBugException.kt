package ixlavik.utils

/**
 * Thrown when the program reaches a state that its own code should never produce.
 */
class AppBugException(message: String) : RuntimeException(message)
