/*
 * Item content for a lazy list of events: for each index it takes the event, builds delete and
 * edit callbacks for it, and renders them with EventItem.
 */
package it.fenvabex.promemoria.ui.calendar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import it.fenvabex.promemoria.data.EventEntity

class EventItemContent(
    private val items: List<EventEntity>,
    private val viewModel: CalendarViewModel,
    private val eventToEdit: MutableState<EventEntity?>,
    private val showDialog: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val entity = items[index]
        // remember reuses the same callback across recompositions and rebuilds it only when the
        // view model or the entity changes.
        val deleteAction = remember(viewModel, entity) {
            DeleteEventAction(
                viewModel = viewModel,
                event = entity
            )
        }
        // Keyed on the entity alone, so the state holders it captures are the ones passed when it
        // was first built.
        val editAction = remember(entity) {
            EditEventAction(
                event = entity,
                eventToEdit = eventToEdit,
                showDialog = showDialog
            )
        }
        EventItem(
            event = entity,
            onDelete = deleteAction,
            onEdit = editAction
        )
    }
}
