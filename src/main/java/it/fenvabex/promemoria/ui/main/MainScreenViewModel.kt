/*
 * Exposes the repository's list of strings as a screen state: Loading first, Success for each
 * emitted list, and Error once the source throws.
 */
package it.fenvabex.promemoria.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.fenvabex.promemoria.data.DataRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class MainScreenViewModel(dataRepository: DataRepository) : ViewModel() {

    /**
     * Typing map explicitly lets catch emit Error into the same flow; upstream collection stops 5
     * s after the last collector leaves.
     */
    val uiState: StateFlow<MainScreenUiState> = dataRepository.data
        .map<List<String>, MainScreenUiState>(MainScreenUiState::Success)
        .catch { emit(MainScreenUiState.Error(it)) }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = MainScreenUiState.Loading
        )
}
