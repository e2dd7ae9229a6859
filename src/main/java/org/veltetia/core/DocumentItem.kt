/*
 * Value record of a document's ids and current version number.
 */
package org.veltetia.core

data class DocumentItem(
    val id: String,
    val caseId: String,
    val ownerPersonId: String,
    val currentVersion: Long,
)
