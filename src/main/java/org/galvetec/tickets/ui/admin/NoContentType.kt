/*
 * A content-type function that ignores its item and always returns null.
 */
package org.galvetec.tickets.ui.admin

private object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
