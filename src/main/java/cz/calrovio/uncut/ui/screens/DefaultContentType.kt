/*
 * Content-type function for lazy lists that returns null for every item.
 */
package cz.calrovio.uncut.ui.screens

object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
