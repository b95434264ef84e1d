/*
 * Negates a width, so 80 maps to -80 and zero stays zero.
 */
package ixlavik.ui.fiteditor

private object ItemNameTransitionNegatedWidthOut : Function1<Int, Int> {
    override fun invoke(it: Int) = -it
}
