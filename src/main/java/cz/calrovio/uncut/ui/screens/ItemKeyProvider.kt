package cz.calrovio.uncut.ui.screens

class ItemKeyProvider(
    private val keyResolver: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Passes both index and item to keyResolver; an index outside items throws.
     */
    override fun invoke(index: Int): Any = keyResolver(index, items[index])
}
