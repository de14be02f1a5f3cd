/*
 * Callback that stores its event as the one to edit, then sets the dialog flag; both state holders
 * belong to the caller.
 */
package it.fenvabex.promemoria.ui.calendar

import androidx.compose.runtime.MutableState

import it.fenvabex.promemoria.data.EventEntity

class EditEventAction(
    private val event: EventEntity,
    private val eventToEdit: MutableState<EventEntity?>,
    private val showDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        eventToEdit.value = event
        showDialog.value = true
    }
}
