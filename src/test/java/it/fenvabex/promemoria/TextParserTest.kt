/*
 * Runs plain JVM tests, without Robolectric, of how TextParser turns Italian phrases into events
 * and alarms. event parses with a default warning of 15 minutes and fails through !! when the
 * parser returns null; time keeps only hour and minute. daysFromToday counts calendar days by
 * moving both instants to noon and rounding. Several cases depend on the current clock, so they
 * use tolerances or day counts instead of exact instants.
 */
package it.fenvabex.promemoria

import it.fenvabex.promemoria.util.TextParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

class TextParserTest {
    /**
     * A null result means the phrase was not understood, and !! fails the test.
     */
    private fun event(text: String, defaultPreWarning: Int = 15) = TextParser.parseEventFromText(text, defaultPreWarning)!!
    private fun time(text: String) = event(text).let { listOf(it.hour, it.minute) }
    private fun calendar(millis: Long) = Calendar.getInstance().apply { timeInMillis = millis }
    private fun daysFromToday(millis: Long): Int {
        val start = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 12) }
        val day = calendar(millis).apply { set(Calendar.HOUR_OF_DAY, 12) }
        // Both sides sit at noon and the result is rounded, so a 23- or 25-hour day still counts
        // as one, for example 23/24 rounds to 1.
        return Math.round((day.timeInMillis - start.timeInMillis) / 86_400_000.0).toInt()
    }

    @Test fun readsTimesOfDay() {
        assertEquals(listOf(9, 30), time("riunione alle 9:30"))
        assertEquals(listOf(9, 30), time("riunione alle 9 e 30"))
        assertEquals(listOf(9, 0), time("riunione alle 9"))
        assertEquals(listOf(12, 0), time("pranzo a mezzogiorno"))
        assertEquals(listOf(1, 0), time("chiamata all'una"))
        // With no time, the parser gives 09:00.
        assertEquals(listOf(9, 0), time("riunione"))
    }

    @Test fun afternoonEveningAndNightShiftTheHour() {
        // pomeriggio and sera add 12 hours; di notte moves 10 to 22 but keeps 2 at 2.
        assertEquals(15, event("caffè alle 3 del pomeriggio").hour)
        assertEquals(21, event("cena alle 9 di sera").hour)
        assertEquals(22, event("film alle 10 di notte").hour)
        assertEquals(2, event("treno alle 2 di notte").hour)
    }

    @Test fun relativeTimesCountFromNow() {
        val now = System.currentTimeMillis()
        // Each allows up to one minute of difference from the expected instant.
        assertTrue(Math.abs(event("pausa tra 30 minuti").dateMillis - (now + 30 * 60_000)) < 60_000)
        assertTrue(Math.abs(event("pausa tra 2 ore").dateMillis - (now + 2 * 3_600_000)) < 60_000)
    }

    @Test fun readsNamedDatesTomorrowAndDayAfter() {
        val exam = calendar(event("esame il 12 marzo alle 10").dateMillis)
        assertEquals(listOf(12, Calendar.MARCH, 10), listOf(exam.get(Calendar.DAY_OF_MONTH), exam.get(Calendar.MONTH), exam.get(Calendar.HOUR_OF_DAY)))
        // A named date that has already passed this year must be moved into the future.
        assertTrue(exam.timeInMillis > System.currentTimeMillis())
        assertEquals(1, daysFromToday(event("dentista domani alle 8 con 10 minuti di preavviso").dateMillis))
        assertEquals(2, daysFromToday(event("dentista dopodomani alle 8 e 30").dateMillis))
        // With oggi the date stays today even when the time has passed.
        assertEquals(0, daysFromToday(event("riunione oggi alle 0:01").dateMillis))
    }

    @Test fun pastTimeMovesToItsNextOccurrence() {
        val twoHoursAgo = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, -2) }
        val parsed = event("riunione alle %d e %02d".format(twoHoursAgo.get(Calendar.HOUR_OF_DAY), twoHoursAgo.get(Calendar.MINUTE)))
        val ahead = parsed.dateMillis - System.currentTimeMillis()
        // A time two hours ago without a day moves to tomorrow, about 22 hours ahead; dropped
        // seconds bring it slightly under 22 hours.
        assertTrue(ahead in (21 * 3_600_000L)..(22 * 3_600_000L))
    }

    @Test fun readsPreWarningAmountsAndKeywords() {
        assertEquals(10, event("riunione alle 9 con 10 minuti di preavviso").preWarningMinutes)
        assertEquals(120, event("riunione alle 9 avvisami 2 ore prima").preWarningMinutes)
        assertEquals(1440, event("riunione alle 9 1 giorno di preavviso").preWarningMinutes)
        // The warning keyword with no amount uses the default passed in.
        assertEquals(20, event("riunione alle 9 con preavviso", defaultPreWarning = 20).preWarningMinutes)
        // Without any warning wording the result is 0, not the default of 15.
        assertEquals(0, event("riunione alle 9").preWarningMinutes)
        assertEquals(20, TextParser.parseAlarmFromText("sveglia alle 6 avvisami", 20)!!.preWarningMinutes)
    }

    @Test fun cleansTheTitle() {
        // Command words, articles, date and time are removed and the first letter is capitalised.
        assertEquals("Riunione con capo", event("Inserisci un evento riunione con il capo domani alle 10 e 30").title)
        assertEquals("Esame", event("ricordami esame il 12 marzo alle 9 con preavviso").title)
        // When nothing remains, the title falls back to "Nuovo Evento".
        assertEquals("Nuovo Evento", event("domani alle 10").title)
    }
}
