package it.fenvabex.promemoria.data

import kotlinx.coroutines.flow.Flow

/**
 * App data access.
 */
interface DataRepository {
    /**
     * Collectors receive lists of strings from this stream.
     */
    val data: Flow<List<String>>
}
