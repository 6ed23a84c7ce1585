package cz.calrovio.uncut.ui.screens

// Nyckel per index, räknad från elementet på samma plats.
internal class PreviewItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * i must lie within items, or the list access throws.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
