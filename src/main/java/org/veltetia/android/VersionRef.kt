/*
 * Names one version of a document by its id and version number.
 */
package org.veltetia.android

internal data class VersionRef(val documentId: String, val version: Long)
