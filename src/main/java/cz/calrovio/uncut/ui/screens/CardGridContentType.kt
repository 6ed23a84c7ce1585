/*
 * Turns a grid index into a content type by passing the item at that index to the wrapped lambda.
 */
package cz.calrovio.uncut.ui.screens

internal class CardGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
