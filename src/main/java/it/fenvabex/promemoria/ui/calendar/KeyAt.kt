/*
 * Maps a list index to the key the given function computes for that event.
 */
package it.fenvabex.promemoria.ui.calendar

import it.fenvabex.promemoria.data.EventEntity

class KeyAt(
    private val key: (EventEntity) -> Any,
    private val items: List<EventEntity>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
