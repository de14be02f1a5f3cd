package it.fenvabex.promemoria.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Default data repository implementation emitting a fixed list.
 */
class DefaultDataRepository : DataRepository {

    /**
     * Each collector gets one list, then the flow completes.
     */
    override val data: Flow<List<String>> = flow {
        emit(listOf("Android"))
    }
}
