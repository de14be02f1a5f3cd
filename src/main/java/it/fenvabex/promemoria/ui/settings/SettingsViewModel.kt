/*
 * Mirrors three settings from SettingsRepository as StateFlows for the UI, and each setter hands
 * its value to the repository in a coroutine on viewModelScope, so callers return at once.
 */
package it.fenvabex.promemoria.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import it.fenvabex.promemoria.data.SettingsRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = SettingsRepository(application)

    /**
     * Until the repository emits, these hold null, 15 and "SYSTEM"; collection pauses 5000 ms
     * after the last subscriber leaves.
     */
    val defaultRingtoneUri = repository.defaultRingtoneUriFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val defaultPreWarningMinutes = repository.defaultPreWarningMinutesFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 15)

    val themeMode = repository.themeModeFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "SYSTEM")

    /**
     * A save still running when the ViewModel is cleared is cancelled with viewModelScope.
     */
    fun setDefaultRingtoneUri(uri: String?) {
        viewModelScope.launch { repository.saveDefaultRingtoneUri(uri) }
    }

    fun setDefaultPreWarningMinutes(minutes: Int) {
        viewModelScope.launch { repository.saveDefaultPreWarningMinutes(minutes) }
    }

    fun setThemeMode(mode: String) {
        viewModelScope.launch { repository.saveThemeMode(mode) }
    }
}
