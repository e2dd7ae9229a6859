/*
 * A case as read back, with revision, archive flag, and defaults for sharing mode and manager.
 */
package org.veltetia.core

data class CaseItem(
    val id: String,
    val code: String,
    val revision: Long,
    val clientPersonId: String,
    val lawyerPersonIds: List<String>,
    val threshold: Int,
    val archived: Boolean,
    val sharingMode: String = "joint",
    val managerPersonId: String? = null
)
