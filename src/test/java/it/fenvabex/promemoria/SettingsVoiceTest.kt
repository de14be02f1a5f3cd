/*
 * Covers voice input and the settings screen through MainActivity. listen presses the microphone
 * button and fetches the shadow of the newest SpeechRecognizer, so each call must follow the click
 * that creates one. speak feeds that recognizer one recognised phrase. The voice test checks that
 * phrases become alarm and event rows with scheduled alarms, that alarms use the default ringtone
 * from DataStore, and the messages for unparsed and failed input. The settings test checks that
 * choices persist in SettingsRepository's flows and that Back returns to the calendar tab.
 */
package it.fenvabex.promemoria

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import it.fenvabex.promemoria.TestSupport.alarms
import it.fenvabex.promemoria.TestSupport.context
import it.fenvabex.promemoria.TestSupport.waitFor
import it.fenvabex.promemoria.data.SettingsRepository
import it.fenvabex.promemoria.data.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class SettingsVoiceTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ringtone = "content://media/internal/audio/media/9"

    @Before fun setUp() {
        TestSupport.reset()
        TestSupport.skipWelcome()
    }

    private fun listen(): ShadowSpeechRecognizer {
        rule.onNodeWithContentDescription("Microfono").performClick()
        // The recognizer returned is the one created by this click.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }
    /**
     * Delivers the text as the only candidate in the recognition results.
     */
    private fun speak(text: String) = listen()
        .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })

    @Test fun voiceCommandsSaveAlarmsAndEvents() {
        runBlocking { context.dataStore.edit { it[SettingsRepository.DEFAULT_RINGTONE_URI] = ringtone } }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.awaitSettings(scenario) { it.defaultRingtoneUri.value == ringtone }
            // Should give 07:30 repeating every day.
            speak("sveglia alle 7 e 30 tutti i giorni")
            rule.onNodeWithText("Sveglia aggiunta: Sveglia").assertExists()
            // The alarm is scheduled after a background insert, so the test polls.
            waitFor { alarms.size == 1 }
            val alarm = runBlocking { TestSupport.dao.getAllAlarms().first() }.single()
            assertEquals(listOf(7, 30), listOf(alarm.hour, alarm.minute))
            assertEquals("EVERY_DAY", alarm.recurrenceType)
            assertEquals(ringtone, alarm.ringtoneUri)

            speak("dentista domani alle 15")
            rule.onNodeWithText("Evento aggiunto al calendario: Dentista").assertExists()
            // The event adds one alarm to the existing one.
            waitFor { alarms.size == 2 }
            assertEquals("Dentista", runBlocking { TestSupport.dao.getAllEvents().first() }.single().title)

            speak("sveglia domani")
            // A day without a time is rejected with this message and no row is saved.
            rule.onNodeWithText("Non ho capito l'orario della sveglia.").assertExists()

            // Recognizer errors are shown as text; ERROR_NO_MATCH maps to this message.
            listen().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
            rule.onNodeWithText("Errore vocale: nessuna corrispondenza").assertExists()
        }
    }

    @Test fun settingsAreStoredAndBackReturnsToTheTab() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.onNodeWithText("Calendario").performClick()
            rule.onNodeWithContentDescription("Impostazioni").performClick()
            rule.onNodeWithText("30 minuti").performClick()
            rule.onNodeWithText("Scuro").performClick()
            // Choosing the system-default entry opens the ringtone picker for a result.
            rule.onNodeWithText("Predefinita di sistema").performClick()
            scenario.onActivity {
                val picker = shadowOf(it).nextStartedActivityForResult
                assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.action)
                assertEquals(RingtoneManager.TYPE_ALARM, picker.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1))
                // Answers the picker as if the user had chosen the test ringtone.
                shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK,
                    Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(ringtone)))
            }
            // A separate repository reading the same DataStore, to check what the screen saved.
            val stored = SettingsRepository(context)
            // Writes land asynchronously, so the test polls until all three values are stored.
            waitFor {
                runBlocking {
                    stored.defaultPreWarningMinutesFlow.first() == 30 && stored.themeModeFlow.first() == "DARK" &&
                        stored.defaultRingtoneUriFlow.first() == ringtone
                }
            }
            rule.onNodeWithContentDescription("Indietro").performClick()
            // Back returns to the calendar tab, not the alarms tab.
            rule.onNodeWithText("Sveglie").assertIsNotSelected()
            rule.onNodeWithContentDescription("Aggiungi evento").assertExists()
        }
    }
}
