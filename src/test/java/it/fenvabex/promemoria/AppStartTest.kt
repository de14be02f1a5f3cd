/*
 * Checks what happens when the app starts, launching MainActivity under Robolectric and reaching
 * its Compose UI through an empty compose rule. Each test first runs TestSupport.reset, and most
 * then mark the welcome dialog as seen. Preferences and DataStore values are written before the
 * launch so the activity reads them on start. The tests cover tab selection, a dark theme loaded
 * from DataStore (checked by sampling a rendered pixel), the one-time welcome dialog, and opening
 * a hand-built version 3 SQLite file through AppDatabase. They also check MainScreenViewModel's
 * move from Loading to Success or Error.
 */
package it.fenvabex.promemoria

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import it.fenvabex.promemoria.TestSupport.context
import it.fenvabex.promemoria.data.AppDatabase
import it.fenvabex.promemoria.data.DataRepository
import it.fenvabex.promemoria.data.DefaultDataRepository
import it.fenvabex.promemoria.data.SettingsRepository
import it.fenvabex.promemoria.data.dataStore
import it.fenvabex.promemoria.ui.main.MainScreenUiState
import it.fenvabex.promemoria.ui.main.MainScreenViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode makes Robolectric actually rasterise views, which themeFollowsSavedDarkMode
 * needs in order to read a real pixel colour.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * The empty rule launches nothing itself: each test starts MainActivity with ActivityScenario,
     * and the rule finds that activity's compose hierarchy.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Before every test, reset closes and clears the AppDatabase singleton, drops the
     * AndroidViewModelFactory instance and clears DataStore.
     */
    @Before fun setUp() = TestSupport.reset()

    @Test fun startsOnAlarmsTabAndSwitchesTabs() {
        // Without this flag the welcome dialog would open over the tabs on first launch.
        TestSupport.skipWelcome()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Sveglie").assertIsSelected()
            // With the freshly reset database there are no alarms, so the alarms tab shows its
            // empty message.
            rule.onNodeWithText("Nessuna sveglia impostata.").assertIsDisplayed()
            rule.onNodeWithText("Calendario").performClick()
            rule.onNodeWithText("Sveglie").assertIsNotSelected()
            // The add-event button only appears on the calendar tab, so finding it confirms the
            // switch.
            rule.onNodeWithContentDescription("Aggiungi evento").assertIsDisplayed()
        }
    }

    @Test fun themeFollowsSavedDarkMode() {
        TestSupport.skipWelcome()
        // The value is written before launch, and edit is a suspend call, so it runs under
        // runBlocking.
        runBlocking { context.dataStore.edit { it[SettingsRepository.THEME_MODE] = "DARK" } }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.awaitSettings(scenario) { it.themeMode.value == "DARK" }
            // Lets the recomposition triggered by the new theme finish before the view is drawn.
            rule.waitForIdle()
            scenario.onActivity {
                val view = it.window.decorView
                // ARGB_8888 keeps full colour in each pixel, so getPixel returns the background
                // exactly.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The middle of the screen shows the dark scheme's background.
                val pixel = bitmap.getPixel(view.width / 2, view.height / 2)
                // A light background would have luminance near 1, so anything under 0.2 shows the
                // dark scheme.
                assertTrue(Color.luminance(pixel) < 0.2f)
            }
        }
    }

    /**
     * This test skips skipWelcome, so the first launch sees an unset flag and shows the dialog.
     */
    @Test fun welcomeShowsOnceAndAgainFromHelp() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Benvenuto").assertIsDisplayed()
            rule.onNodeWithText("OK").performClick()
            // Pressing OK must persist the flag in app_prefs, which the second launch reads.
            assertTrue(TestSupport.prefs.getBoolean("has_seen_onboarding", false))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            // Launching the activity a second time within the same test proves the flag survives a
            // restart, and Aiuto reopens the dialog on demand.
            rule.onNodeWithText("Benvenuto").assertDoesNotExist()
            rule.onNodeWithContentDescription("Aiuto").performClick()
            rule.onNodeWithText("Benvenuto").assertIsDisplayed()
        }
    }

    @Test fun versionThreeDatabaseIsMigrated() {
        // Creates the file by hand under the database name AppDatabase opens; mkdirs is needed
        // because a fresh app may have no databases directory yet.
        val file = context.getDatabasePath("promemoria_database").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, title TEXT NOT NULL, dateMillis INTEGER NOT NULL, hour INTEGER NOT NULL, minute INTEGER NOT NULL, note TEXT NOT NULL, preWarningMinutes INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE alarms (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, text TEXT NOT NULL, hour INTEGER NOT NULL, minute INTEGER NOT NULL, recurrenceType TEXT NOT NULL, selectedDays TEXT NOT NULL, ringtoneUri TEXT, isEnabled INTEGER NOT NULL, preWarningMinutes INTEGER NOT NULL)")
            db.execSQL("INSERT INTO events VALUES (7, 'Dentista', 1000, 9, 30, 'nota', 15)")
            // Sets SQLite's user_version, which Room compares with its own schema version to
            // choose the migrations to run.
            db.version = 3
        }
        // Because reset cleared the singleton, getDatabase opens this prepared file rather than
        // reusing a cached instance.
        val events = runBlocking { AppDatabase.getDatabase(context).appDao().getAllEvents().first() }
        assertEquals(1, events.size)
        assertEquals("Dentista", events[0].title)
        // The migrated row keeps its original id 7 instead of being renumbered.
        assertEquals(7, events[0].id)
        assertFalse(events[0].isCompleted)
    }

    @Test fun mainScreenViewModelGoesFromLoadingToSuccessOrError() {
        val ok = MainScreenViewModel(DefaultDataRepository())
        // Before the repository flow emits anything, the state is Loading.
        assertEquals(MainScreenUiState.Loading, ok.uiState.value)
        // first with a predicate suspends past Loading and returns the first settled state;
        // DefaultDataRepository yields the single item "Android".
        assertEquals(MainScreenUiState.Success(listOf("Android")), runBlocking { ok.uiState.first { it != MainScreenUiState.Loading } })
        val failure = IllegalStateException("no data")
        // A repository whose data flow throws as soon as it is collected.
        val failing = MainScreenViewModel(object : DataRepository {
            override val data = flow<List<String>> { throw failure }
        })
        // The Error state must carry the very exception thrown, since Throwable equality is by
        // identity.
        assertEquals(MainScreenUiState.Error(failure), runBlocking { failing.uiState.first { it != MainScreenUiState.Loading } })
    }
}
