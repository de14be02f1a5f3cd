package it.fenvabex.promemoria.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The app's one preferences file; SettingsRepository reads and writes it.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
