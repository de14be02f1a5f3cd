package it.fenvabex.promemoria.ui.alarms

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import it.fenvabex.promemoria.data.AlarmEntity

/**
 * Item content for the alarms list.
 *
 * invoke(LazyItemScope, Int) — the Composable itemContent signature.
 * O(1) construction — holds refs to items, viewModel, alarmToEdit, showDialog.
 * Callbacks (toggle, delete, edit) are remembered per item and bound to that alarm.
 */
class AlarmItemContent(
    private val items: List<AlarmEntity>,
    private val viewModel: AlarmsViewModel,
    private val alarmToEdit: MutableState<AlarmEntity?>,
    private val showDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Index must lie within items, or this lookup throws.
        val alarm = items[index]
        // Rebuilt only when viewModel or alarm changes, else reused across recompositions.
        val onToggle = remember(viewModel, alarm) { AlarmToggleHandler(viewModel, alarm) }
        val onDelete = remember(viewModel, alarm) { AlarmDeleteHandler(viewModel, alarm) }
        // Keyed on alarm alone, so new alarmToEdit or showDialog holders keep the old handler.
        val onEdit   = remember(alarm) { AlarmEditHandler(alarm, alarmToEdit, showDialog) }
        AlarmItem(alarm, onToggle, onDelete, onEdit)
    }
}
