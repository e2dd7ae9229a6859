/*
 * Exposes endorsement and case administration actions as suspend extensions on SessionController.
 * Endorsement actions go through documentOperation, and case actions go through caseOperation.
 * caseOperation runs the action inside operation, between two documentAuthorization calls.
 */
package org.veltetia.core

suspend fun SessionController.signOpenedVersion() = documentOperation { documentWorkflow.endorsements.signOpened() }

suspend fun SessionController.refreshEndorsements(documentId: String, version: Long) =
    documentOperation { documentWorkflow.endorsements.refresh(documentId, version) }

suspend fun SessionController.retryPendingEndorsements() = documentOperation { documentWorkflow.endorsements.submitPending() }

suspend fun SessionController.exportEndorsementEvidence(write: (Map<String, ByteArray>) -> Unit) =
    documentOperation { documentWorkflow.endorsements.exportEvidence(write) }

suspend fun SessionController.refreshCaseAdministration() =
    caseOperation { caseAdministration.refresh() }

suspend fun SessionController.createCase(draft: CaseDraft) =
    caseOperation { caseAdministration.createCase(draft) }

suspend fun SessionController.updateCasePolicy(original: CaseItem, draft: CaseDraft) =
    caseOperation { caseAdministration.updatePolicy(original, draft) }

suspend fun SessionController.updateGlobalPolicy(minThreshold: Int, maxLawyers: Int) =
    caseOperation { caseAdministration.updateGlobalPolicy(minThreshold, maxLawyers) }

private suspend fun SessionController.caseOperation(action: () -> Unit) = operation {
    try {
        documentAuthorization()
        action()
        documentAuthorization()
    } catch (error: Exception) {
        // An HTTP 401 clears the session before the failure is recorded. Other errors keep the
        // session. Rethrowing lets operation still see the error after caseAdministration.failure
        // has it.
        if ((error as? HttpFailure)?.status == 401) clearSession()
        caseAdministration.failure(error)
        throw error
    }
}
