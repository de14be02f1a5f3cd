/*
 * Shows the alarm list on the home screen, with voice input and an add/edit dialog. HomeScreen
 * collects alarms and the default settings as Compose state. The mic button starts or stops
 * VoiceInputManager, whose result callback parses the text and sends an alarm to AlarmsViewModel
 * or an event to CalendarViewModel. The floating button and the list rows share showDialogState
 * and alarmToEditState, which decide whether AddAlarmScreen opens and which alarm it edits.
 * AlarmItem draws one alarm card and PreWarningBadge turns pre-warning minutes into a short label.
 */
package it.fenvabex.promemoria.ui.alarms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import it.fenvabex.promemoria.data.AlarmEntity
import it.fenvabex.promemoria.ui.calendar.CalendarViewModel
import it.fenvabex.promemoria.ui.settings.SettingsViewModel
import it.fenvabex.promemoria.util.TextParser
import it.fenvabex.promemoria.util.VoiceInputManager
import androidx.compose.runtime.collectAsState

/**
 * Each view model defaults to viewModel(), so unless a caller passes instances the screen gets the
 * ones scoped to the current ViewModelStoreOwner; the two callbacks let the host decide how help
 * and settings are shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    viewModel: AlarmsViewModel = viewModel(),
    calendarViewModel: CalendarViewModel = viewModel(),
    settingsViewModel: SettingsViewModel = viewModel(),
    onShowHelp: () -> Unit = {},
    onShowSettings: () -> Unit = {}
) {
    val context = LocalContext.current
    val alarms by viewModel.alarms.collectAsState()
    val defaultPreWarningMinutes by settingsViewModel.defaultPreWarningMinutes.collectAsState()
    val defaultRingtoneUri by settingsViewModel.defaultRingtoneUri.collectAsState()

    // Utilizza rememberUpdatedState per avere sempre i valori più recenti nelle callback
    val currentPreWarning by rememberUpdatedState(defaultPreWarningMinutes)
    val currentRingtoneUri by rememberUpdatedState(defaultRingtoneUri)

    // The MutableState objects are kept as well as the delegated vars because they are passed
    // whole to AlarmItemContent, so a row can open the dialog and choose the alarm to edit.
    val showDialogState = remember { mutableStateOf(false) }
    var showDialog by showDialogState
    val alarmToEditState = remember { mutableStateOf<AlarmEntity?>(null) }
    var alarmToEdit by alarmToEditState
    var isListening by remember { mutableStateOf(false) }
    var voiceMessage by remember { mutableStateOf("") }

    // Usiamo remember per non ricreare VoiceInputManager ad ogni cambiamento di stato
    val voiceInputManager = remember {
        // The first lambda handles recognized text and the second handles errors, and both clear
        // isListening; because these lambdas are built once, they write the screen's state through
        // the delegates, which triggers recomposition.
        VoiceInputManager(context, {
                text ->
            isListening = false
            // The current default pre-warning is passed in so a spoken alarm without its own lead
            // time can still get the user's default.
            val parseResult = TextParser.parseSmartVoiceCommand(text, currentPreWarning)

            when (parseResult) {
                is TextParser.ParseResult.Alarm -> {
                    // Applica la suoneria predefinita
                    val alarmWithDefaults = parseResult.entity.copy(ringtoneUri = currentRingtoneUri)
                    // copy keeps every parsed field and replaces only ringtoneUri, so the spoken
                    // time and text stay as parsed.
                    viewModel.insertAlarm(alarmWithDefaults)
                    voiceMessage = "Sveglia aggiunta: ${alarmWithDefaults.text}"
                }
                is TextParser.ParseResult.Event -> {
                    calendarViewModel.insertEvent(parseResult.entity)
                    voiceMessage = "Evento aggiunto al calendario: ${parseResult.entity.title}"
                }
                is TextParser.ParseResult.Error -> {
                    // The parser's message is shown as it is in the message card, and nothing is
                    // inserted.
                    voiceMessage = parseResult.message
                }
            }
        }, { error ->
            isListening = false
            voiceMessage = "Errore vocale: $error"
        })
    }

    // The top bar holds settings, help and the mic toggle; the floating button opens the dialog
    // for a new alarm.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Promemoria") },
                actions = {
                    IconButton(onClick = onShowSettings) {
                        Icon(Icons.Default.Settings, "Impostazioni")
                    }
                    IconButton(onClick = onShowHelp) {
                        Icon(Icons.AutoMirrored.Filled.Help, "Aiuto")
                    }
                    IconButton(onClick = {
                        if (isListening) {
                            // Stopping sets isListening to false right away instead of waiting for
                            // a callback, so the mic icon returns to its normal tint at once.
                            voiceInputManager.stopListening()
                            isListening = false
                        } else {
                            // isListening and the prompt are set right after the call, not when
                            // recognition actually starts, so the card reads "In ascolto..." until
                            // the result or error callback replaces it.
                            voiceInputManager.startListening()
                            isListening = true
                            voiceMessage = "In ascolto..."
                        }
                    }) {
                        // While listening, the icon uses the error color as a recording cue.
                        Icon(
                            Icons.Filled.Mic,
                            contentDescription = "Microfono",
                            tint = if (isListening) MaterialTheme.colorScheme.error
                                   else MaterialTheme.colorScheme.onPrimaryContainer
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    titleContentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = {
                alarmToEdit = null
                showDialog = true
            }) {
                // The click clears alarmToEdit before raising showDialog, so the dialog opens
                // empty for a new alarm and not with the last alarm edited.
                Icon(Icons.Default.Add, contentDescription = "Aggiungi sveglia")
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The card appears only once some message has been set, and it stays until the next
            // message replaces it.
            if (voiceMessage.isNotEmpty()) {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                ) {
                    Text(
                        text = voiceMessage,
                        modifier = Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            // An empty list shows a centered placeholder instead of the LazyColumn.
            if (alarms.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Nessuna sveglia impostata.")
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // One row per index; each row gets the whole list, the view model and the two
                    // shared dialog states, so editing from a row uses the same dialog as the
                    // floating button.
                    items(alarms.size, contentType = LazyItemContentType(NoContentType, alarms)) { index ->
                        AlarmItemContent(alarms, viewModel, alarmToEditState, showDialogState)(this, index)
                    }
                }
            }
        }

        // The dialog is drawn inside the Scaffold content after the list, and dismissing it resets
        // both states, so the next open starts in add mode unless a row sets alarmToEdit again.
        if (showDialog) {
            AddAlarmScreen(
                onDismiss = {
                    showDialog = false
                    alarmToEdit = null
                },
                viewModel = viewModel,
                alarmToEdit = alarmToEdit,
                defaultPreWarningMinutes = defaultPreWarningMinutes,
                defaultRingtoneUri = defaultRingtoneUri
            )
        }
    }
}

/**
 * Stateless card for one alarm: it shows the data, and each user action goes to the caller through
 * the three callbacks.
 */
