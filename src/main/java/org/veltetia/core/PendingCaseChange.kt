/*
 * Carries a case change with its patch and put actions and mutable progress flags for each step.
 */
package org.veltetia.core

internal class PendingCaseChange(
    val caseId: String,
    val draft: CaseDraft,
    val case: CaseItem,
    val policyRevision: Long,
    val patchAction: String,
    val putAction: String,
) {
    var patchDone = false
    var patchRevision: Long? = null
    var putDone = false
}
