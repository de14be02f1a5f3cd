package it.fenvabex.promemoria.ui.calendar

/**
 * Identical to NullKey: returns null for every input.
 */
object NullKeyOther : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
