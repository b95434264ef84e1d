/*
 * A handle to a stored fit whose name, ship type and deletion flag can be read while the program
 * runs.
 */
package ixlavik.storage

/**
 * Refers to one fit of the repository, for as long as the program runs. Handles are compared by
 * identity, and their properties are snapshot state, so composables and snapshot flows reading
 * them follow renames and deletion.
 */
interface FitHandle {

    val name: String

    val shipTypeId: Int

    /**
     * Becomes true when the fit is deleted from the repository.
     */
    val isDeleted: Boolean
}
