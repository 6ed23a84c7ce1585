package cz.calrovio.uncut.ui.screens

// contentType är alltid null; åtkomsten kontrollerar bara indexet.
internal class PreviewContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        // Null puts every item in one shared content type.
        return null
    }
}
