package it.fenvabex.promemoria.ui.alarms

/** Functor: extracts key from item at index. O(1). */
class LazyItemKey<in T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, or this lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
