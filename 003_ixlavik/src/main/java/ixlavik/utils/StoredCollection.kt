/*
 * Keeps a list of items mirrored in a binary file. The constructor loads the file once, and items
 * returns a copy of the list. Every add, replace or remove first updates the in-memory list, then
 * rewrites the whole file through the Serializer.
 */
package ixlavik.utils

import java.io.DataInput
import java.io.DataInputStream
import java.io.DataOutput
import java.io.DataOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * A list of items kept in a file. The file holds the item format version the items were written
 * in, the number of items, and then the items, one after the other, as [Serializer.writeItem]
 * writes them. Items are always written in the serializer's current format version, and read in
 * the version the file names, so files written by earlier versions still load.
 *
 * Every change writes the whole file again; the new contents go to a temporary file first, which
 * then replaces the old one.
 */
class StoredCollection<T>(
    private val file: File,
    private val serializer: Serializer<T>,
) {

    /**
     * Reads and writes the items of a [StoredCollection].
     */
    interface Serializer<T> {

        /**
         * The format version [writeItem] writes in.
         */
        val itemFormatVersion: Int

        /**
         * Must read exactly the bytes writeItem wrote for that version, since items are stored
         * back to back with no lengths; a mismatch misreads every later item.
         */
        fun readItem(input: DataInput, formatVersion: Int): T

        fun writeItem(output: DataOutput, item: T)
    }

    /**
     * A missing file gives an empty list, and no file is created until the first change.
     */
    private val itemList: MutableList<T> = if (file.exists()) readItems() else mutableListOf()

    /**
     * The items, in the order they were added.
     */
    val items: List<T>
        get() = itemList.toList()

    fun add(item: T) {
        itemList.add(item)
        writeItems()
    }

    /**
     * Replaces [item] with [replacement] in its place in the list.
     */
    fun replace(item: T, replacement: T) {
        // indexOf compares by equals, so only the first equal item is replaced.
        val index = itemList.indexOf(item)
        require(index != -1) { "$item is not in the collection" }
        itemList[index] = replacement
        writeItems()
    }

    fun remove(items: Collection<T>) {
        // Removes every item equal to any of the given ones; an empty collection still rewrites
        // the file.
        itemList.removeAll(items.toSet())
        writeItems()
    }

    private fun readItems(): MutableList<T> = DataInputStream(file.inputStream().buffered()).use { input ->
        val formatVersion = input.readInt()
        val count = input.readInt()
        // Items are read in file order; a negative count makes MutableList throw.
        MutableList(count) { serializer.readItem(input, formatVersion) }
    }

    private fun writeItems() {
        // Creates the parent directory on the first write. The temporary file sits beside the
        // target, so the move stays within one directory.
        file.absoluteFile.parentFile.mkdirs()
        val tempFile = File(file.absoluteFile.parentFile, "${file.name}.tmp")
        DataOutputStream(tempFile.outputStream().buffered()).use { output ->
            output.writeInt(serializer.itemFormatVersion)
            output.writeInt(itemList.size)
            for (item in itemList) serializer.writeItem(output, item)
        }
        // Runs after use has flushed and closed the stream, so the target is replaced only by a
        // fully written file.
        Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}
