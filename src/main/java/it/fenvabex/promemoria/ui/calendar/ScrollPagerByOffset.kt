/*
 * Animates the pager by offset pages from its current page; for example, offset -1 on page 500
 * goes to page 499.
 */
package it.fenvabex.promemoria.ui.calendar

import androidx.compose.foundation.pager.PagerState

class ScrollPagerByOffset(
    private val pagerState: PagerState,
    private val offset: Int
) {
    suspend operator fun invoke() {
        pagerState.animateScrollToPage(pagerState.currentPage + offset)
    }
}
