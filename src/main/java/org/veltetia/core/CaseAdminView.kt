/*
 * Immutable bundle of a person, people, cases, global policy and message, each defaulted.
 */
package org.veltetia.core

data class CaseAdminView(
    val me: PersonEntry? = null,
    val people: List<PersonEntry> = emptyList(),
    val cases: List<CaseItem> = emptyList(),
    val global: GlobalPolicyInfo? = null,
    val message: String = "Consulte su perfil para administrar casos.",
)
