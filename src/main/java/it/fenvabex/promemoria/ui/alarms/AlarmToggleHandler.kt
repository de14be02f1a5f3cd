package it.fenvabex.promemoria.ui.alarms

import it.fenvabex.promemoria.data.AlarmEntity

/** Functor: toggle callback for a specific alarm. O(1). */
internal class AlarmToggleHandler(
    private val viewModel: AlarmsViewModel,
    private val alarm: AlarmEntity,
) : (Boolean) -> Unit {
    /**
     * Passes the switch's new state through for the alarm bound here.
     */
    override fun invoke(isEnabled: Boolean) = viewModel.toggleAlarm(alarm, isEnabled)
}
