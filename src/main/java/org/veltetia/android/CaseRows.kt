package org.veltetia.android

import org.veltetia.core.CaseItem
import org.veltetia.core.DocumentView

/** Where the stamped case sits among the found cases: under its row in the
 *  listing, or after them all when the listing does not hold it. */
internal object CaseRows {

    /** The stamped case when it carries the id of [listed]; otherwise null. */
    fun detailUnder(listed: CaseItem, view: DocumentView): CaseItem? =
        view.selectedCase?.takeIf { it.id == listed.id }

    /** The stamped case when no case in [DocumentView.cases] carries its id;
     *  otherwise null. */
    fun detailAfter(view: DocumentView): CaseItem? {
        val stamped = view.selectedCase ?: return null
        return stamped.takeIf { c -> view.cases.none { it.id == c.id } }
    }
}
