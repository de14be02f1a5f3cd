/*
 * Maps an index to the content type of the day event at items[index]; an index outside the list
 * throws.
 */
package it.fenvabex.promemoria.ui.calendar

import it.fenvabex.promemoria.data.EventEntity

class DayEventContentTypeAt(
    private val contentType: (EventEntity) -> Any?,
    private val items: List<EventEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
