/*
 * Maps a list index to the content type the given function returns for the event at that position.
 */
package it.fenvabex.promemoria.ui.calendar

import it.fenvabex.promemoria.data.EventEntity

class ContentTypeAt(
    private val contentType: (EventEntity) -> Any?,
    private val items: List<EventEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
