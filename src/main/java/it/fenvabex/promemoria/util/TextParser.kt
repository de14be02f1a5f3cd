/*
 * Turns free-form Italian text into an event, an alarm or an error message. parseSmartVoiceCommand
 * picks the path from a keyword. parseEventFromText and parseAlarmFromText each work in the same
 * order: time from regexes, then hour fixes from daypart words, then pre-warning minutes. The
 * event path also finds a date and builds a title, while the alarm path finds a recurrence. Every
 * call lowercases its input first, reads the current clock through Calendar, and keeps no state
 * between calls.
 */
package it.fenvabex.promemoria.util

import it.fenvabex.promemoria.data.AlarmEntity
import it.fenvabex.promemoria.data.EventEntity
import java.util.Calendar

object TextParser {

    /**
     * Sealed result type, so a `when` over the outcome must handle all three cases: Event, Alarm
     * and Error.
     */
    sealed class ParseResult {
        data class Event(val entity: EventEntity) : ParseResult()
        data class Alarm(val entity: AlarmEntity) : ParseResult()
        data class Error(val message: String) : ParseResult()
    }

    /**
     * The word "sveglia" anywhere in the text chooses the alarm path, and any other text goes to
     * the event path. A null from either parser becomes an Error with an Italian message.
     * defaultPreWarning is passed through and is used only when a reminder keyword appears without
     * a number.
     */
    fun parseSmartVoiceCommand(text: String, defaultPreWarning: Int = 15): ParseResult {
        val lowerText = text.lowercase()
        
        if (lowerText.contains("sveglia")) {
            val alarm = parseAlarmFromText(text, defaultPreWarning)
            return if (alarm != null) ParseResult.Alarm(alarm) else ParseResult.Error("Non ho capito l'orario della sveglia.")
        } else {
            val event = parseEventFromText(text, defaultPreWarning)
            return if (event != null) ParseResult.Event(event) else ParseResult.Error("Non ho capito la data o l'ora dell'evento.")
        }
    }

