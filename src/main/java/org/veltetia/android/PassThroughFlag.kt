/*
 * Suspending identity function that returns the given flag unchanged, without side effects.
 */
package org.veltetia.android

internal suspend fun passThroughFlag(value: Boolean): Boolean = value
