/*
 * Shows one event row in a lazy list day view: it takes the event at index and gives EventItem
 * delete and edit callbacks, built by DeleteEventFromDayAction and EditEventFromDayAction and kept
 * across recompositions.
 */
package it.fenvabex.promemoria.ui.calendar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.lazy.LazyItemScope
import it.fenvabex.promemoria.data.EventEntity

@Composable
internal inline fun LazyItemScope.CalendarEventItemContent(
    items: List<EventEntity>,
    viewModel: CalendarViewModel,
    selectedDayEvents: MutableState<List<EventEntity>>,
    eventToEdit: MutableState<EventEntity?>,
    showDialog: MutableState<Boolean>,
    index: Int,
) {
    // index must lie within items, or the list lookup throws.
    val event = items[index]
    EventItem(
        event = event,
        onDelete = remember(viewModel, event) {
            // Rebuilt only when viewModel or event changes; the state holders are not keys, so
            // later ones passed in are not picked up.
            DeleteEventFromDayAction(viewModel, event, selectedDayEvents)
        },
        onEdit = remember(event) {
            EditEventFromDayAction(event, eventToEdit, showDialog)
        }
    )
}
