/*
 * Creates the keystore key, then returns true unless createKey throws.
 */
package org.veltetia.android

internal suspend fun KeystoreCustody.createKeyStep(): Boolean {
    createKey()
    return true
}
