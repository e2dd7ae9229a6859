/*
 * Pairing of a person input with an id and action.
 */
package org.veltetia.core

internal class PendingPerson(
    val input: PersonInput,
    val personId: String,
    val action: String,
)
