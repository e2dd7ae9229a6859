/*
 * Holds the saved intake state that is passed to IntakeRunner.restore; either field may be null.
 */
package org.veltetia.android

data class IntakeSnapshot(val link: String?, val current: String?)
