/*
 * Callback that deletes its captured event through the view model when invoked.
 */
package it.fenvabex.promemoria.ui.calendar

import it.fenvabex.promemoria.data.EventEntity

class DeleteEventAction(
    private val viewModel: CalendarViewModel,
    private val event: EventEntity
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteEvent(event)
    }
}