    fun parseEventFromText(text: String, defaultPreWarning: Int = 15): EventEntity? {
        val lowerText = text.lowercase()
        
        // 1. Time extraction - supports "9:30", "9 30", "9 e 30".
        val timeRegex = Regex("""([0-9]{1,2}|una|l'una)[:. e]+([0-9]{2})""")
        val timeMatch = timeRegex.find(lowerText)
        
        // Covers an hour without minutes after a lead word, for example "alle 8" or "ore 17". It
        // also covers the named hours midnight and noon.
        val simpleTimeRegex = Regex("""(?:alle|le|per le|ore|all'|all |a )\s*([0-9]{1,2}|una|mezzanotte|mezzogiorno)""")
        val simpleTimeMatch = simpleTimeRegex.find(lowerText)

        // Check for relative time "tra X minuti/ore" before absolute time
        val relativeTimeRegex = Regex("""tra\s+([0-9]{1,2})\s+(minut[oi]|or[ea])""")
        val relativeMatch = relativeTimeRegex.find(lowerText)
        
        // If no time is found, events default to 09:00.
        var hour = 9
        var minute = 0
        var hourStr = ""
        var isRelative = false
        var relDay = 0
        var relMonth = 0
        var relYear = 0

        // The offset is added to the current time, so the day can roll over. At 23:50, "tra 20
        // minuti" gives 00:10 on the next day. The reached date is kept in rel* for the date step.
        if (relativeMatch != null) {
            val amount = relativeMatch.groupValues[1].toInt()
            val unit = relativeMatch.groupValues[2]
            val calTemp = Calendar.getInstance()
            if (unit.startsWith("minut")) {
                calTemp.add(Calendar.MINUTE, amount)
            } else if (unit.startsWith("or")) {
                calTemp.add(Calendar.HOUR_OF_DAY, amount)
            }
            hour = calTemp.get(Calendar.HOUR_OF_DAY)
            minute = calTemp.get(Calendar.MINUTE)
            
            // Keep the date reached after the addition
            relDay = calTemp.get(Calendar.DAY_OF_MONTH)
            relMonth = calTemp.get(Calendar.MONTH)
            relYear = calTemp.get(Calendar.YEAR)
            isRelative = true
        } else {
            if (timeMatch != null) {
                hourStr = timeMatch.groupValues[1]
                minute = timeMatch.groupValues[2].toInt()
            } else if (simpleTimeMatch != null) {
                hourStr = simpleTimeMatch.groupValues[1]
            }
        }

        // hourStr stays empty on the relative path, so a computed relative time is never shifted
        // by the daypart words.
        if (hourStr.isNotEmpty()) {
            hour = when (hourStr) {
                "mezzogiorno" -> 12
                "mezzanotte" -> 0
                "una", "l'una" -> 1
                else -> hourStr.toInt()
            }
            
            // Adjust for PM if explicitly mentioned
            if (lowerText.contains("pomeriggio") || lowerText.contains("sera") || lowerText.contains("stasera")) {
                if (hour < 12) hour += 12
            } else if (lowerText.contains("notte")) {
                if (hour == 12) hour = 0
                else if (hour in 8..11) hour += 12
            }
        }

        // 2. Date extraction
        val months = listOf("gennaio", "febbraio", "marzo", "aprile", "maggio", "giugno", 
                            "luglio", "agosto", "settembre", "ottobre", "novembre", "dicembre")
        
        // The date defaults to today.
        var day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        var month = Calendar.getInstance().get(Calendar.MONTH)
        var year = Calendar.getInstance().get(Calendar.YEAR)
        var isDomani = false

        // "dopodomani" contains "domani", so this flag is also set for "dopodomani". The date
        // branch below tests "dopodomani" first, so that word still gives +2 days.
        if (lowerText.contains("domani")) {
            isDomani = true
        } else if (lowerText.contains("dopodomani")) {
            isDomani = false // Will handle +2
        }

        // Interpret date written like "X gennaio" or "X aprile"
        val dateRegex = Regex("""([0-9]{1,2})\s+([a-z]+)""")
        // Only a number followed by a real month name counts, as in "5 marzo". This is a Sequence,
        // so it is evaluated again each time it is used.
        val dateMatches = dateRegex.findAll(lowerText).filter { it.groupValues[2] in months }
        
        // The date is chosen in priority order: relative time, then an explicit day and month (the
        // first one found wins), then domani or dopodomani. The year stays the current one unless
        // the relative or day-offset path sets it.
        if (isRelative) {
            day = relDay
            month = relMonth
            year = relYear
        } else if (dateMatches.any()) {
            for (match in dateMatches) {
                val potentialDay = match.groupValues[1].toInt()
                val potentialMonthStr = match.groupValues[2]
                val potentialMonth = months.indexOf(potentialMonthStr)
                if (potentialMonth != -1) {
                    day = potentialDay
                    month = potentialMonth
                    break
                }
            }
        } else if (isDomani || lowerText.contains("dopodomani")) {
            val calDate = Calendar.getInstance()
            if (lowerText.contains("dopodomani")) {
                calDate.add(Calendar.DAY_OF_MONTH, 2)
            } else {
                calDate.add(Calendar.DAY_OF_MONTH, 1)
            }
            day = calDate.get(Calendar.DAY_OF_MONTH)
            month = calDate.get(Calendar.MONTH)
            year = calDate.get(Calendar.YEAR)
        }

        val cal = Calendar.getInstance().apply {
            set(Calendar.YEAR, year)
            set(Calendar.MONTH, month)
            set(Calendar.DAY_OF_MONTH, day)
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
        }

        // Unless the time is relative or the day was named, a time already past moves to its next occurrence
        if (!isRelative && !isDomani && !lowerText.contains("oggi") && !lowerText.contains("dopodomani")) {
            // There is one minute of tolerance. At 15:00, "riunione alle 9" gives today at 09:00,
            // which is past, so it moves to tomorrow at 09:00. A past "5 marzo" moves to next year
            // instead. Relative times and named days (oggi, domani, dopodomani) are never moved.
            if (cal.timeInMillis < System.currentTimeMillis() - 60000) {
                // Date-like text moves to next year, otherwise to tomorrow
                if (dateMatches.any()) {
                    cal.add(Calendar.YEAR, 1)
                } else {
                    cal.add(Calendar.DAY_OF_MONTH, 1)
                }
            }
        }

        // 3. Pre-warning extraction
        var preWarningMinutes = 0
        
        // This needs a number, a unit and "prima" or "di preavviso". The reminder words in front
        // are optional, so "2 ore prima" matches on its own.
        val preWarningRegex = Regex("""(?:con promemoria\s+|con preavviso\s+|avvisami\s+|ricordamelo\s+)?([0-9]+)\s+(minut[oi]|or[ea]|giorn[oi])\s+(di preavviso|prima)""", RegexOption.IGNORE_CASE)
        val preWarningMatch = preWarningRegex.find(lowerText)
        if (preWarningMatch != null) {
            // The unit is turned into minutes: "2 ore prima" gives 120, and "1 giorno di
            // preavviso" gives 1440.
            val amount = preWarningMatch.groupValues[1].toIntOrNull() ?: 0
            val unit = preWarningMatch.groupValues[2].lowercase()
            preWarningMinutes = when {
                unit.startsWith("minut") -> amount
                unit.startsWith("or") -> amount * 60
                unit.startsWith("giorn") -> amount * 1440
                else -> 60
            }
        } else if (lowerText.contains("con preavviso") || lowerText.contains("avvisami") || lowerText.contains("ricordamelo") || lowerText.contains("con promemoria")) {
            preWarningMinutes = defaultPreWarning
        }

        // 4. Title extraction
        val title = extractEventTitle(lowerText, months, preWarningRegex)

        // dateMillis already carries the hour and minute. Moving it by a day or a year leaves hour
        // and minute unchanged, so they stay consistent with it.
        return EventEntity(
            title = title,
            dateMillis = cal.timeInMillis,
            hour = hour,
            minute = minute,
            note = "",
            preWarningMinutes = preWarningMinutes
        )
    }

