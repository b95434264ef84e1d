/*
 * Holds a fit's stored form and its engine fit behind a handle. Name and ship type id are read
 * from the snapshot-state storedFit, so readers see its replacement.
 */
package ixlavik.storage

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ixlavik.fitting.Fit

/**
 * The handle of a fit, holding its stored form and its fit in the fitting engine.
 */
internal class FitHandleImpl(storedFit: StoredFit?) : FitHandle {

    var storedFit: StoredFit? by mutableStateOf(storedFit)

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var engineFit: Fit

    override var isDeleted: Boolean by mutableStateOf(false)

    /**
     * When storedFit is null, name and shipTypeId throw here.
     */
    fun requireStoredFit(): StoredFit = storedFit ?: throw IllegalStateException("$this has no stored fit")

    override val name: String
        get() = requireStoredFit().name

    override val shipTypeId: Int
        get() = requireStoredFit().shipTypeId

    /**
     * Reads storedFit directly, so it prints null instead of throwing.
     */
    override fun toString(): String = "FitHandle(${storedFit})"
}
