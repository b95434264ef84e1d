/*
 * Builds the tags tests use to find the fit editor's rows by index: boosterRow(2) gives
 * "FitEditor.boosterRow 2".
 */
package ixlavik

/**
 * The test tags of the program's composables, by which tests find them.
 */
object TestTags {

    object FitEditor {

        fun boosterRow(index: Int) = "FitEditor.boosterRow $index"

        fun implantRow(index: Int) = "FitEditor.implantRow $index"

        fun droneRow(index: Int) = "FitEditor.droneRow $index"
    }
}
