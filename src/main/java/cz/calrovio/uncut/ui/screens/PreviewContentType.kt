package cz.calrovio.uncut.ui.screens

// contentType is always null; the lookup only checks the index.
internal class PreviewContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        // Null puts every item in one shared content type.
        return null
    }
}
