package org.veltetia.android

/** One picked version plus what it was picked for. */
internal data class VersionSelection(val version: VersionRef, val purpose: SelectionPurpose)
