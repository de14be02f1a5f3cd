/*
 * Callback that deletes an event through the view model and also drops it from the selected day's
 * list, so that list changes too.
 */
package it.fenvabex.promemoria.ui.calendar

import androidx.compose.runtime.MutableState

import it.fenvabex.promemoria.data.EventEntity

class DeleteEventFromDayAction(
    private val viewModel: CalendarViewModel,
    private val event: EventEntity,
    private val selectedDayEvents: MutableState<List<EventEntity>>
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteEvent(event)
        // A new filtered list is assigned rather than changed in place, so Compose sees the state
        // change; every entry with a matching id is removed.
        selectedDayEvents.value =
            selectedDayEvents.value
                .filter { it.id != event.id }
    }
}
