/*
 * Input fields used to build a case's creation and policy request bodies.
 */
package org.veltetia.core

data class CaseDraft(
    val code: String,
    val clientPersonId: String,
    val lawyerPersonIds: List<String>,
    val managerPersonId: String,
    val threshold: Int,
    val sharingMode: String
)
