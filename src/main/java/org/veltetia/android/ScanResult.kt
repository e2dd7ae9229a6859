package org.veltetia.android

/** Outcome of one scan: the decoded payload, a cancellation, an unavailable scanner, or a scanner not yet ready. */
internal sealed interface ScanResult {
    /** A payload was decoded. */
    data class Code(val raw: String) : ScanResult

    /** The scanner returned without a payload — not an error, just nothing to hand over. */
    data object Cancelled : ScanResult

    /** No usable scanner. */
    data object Unavailable : ScanResult

    /** The scanner is not ready yet. */
    data object Preparing : ScanResult
}