    /**
     * Returns null when no time form matches. An alarm is never created at the default hour 7.
     */
    fun parseAlarmFromText(text: String, defaultPreWarning: Int = 15): AlarmEntity? {
        val lowerText = text.lowercase()
        
        // 1. Time extraction
        val timeRegex = Regex("""([0-9]{1,2}|una|l'una)[:. e]+([0-9]{2})""")
        val timeMatch = timeRegex.find(lowerText)
        
        val simpleTimeRegex = Regex("""(?:alle|le|per le|ore|all'|all |a )\s*([0-9]{1,2}|una|mezzanotte|mezzogiorno)""")
        val simpleTimeMatch = simpleTimeRegex.find(lowerText)

        val relativeTimeRegex = Regex("""tra\s+([0-9]{1,2})\s+(minut[oi]|or[ea])""")
        val relativeMatch = relativeTimeRegex.find(lowerText)
        
        var hour = 7
        var minute = 0
        var hourStr = ""

        // Only hour and minute are kept from a relative offset. An alarm has no date field here,
        // so a rollover past midnight is dropped.
        if (relativeMatch != null) {
            val amount = relativeMatch.groupValues[1].toInt()
            val unit = relativeMatch.groupValues[2]
            val calTemp = Calendar.getInstance()
            if (unit.startsWith("minut")) {
                calTemp.add(Calendar.MINUTE, amount)
            } else if (unit.startsWith("or")) {
                calTemp.add(Calendar.HOUR_OF_DAY, amount)
            }
            hour = calTemp.get(Calendar.HOUR_OF_DAY)
            minute = calTemp.get(Calendar.MINUTE)
        } else if (timeMatch != null) {
            hourStr = timeMatch.groupValues[1]
            minute = timeMatch.groupValues[2].toInt()
        } else if (simpleTimeMatch != null) {
            hourStr = simpleTimeMatch.groupValues[1]
        } else {
            return null // Must have time
        }

        if (hourStr.isNotEmpty()) {
            hour = when (hourStr) {
                "mezzogiorno" -> 12
                "mezzanotte" -> 0
                "una", "l'una" -> 1
                else -> hourStr.toInt()
            }

            if (lowerText.contains("pomeriggio") || lowerText.contains("sera") || lowerText.contains("stasera")) {
                if (hour < 12) hour += 12
            } else if (lowerText.contains("notte")) {
                if (hour == 12) hour = 0
                else if (hour in 8..11) hour += 12
            }
        }

        // 2. Recurrence
        var recurrence = "SINGLE"
        if (lowerText.contains("tutti i giorni") || lowerText.contains("ogni giorno")) {
            recurrence = "EVERY_DAY"
        }

        // 3. Pre-warning
        var preWarningMinutes = 0
        val preWarningRegex = Regex("""(?:con promemoria\s+|con preavviso\s+|avvisami\s+|ricordamelo\s+)?([0-9]+)\s+(minut[oi]|or[ea]|giorn[oi])\s+(di preavviso|prima)""", RegexOption.IGNORE_CASE)
        val preWarningMatch = preWarningRegex.find(lowerText)
        if (preWarningMatch != null) {
            val amount = preWarningMatch.groupValues[1].toIntOrNull() ?: 0
            val unit = preWarningMatch.groupValues[2].lowercase()
            preWarningMinutes = when {
                unit.startsWith("minut") -> amount
                unit.startsWith("or") -> amount * 60
                unit.startsWith("giorn") -> amount * 1440
                else -> 60
            }
        } else if (lowerText.contains("con preavviso") || lowerText.contains("avvisami") || lowerText.contains("ricordamelo") || lowerText.contains("con promemoria")) {
            preWarningMinutes = defaultPreWarning
        }

        // 4. Title
        val title = "Sveglia"

        // The title is always "Sveglia". selectedDays is left empty and ringtoneUri is null, and
        // the alarm is returned already enabled.
        return AlarmEntity(
            text = title,
            hour = hour,
            minute = minute,
            recurrenceType = recurrence,
            selectedDays = "",
            ringtoneUri = null,
            isEnabled = true,
            preWarningMinutes = preWarningMinutes
        )
    }

