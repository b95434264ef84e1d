/*
 * Counts recompositions per string tag; composables report through the companion, which forwards
 * only when LocalCompositionCounters provides an instance.
 */
package ixlavik.utils

import androidx.compose.runtime.Composable

class CompositionCounters {
    private class Counter(
        var value: Int = 0,
    )
    private val counterByTag = mutableMapOf<String, Counter>()

    fun recomposed(tag: String) {
        val counter = counterByTag.getOrPut(tag) { Counter() }
        counter.value++
    }

    companion object {
        @Composable
        inline fun recomposed(tag: String) {
            LocalCompositionCounters.current?.recomposed(tag)
        }
    }

    /**
     * Tags never recorded, or cleared by reset, read as 0.
     */
    operator fun get(tag: String) =
        counterByTag[tag]?.value ?: 0

    fun reset() {
        counterByTag.clear()
    }
}
