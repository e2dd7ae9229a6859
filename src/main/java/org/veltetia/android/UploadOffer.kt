/*
 * Checks case and document state that gate the inbox's prepare and retry-upload actions.
 */
package org.veltetia.android

import org.veltetia.core.CaseItem
import org.veltetia.core.DocumentView

/**
 * Whether the inbox offers uploading: cases shared directly are never prepared, and a pending
 * upload may be retried.
 */
internal object UploadOffer {
    /**
     * Any mode other than exactly "direct" allows preparing.
     */
    fun canPrepare(case: CaseItem): Boolean = case.sharingMode != "direct"

    fun canRetry(view: DocumentView): Boolean = view.uploadPending
}
