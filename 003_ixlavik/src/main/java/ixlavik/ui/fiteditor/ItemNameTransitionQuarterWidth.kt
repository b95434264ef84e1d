/*
 * Quarters a width with integer division, so 130 gives 32.
 */
package ixlavik.ui.fiteditor

private object ItemNameTransitionQuarterWidth : Function1<Int, Int> {
    override fun invoke(it: Int) = (it / 4)
}
