package ixlavik.storage

/**
 * Thrown when a stored fit can't be loaded, for example because it names an item type the game
 * data doesn't have.
 */
class CorruptStoredFit(message: String) : Exception(message)
