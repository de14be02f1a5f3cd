/*
 * Screen state: loading, a loaded list of strings, or a failure holding its throwable.
 */
package it.fenvabex.promemoria.ui.main

sealed interface MainScreenUiState {
    object Loading : MainScreenUiState
    data class Success(val data: List<String>) : MainScreenUiState
    data class Error(val throwable: Throwable) : MainScreenUiState
}
