/*
 * Bundles one immutable snapshot of document screen state: cases, recipients, documents, access
 * requests, the opened file with its signature and endorsement details, and flags for allowed
 * actions.
 */
package org.veltetia.core

/**
 * All properties default, so DocumentView() is an empty state with nothing selected, every flag
 * false and the sign-in prompt as message; copy() derives changed snapshots.
 */
data class DocumentView(
    val cases: List<CaseItem> = emptyList(),
    val selectedCase: CaseItem? = null,
    val recipients: List<RecipientChoice> = emptyList(),
    val documents: List<DocumentItem> = emptyList(),
    val requests: List<AccessItem> = emptyList(),
    val selectedRequest: AccessItem? = null,
    val pendingRequestId: String? = null,
    val uploadPending: Boolean = false,
    val opened: OpenedFileInfo? = null,
    val canOpen: Boolean = false,
    val canContribute: Boolean = false,
    val canDecline: Boolean = false,
    val canRotateOpened: Boolean = false,
    val signature: VersionSignatureInfo? = null,
    val openedVersion: OpenedVersion? = null,
    val endorsement: EndorsementStatus? = null,
    val modeWarning: String? = null,
    val pendingEndorsements: Int = 0,
    val endorsementAlarms: List<EndorsementAlarm> = emptyList(),
    val message: String = "Inicie una sesión normal para consultar documentos.",
)
