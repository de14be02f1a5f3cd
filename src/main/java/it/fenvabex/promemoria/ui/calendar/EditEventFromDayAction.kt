/*
 * Stores its event in the shared edit state, then sets the shared dialog flag to true, so a reader
 * of both finds the event set.
 */
package it.fenvabex.promemoria.ui.calendar

import androidx.compose.runtime.MutableState

import it.fenvabex.promemoria.data.EventEntity

class EditEventFromDayAction(
    private val event: EventEntity,
    private val eventToEdit: MutableState<EventEntity?>,
    private val showDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        eventToEdit.value = event
        showDialog.value = true
    }
}
