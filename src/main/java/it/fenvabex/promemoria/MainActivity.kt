/*
 * Hosts the app's Compose UI: the activity installs the splash screen, asks for missing runtime
 * permissions on first creation, then themes the content from the settings view model's theme
 * mode. AppMainScreen keeps three pieces of remembered state: the selected tab, whether settings
 * is open, and whether the onboarding dialog shows. Settings replaces the whole tabbed scaffold,
 * and the two tab screens flip that state through callbacks. Onboarding starts visible until a
 * shared-preferences flag records that it was dismissed once.
 */
package it.fenvabex.promemoria

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import it.fenvabex.promemoria.ui.alarms.HomeScreen
import it.fenvabex.promemoria.ui.calendar.CalendarScreen
import it.fenvabex.promemoria.ui.settings.SettingsScreen
import it.fenvabex.promemoria.ui.settings.SettingsViewModel

class MainActivity : ComponentActivity() {
    private val settingsViewModel: SettingsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library needs this call before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // Asked once, at start: notifications for ringing alarms, the microphone for voice commands.
        if (savedInstanceState == null) {
            // On API levels below 33 only RECORD_AUDIO is a candidate, and the filter drops
            // anything already granted, so an empty list skips the request entirely.
            val permissions = listOfNotNull(
                Manifest.permission.RECORD_AUDIO,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS else null
            ).filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
            if (permissions.isNotEmpty()) {
                // Registering here, inside onCreate, meets the Activity Result rule that launchers
                // are registered before the activity starts; the callback is empty, so the user's
                // answer changes nothing on screen.
                registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
                    .launch(permissions.toTypedArray())
            }
        }
        setContent {
            val themeMode by settingsViewModel.themeMode.collectAsState()
            // "LIGHT" gives false and "DARK" gives true; any other string follows the device
            // setting.
            val darkTheme = when (themeMode) {
                "LIGHT" -> false
                "DARK" -> true
                else -> isSystemInDarkTheme()
            }
            MaterialTheme(colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme()) {
                AppMainScreen(settingsViewModel)
            }
        }
    }
}

@Composable
fun AppMainScreen(settingsViewModel: SettingsViewModel) {
    // Index 0 is the alarms tab and 1 is the calendar tab, matching the order of items and icons.
    var selectedItem by remember { mutableIntStateOf(0) }
    var showSettings by remember { mutableStateOf(false) }

    // Labels and icons are paired by index, so both lists must keep the same length and order.
    val items = listOf("Sveglie", "Calendario")
    val icons = listOf(Icons.Filled.Alarm, Icons.Filled.DateRange)

    val context = LocalContext.current
    val sharedPrefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    // The flag is read only when this state is first created; later changes to the preference do
    // not reset it.
    var showOnboarding by remember { mutableStateOf(!sharedPrefs.getBoolean("has_seen_onboarding", false)) }

    // Settings takes the place of the scaffold and its navigation bar; selectedItem survives, so
    // closing settings returns to the same tab.
    if (showSettings) {
        SettingsScreen(
            viewModel = settingsViewModel,
            onBack = { showSettings = false }
        )
    } else {
        Scaffold(
            bottomBar = {
                NavigationBar {
                    items.forEachIndexed { index, item ->
                        NavigationBarItem(
                            selected = selectedItem == index,
                            onClick = { selectedItem = index },
                            icon = { Icon(icons[index], item) },
                            label = { Text(item) }
                        )
                    }
                }
            }
        ) { innerPadding ->
            Box(
                modifier = Modifier.padding(innerPadding).fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // Any index other than 0 shows the calendar.
                if (selectedItem == 0) {
                    HomeScreen(
                        onShowHelp = { showOnboarding = true },
                        onShowSettings = { showSettings = true }
                    )
                } else {
                    CalendarScreen(
                        onInfoClick = { showOnboarding = true },
                        onSettingsClick = { showSettings = true }
                    )
                }
            }

            // The dialog sits inside the scaffold branch, so it never appears over settings; the
            // help and info buttons can reopen it after it was seen.
            if (showOnboarding) {
                OnboardingDialog(
                    onDismiss = {
                        sharedPrefs.edit().putBoolean("has_seen_onboarding", true).apply()
                        showOnboarding = false
                    }
                )
            }
        }
    }
}

/**
 * Shows a fixed welcome message and offers the OK button as its only way to call onDismiss.
 */
@Composable
fun OnboardingDialog(onDismiss: () -> Unit) {
    AlertDialog(
        // Closing only through the confirm button
        onDismissRequest = {},
        title = { Text("Benvenuto") },
        text = { Text("Gestisci qui le tue sveglie e il tuo calendario.") },
        confirmButton = {
            Button(onClick = onDismiss) {
                Text("OK")
            }
        }
    )
}
