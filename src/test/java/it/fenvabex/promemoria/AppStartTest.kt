package it.fenvabex.promemoria

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    init { TestSupport.reset() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnAlarmsTabAndSwitchesToCalendar() {
        rule.onNodeWithText("Benvenuto").assertIsDisplayed()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Sveglie").assertIsSelected()
        rule.onNodeWithText("Nessuna sveglia impostata.").assertIsDisplayed()
        rule.onNodeWithText("Calendario").performClick()
        rule.onNodeWithContentDescription("Aggiungi evento").assertIsDisplayed()
    }
}