    /**
     * This strips command words, reminder phrases, dates, times and filler words in order, then
     * keeps at most five words. For example, "aggiungi cena con marco domani alle 20" loses
     * "aggiungi", then "domani", then "alle 20". That leaves "Cena con marco".
     */
    private fun extractEventTitle(lowerText: String, months: List<String>, preWarningRegex: Regex): String {
        var titleStr = lowerText.trim()

        // Strip command prefixes
        val prefixesToRemove = listOf(
            "inserisci un evento", "inserisci evento", "inserisci un", "inserisci una", "inserisci",
            "aggiungi un evento", "aggiungi evento", "aggiungi",
            "crea un evento", "crea evento", "crea",
            "metti un evento", "metti evento", "metti la", "metti il", "metti un", "metti una", "metti",
            "imposta un", "imposta una", "imposta",
            "ricordami di", "ricordami",
            "promemoria per", "promemoria"
        )

        // Ensure longest prefixes are checked first to avoid partial replacement issues
        val sortedPrefixes = prefixesToRemove.sortedByDescending { it.length }

        // At most one prefix is removed, and only at the start of the text.
        for (prefix in sortedPrefixes) {
            if (titleStr.startsWith(prefix)) {
                titleStr = titleStr.substring(prefix.length).trim()
                break
            }
        }

        // Remove pre-warning segment text
        titleStr = titleStr.replace(preWarningRegex, " ").trim()
        
        // Remove heavy command words anywhere
        titleStr = Regex("""con preavviso|con promemoria|avvisami|ricordamelo""").replace(titleStr, " ").trim()

        // Remove date phrases
        val monthsPattern = months.joinToString("|")
        // The form with "il" is removed first, so "il 5 marzo" leaves no stray "il". The bare
        // pattern then catches any remaining "5 marzo".
        titleStr = Regex("""il\s+\d{1,2}\s+(?:$monthsPattern)""").replace(titleStr, " ")
        titleStr = Regex("""\d{1,2}\s+(?:$monthsPattern)""").replace(titleStr, " ")
        titleStr = Regex("""\b(oggi|domani|dopodomani)\b""").replace(titleStr, " ")

        // Remove time phrases
        titleStr = Regex("""(?:alle|le|per le|ore|all'|all|a)\s*\d{1,2}[:.]\d{2}""").replace(titleStr, " ")
        titleStr = Regex("""(?:alle|le|per le|ore|all'|all|a)\s*\d{1,2}(?:\s+e\s+\d{2})?""").replace(titleStr, " ")
        titleStr = Regex("""tra\s+\d{1,2}\s+(?:minut[oi]|or[ea])""").replace(titleStr, " ")
        titleStr = Regex("""\b(mezzanotte|mezzogiorno|pomeriggio|sera|stasera|notte)\b""").replace(titleStr, " ")

        // Remove filler words
        val stopWords = setOf("un", "una", "uno", "il", "la", "lo", "i", "gli", "le", "di", "del", "della", "per", "evento", "impegno", "appuntamento")
        // Filler words are dropped only as whole tokens after splitting on whitespace, so words
        // that contain them stay intact.
        val words = titleStr.split(Regex("\\s+"))
            .filter { it.isNotBlank() && it !in stopWords }
        
        titleStr = words.take(5).joinToString(" ").trim()
        
        // When nothing is left after stripping, for example "aggiungi domani alle 9", the title
        // falls back to "Nuovo Evento".
        if (titleStr.isBlank()) {
            titleStr = "Nuovo Evento"
        } else {
            // Capitalize first letter
            titleStr = titleStr.substring(0, 1).uppercase() + titleStr.substring(1)
        }
        
        return titleStr
    }
}
