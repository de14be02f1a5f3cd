/*
 * Keeps three user settings in a Preferences DataStore on the context. Each setting is read as a
 * Flow that emits again whenever the stored preferences change, and is written by a suspending
 * edit.
 */
package it.fenvabex.promemoria.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SettingsRepository(private val context: Context) {

    val defaultRingtoneUriFlow: Flow<String?> = context.dataStore.data
        .map { it[DEFAULT_RINGTONE_URI] }

    /**
     * A key that was never saved yields 15, but a saved 0 is kept, because the fallback applies
     * only to a missing key.
     */
    val defaultPreWarningMinutesFlow: Flow<Int> = context.dataStore.data
        .map { it[DEFAULT_PRE_WARNING_MINUTES] ?: 15 }

    val themeModeFlow: Flow<String> = context.dataStore.data
        .map { it[THEME_MODE] ?: "SYSTEM" }

    suspend fun saveDefaultRingtoneUri(uri: String?) {
        context.dataStore.edit { 
            // Passing null deletes the key, so defaultRingtoneUriFlow then emits null instead of
            // the old URI.
            if (uri != null) it[DEFAULT_RINGTONE_URI] = uri 
            else it.remove(DEFAULT_RINGTONE_URI)
        }
    }

    suspend fun saveDefaultPreWarningMinutes(minutes: Int) {
        context.dataStore.edit { it[DEFAULT_PRE_WARNING_MINUTES] = minutes }
    }

    /**
     * The string is stored unchecked, and themeModeFlow gives back "SYSTEM" only when nothing was
     * saved.
     */
    suspend fun saveThemeMode(mode: String) {
        context.dataStore.edit { it[THEME_MODE] = mode }
    }

    companion object {
        val DEFAULT_RINGTONE_URI = stringPreferencesKey("default_ringtone_uri")
        val DEFAULT_PRE_WARNING_MINUTES = intPreferencesKey("default_pre_warning_minutes")
        val THEME_MODE = stringPreferencesKey("theme_mode")
    }
}
