package it.fenvabex.promemoria.ui.alarms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.fenvabex.promemoria.AlarmScheduler
import it.fenvabex.promemoria.data.AlarmEntity

/**
 * Dialog that adds a new alarm, or edits alarmToEdit when it is given. A new alarm takes the
 * default pre-warning and ringtone from Settings; an edited one keeps its id and ringtone.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AddAlarmScreen(
    onDismiss: () -> Unit,
    viewModel: AlarmsViewModel,
    alarmToEdit: AlarmEntity?,
    defaultPreWarningMinutes: Int,
    defaultRingtoneUri: String?
) {
    var text by remember { mutableStateOf(alarmToEdit?.text ?: "Sveglia") }
    var hour by remember { mutableStateOf((alarmToEdit?.hour ?: 7).toString()) }
    var minute by remember { mutableStateOf("%02d".format(alarmToEdit?.minute ?: 0)) }
    var recurrence by remember { mutableStateOf(alarmToEdit?.recurrenceType ?: "SINGLE") }
    var days by remember {
        mutableStateOf(alarmToEdit?.selectedDays?.split(",")?.map { it.trim() }?.toSet() ?: emptySet())
    }
    var preWarning by remember { mutableStateOf((alarmToEdit?.preWarningMinutes ?: defaultPreWarningMinutes).toString()) }

    val h = hour.toIntOrNull()?.takeIf { it in 0..23 }
    val m = minute.toIntOrNull()?.takeIf { it in 0..59 }
    val p = preWarning.toIntOrNull()?.takeIf { it >= 0 }
    val valid = h != null && m != null && p != null && (recurrence != "CUSTOM" || days.isNotEmpty())

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (alarmToEdit == null) "Nuova sveglia" else "Modifica sveglia") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OutlinedTextField(value = text, onValueChange = { text = it }, label = { Text("Testo") })
                HourMinuteFields(hour, minute, { hour = it }, { minute = it })
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    listOf("SINGLE" to "Singolo", "EVERY_DAY" to "Tutti i giorni", "CUSTOM" to "Personalizzato")
                        .forEach { (type, label) ->
                            FilterChip(selected = recurrence == type, onClick = { recurrence = type }, label = { Text(label) })
                        }
                }
                if (recurrence == "CUSTOM") {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        AlarmScheduler.WEEK_DAYS.forEach { day ->
                            FilterChip(
                                selected = day in days,
                                onClick = { days = if (day in days) days - day else days + day },
                                label = { Text(day) }
                            )
                        }
                    }
                }
                OutlinedTextField(
                    value = preWarning, onValueChange = { preWarning = it }, label = { Text("Preavviso (minuti)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            Button(enabled = valid, onClick = {
                // Days are kept in week order, whatever order they were tapped in.
                val selectedDays = if (recurrence == "CUSTOM") {
                    AlarmScheduler.WEEK_DAYS.filter { it in days }.joinToString(", ")
                } else ""
                val alarm = (alarmToEdit ?: AlarmEntity(
                    text = text, hour = 0, minute = 0, recurrenceType = recurrence,
                    selectedDays = selectedDays, ringtoneUri = defaultRingtoneUri
                )).copy(
                    text = text, hour = h!!, minute = m!!, recurrenceType = recurrence,
                    selectedDays = selectedDays, preWarningMinutes = p!!
                )
                if (alarmToEdit == null) viewModel.insertAlarm(alarm) else viewModel.updateAlarm(alarm)
                onDismiss()
            }) { Text("Salva") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annulla") } }
    )
}

/** Hour (24 h) and minute side by side, as the alarm and event dialogs ask for them. */
@Composable
fun HourMinuteFields(hour: String, minute: String, onHourChange: (String) -> Unit, onMinuteChange: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = hour, onValueChange = onHourChange, label = { Text("Ora") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.weight(1f)
        )
        OutlinedTextField(
            value = minute, onValueChange = onMinuteChange, label = { Text("Minuti") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.weight(1f)
        )
    }
}
