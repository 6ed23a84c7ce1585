package cz.calrovio.uncut.ui.screens

/**
 * Returns null for every index; an index outside items still throws.
 */
class ItemTypeProvider(
    private val items: List<Any>
) : (Int) -> Any? {
    // The item is only looked up; no content type is assigned.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
