package it.fenvabex.promemoria.ui.calendar

import it.fenvabex.promemoria.data.EventEntity

import kotlin.comparisons.compareValues

// Orders events by their time of day, in minutes since midnight.
internal val EventTimeComparator = Comparator<EventEntity> { a, b ->
    compareValues(a.hour * 60 + a.minute, b.hour * 60 + b.minute)
}
