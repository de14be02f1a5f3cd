package it.fenvabex.promemoria.ui.calendar

/**
 * Identical to NoEventContentType: returns null for every input.
 */
object NoDayEventContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
