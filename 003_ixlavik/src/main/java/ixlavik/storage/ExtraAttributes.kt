/*
 * Defines tagged settings that are stored with a fitted module: each is written as its id followed
 * by its payload. When reading, the id selects the reader for the payload. The reader table is
 * empty, so forModule yields nothing to write, and every id read back throws CorruptStoredFit.
 */
package ixlavik.storage

import java.io.DataInput
import java.io.DataOutput

import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Module

/**
 * A setting of a fitted item that is stored beside its state, charge and mutation. Each kind of
 * setting has its own [id], written before the setting's own payload.
 */
interface ExtraAttribute<T> {

    /**
     * Readers are looked up by this id, so each kind needs its own.
     */
    val id: Int

    /**
     * Writes the payload of this setting; its reader in [ExtraAttributes] reads it back.
     */
    fun write(output: DataOutput)

    /**
     * Sets this setting on [item].
     */
    fun applyTo(scope: FittingEngine.ModificationScope, item: T)
}

/**
 * The kinds of [ExtraAttribute] a stored module can carry. Modules in the fitting engine have no
 * setting beyond their state, charge and mutation, so none is written, and reading an id that no
 * kind has means the stored data is corrupt.
 */
object ExtraAttributes {

    private val moduleAttributeReaderById: Map<Int, (DataInput) -> ExtraAttribute<Module>> = emptyMap()

    fun forModule(module: Module): List<ExtraAttribute<Module>> = emptyList()

    /**
     * An unknown id throws instead of being skipped, which stops the stored fit from loading.
     */
    fun readerForModuleById(id: Int): (DataInput) -> ExtraAttribute<Module> =
        moduleAttributeReaderById[id] ?: throw CorruptStoredFit("Unknown extra module attribute id: $id")
}
