/*
 * Content-type function that returns null for any item, so every item shares one type.
 */
package it.fenvabex.promemoria.ui.calendar

object NoEventContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
