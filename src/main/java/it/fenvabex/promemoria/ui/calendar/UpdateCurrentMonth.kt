/*
 * Sets currentMonth to a new Calendar moved from now by the pager's distance from page 500.
 */
package it.fenvabex.promemoria.ui.calendar

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

import java.util.Calendar

class UpdateCurrentMonth(
    private val pagerState: PagerState,
    private val currentMonth: MutableState<Calendar>
) {
    suspend operator fun invoke() {
        // Page 500 shows the current month
        val offset = pagerState.currentPage - 500
        // Starts from the current time, so day and time are today's; for example, page 498 gives
        // two months back, with Calendar clamping a day that month lacks.
        val newCal = Calendar.getInstance()
        newCal.add(Calendar.MONTH, offset)
        currentMonth.value = newCal
    }
}
