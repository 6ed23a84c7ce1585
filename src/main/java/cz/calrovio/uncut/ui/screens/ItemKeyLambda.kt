package cz.calrovio.uncut.ui.screens

class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    /**
     * Maps a grid index to the key of that item; the index must lie within items.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