@Composable
fun AlarmItem(
    alarm: AlarmEntity,
    onToggle: (Boolean) -> Unit,
    onDelete: () -> Unit,
    onEdit: () -> Unit
) {
    // CUSTOM prints selectedDays unchanged, and any recurrenceType not listed gets an empty label,
    // so the badge is still drawn but has no text.
    val label = when (alarm.recurrenceType) {
        "SINGLE" -> "Singolo"
        "EVERY_DAY" -> "Tutti i giorni"
        "CUSTOM" -> "Giorni: ${alarm.selectedDays}"
        else -> ""
    }

    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Hour and minute are zero-padded to two digits, so hour 7 and minute 5 show as
                // "07:05".
                Text(
                    text = "%02d:%02d".format(alarm.hour, alarm.minute),
                    style = MaterialTheme.typography.headlineMedium
                )
                Text(text = alarm.text, style = MaterialTheme.typography.bodyLarge)
                Spacer(modifier = Modifier.height(4.dp))
                Row {
                    Badge(containerColor = MaterialTheme.colorScheme.secondaryContainer) {
                        Text(label, modifier = Modifier.padding(4.dp), color = MaterialTheme.colorScheme.onSecondaryContainer)
                    }
                    // The pre-warning badge and its spacer appear only for a positive value; zero
                    // or a negative value hides both.
                    if (alarm.preWarningMinutes > 0) {
                        Spacer(modifier = Modifier.width(8.dp))
                        PreWarningBadge(alarm.preWarningMinutes)
                    }
                }
            }
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                // The switch shows alarm.isEnabled and does not keep its own state, so it moves
                // only when the caller updates the alarm after onToggle.
                Switch(checked = alarm.isEnabled, onCheckedChange = { onToggle(it) })
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    IconButton(onClick = onEdit) {
                        Icon(Icons.Default.Edit, "Modifica")
                    }
                    IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "Elimina") }
                }
            }
        }
    }
}

/** The pre-warning badge that alarm and event cards show. */
@Composable
fun PreWarningBadge(preWarningMinutes: Int) {
    Badge(containerColor = MaterialTheme.colorScheme.tertiaryContainer) {
        // Days are tested before hours so that whole days win. 2880 gives "2g prima", 120 gives
        // "2h prima", and 90 gives "90m prima".
        val label = when {
            // Example of the fallthrough: 1500 leaves 60 when divided by 1440, but divides by 60,
            // so it shows "25h prima"; 0 would pass the first test and show "0g prima", which
            // AlarmItem avoids by drawing the badge only for positive values.
            preWarningMinutes % 1440 == 0 -> "${preWarningMinutes / 1440}g prima"
            preWarningMinutes % 60 == 0 -> "${preWarningMinutes / 60}h prima"
            else -> "${preWarningMinutes}m prima"
        }
        // The computed label is prefixed with "Preavviso:", and the color is paired with the
        // tertiaryContainer background set above.
        Text("Preavviso: $label", modifier = Modifier.padding(4.dp), color = MaterialTheme.colorScheme.onTertiaryContainer)
    }
}
