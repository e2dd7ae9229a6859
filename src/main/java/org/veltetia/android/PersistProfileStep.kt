/*
 * Hands the sealed profile to the model's store to create it.
 */
package org.veltetia.android

internal suspend fun AndroidSessionModel.persistProfileStep(sealed: LocalProfile) {
    store.create(sealed)
}
