/*
 * Maps a list index to the key the given function builds for the day event at that position.
 */
package it.fenvabex.promemoria.ui.calendar

import it.fenvabex.promemoria.data.EventEntity

class DayEventKeyAt(
    private val key: (EventEntity) -> Any,
    private val items: List<EventEntity>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
