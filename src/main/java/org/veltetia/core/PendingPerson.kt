/*
 * File-private pairing of a person input with an id and action.
 */
package org.veltetia.core

private class PendingPerson(
    val input: PersonInput,
    val personId: String,
    val action: String,
)
