package cz.calrovio.uncut.ui.screens

// A key per index, computed from the element at that position.
internal class PreviewItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * i must lie within items, or the list access throws.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
