package it.fenvabex.promemoria.ui.alarms

/** Functor: extracts content type from item at index. O(1). */
class LazyItemContentType<in T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, or this lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
