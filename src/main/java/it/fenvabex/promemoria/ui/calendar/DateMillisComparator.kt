/*
 * Orders events by dateMillis in natural order, so the earliest comes first.
 */
package it.fenvabex.promemoria.ui.calendar

import it.fenvabex.promemoria.data.EventEntity

class DateMillisComparator : Comparator<EventEntity> {
    override fun compare(a: EventEntity, b: EventEntity): Int = compareValues(a.dateMillis, b.dateMillis)
}
