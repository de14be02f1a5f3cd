package it.fenvabex.promemoria.ui.alarms

import androidx.compose.runtime.MutableState
import it.fenvabex.promemoria.data.AlarmEntity

/** Functor: opens edit dialog for a specific alarm. O(1). */
internal class AlarmEditHandler(
    private val alarm: AlarmEntity,
    private val alarmToEdit: MutableState<AlarmEntity?>,
    private val showDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Sets the alarm to edit first, then the flag that shows the dialog.
     */
    override fun invoke() {
        alarmToEdit.value = alarm
        showDialog.value = true
    }
}
