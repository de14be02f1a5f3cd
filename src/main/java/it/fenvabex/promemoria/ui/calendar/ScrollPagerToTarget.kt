/*
 * Jumps without animation to page 500 plus targetOffset, page 500 being the one UpdateCurrentMonth
 * treats as this month; targetOffset 3 lands on page 503.
 */
package it.fenvabex.promemoria.ui.calendar

import androidx.compose.foundation.pager.PagerState

class ScrollPagerToTarget(
    private val pagerState: PagerState,
    private val targetOffset: Int
) {
    suspend operator fun invoke() {
        pagerState.scrollToPage(500 + targetOffset)
    }
}
