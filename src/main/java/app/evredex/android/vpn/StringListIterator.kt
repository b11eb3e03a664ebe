/*
 * Adapts a list to libbox's StringIterator, yielding each item once in order.
 */
package app.evredex.android.vpn

import app.evredex.libbox.StringIterator

class StringListIterator(private val values: List<String>) : StringIterator {
    private var pos = 0
    override fun len(): Int = values.size
    override fun hasNext(): Boolean = pos < values.size
    override fun next(): String = values[pos++]
}
