/*
 * Maps a width to its negation, so 120 becomes -120.
 */
package ixlavik.ui.fiteditor

private object ItemNameTransitionNegatedWidth : Function1<Int, Int> {
    override fun invoke(it: Int) = -it
}
