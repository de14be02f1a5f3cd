/*
 * Settings screen for the default alarm ringtone, the default pre-warning and the theme mode.
 * Three view-model StateFlows feed the screen, and every choice is written back through the
 * matching setter on the view model. The screen keeps no state of its own, so the chips and the
 * ringtone label always show what the view model currently holds. The ringtone comes from the
 * system picker, launched through an activity-result launcher. Its returned URI is stored as a
 * string.
 */
package it.fenvabex.promemoria.ui.settings

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.IntentCompat

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(viewModel: SettingsViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // Each StateFlow is collected as Compose state, so a change written by a setter recomposes the
    // screen and moves the selected chip.
    val ringtoneUri by viewModel.defaultRingtoneUri.collectAsState()
    val preWarningMinutes by viewModel.defaultPreWarningMinutes.collectAsState()
    val themeMode by viewModel.themeMode.collectAsState()

    // The system back gesture goes through the same onBack as the toolbar arrow.
    BackHandler(onBack = onBack)

    // Android's own picker for alarm sounds; choosing none stores null (the system default).
    val ringtonePicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // result.data can be null, and then picked stays null. IntentCompat reads the typed
            // Uri extra the same way across API levels.
            val picked = result.data?.let {
                IntentCompat.getParcelableExtra(it, RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java)
            }
            // This runs only on RESULT_OK. Cancelling the picker leaves the stored ringtone as it
            // was.
            viewModel.setDefaultRingtoneUri(picked?.toString())
        }
    }
    // Keyed on ringtoneUri, so the title lookup runs again only when the stored URI changes. If
    // the lookup throws or returns null, the raw URI string is shown. A null URI shows the
    // system-default label.
    val ringtoneTitle = remember(ringtoneUri) {
        ringtoneUri?.let { uri ->
            runCatching { RingtoneManager.getRingtone(context, Uri.parse(uri))?.getTitle(context) }.getOrNull() ?: uri
        } ?: "Predefinita di sistema"
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Impostazioni") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Indietro") }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Suoneria predefinita", style = MaterialTheme.typography.titleMedium)
            Text(
                text = ringtoneTitle,
                modifier = Modifier.fillMaxWidth().clickable {
                    // The picker is limited to alarm sounds. It offers the default entry but hides
                    // the silent one.
                    ringtonePicker.launch(Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                        putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
                        putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Suoneria predefinita")
                        putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                        putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                        // The current stored URI is passed in so the picker opens with that sound
                        // marked; it is null when nothing is stored.
                        putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri?.let(Uri::parse))
                    })
                }.padding(vertical = 8.dp),
                color = MaterialTheme.colorScheme.primary
            )

            Text("Preavviso predefinito", style = MaterialTheme.typography.titleMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Chip values are minutes; 1440 = 24 × 60 is the one-day option. A stored value
                // outside this list leaves every chip unselected.
                listOf(0 to "Nessuno", 5 to "5 minuti", 15 to "15 minuti", 30 to "30 minuti", 60 to "1 ora", 1440 to "1 giorno")
                    .forEach { (minutes, label) ->
                        FilterChip(
                            selected = preWarningMinutes == minutes,
                            onClick = { viewModel.setDefaultPreWarningMinutes(minutes) },
                            label = { Text(label) }
                        )
                    }
            }

            Text("Tema", style = MaterialTheme.typography.titleMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Theme modes are stored as these plain strings. Any other stored string leaves
                // every chip unselected.
                listOf("SYSTEM" to "Sistema", "LIGHT" to "Chiaro", "DARK" to "Scuro").forEach { (mode, label) ->
                    FilterChip(selected = themeMode == mode, onClick = { viewModel.setThemeMode(mode) }, label = { Text(label) })
                }
            }
        }
    }
}
