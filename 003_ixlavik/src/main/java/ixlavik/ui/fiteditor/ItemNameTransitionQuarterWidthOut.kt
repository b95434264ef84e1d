/*
 * Quarters a width, truncating toward zero: 10 gives 2, -10 gives -2.
 */
package ixlavik.ui.fiteditor

private object ItemNameTransitionQuarterWidthOut : Function1<Int, Int> {
    override fun invoke(it: Int) = it / 4
}
