package it.fenvabex.promemoria.ui.alarms

import it.fenvabex.promemoria.data.AlarmEntity

/** Functor: delete callback for a specific alarm. O(1). */
internal class AlarmDeleteHandler(
    private val viewModel: AlarmsViewModel,
    private val alarm: AlarmEntity,
) : () -> Unit {
    /**
     * Deletes the alarm captured at construction, whatever the list holds now.
     */
    override fun invoke() = viewModel.deleteAlarm(alarm)
}
