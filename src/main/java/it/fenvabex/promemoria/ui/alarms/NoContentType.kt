package it.fenvabex.promemoria.ui.alarms

/** Functor: contentType = null. O(1). */
object NoContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
