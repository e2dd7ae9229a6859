/*
 * Parses server JSON into person, case and policy values and rejects any that break shape rules
 * through require. It also builds the JSON request bodies as UTF-8 bytes. Case creation and policy
 * updates share one helper for the policy fields, so both bodies carry the same keys.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object CaseResponses {
    fun me(json: JsonObject, config: ProfileConfig): PersonEntry {
        // The response must belong to this device, or an IllegalArgumentException is thrown before
        // the person is parsed.
        require(json.id("device_id") == config.deviceId)
        return person(json.objectAt("person")).also {
            // This runs after the person's own fields are validated, and the person must then
            // match the configured one.
            require(it.personId == config.personId)
        }
    }

    fun person(json: JsonObject): PersonEntry =
        PersonEntry(
            json.id("person_id"),
            json.text("display_name"),
            json.text("kind"),
            json.getValue("admin").jsonPrimitive.boolean,
            json.number("signature_scheme").toInt()
        ).also {
            // Only the kinds client and lawyer are accepted; any other value fails.
            require(it.kind == "client" || it.kind == "lawyer")
            require(SignatureProfiles.valid(it.signatureScheme))
        }

    fun case(json: JsonObject): CaseItem =
        DocumentContexts.case(json).also {
            // The manager must be present and be one of the case's lawyers; a null manager fails
            // in requireNotNull.
            require(requireNotNull(it.managerPersonId) in it.lawyerPersonIds)
        }

    fun policyRevision(json: JsonObject): Long =
        json.objectAt("policy").revision("revision")

    fun global(json: JsonObject): GlobalPolicyInfo =
        GlobalPolicyInfo(
            json.number("min_threshold").toInt(),
            json.number("max_lawyers").toInt(),
            json.revision("revision")
        ).also {
            // With max 5, min 2 passes, while min 0 or min 6 fails; max 300 fails even with min 1,
            // and the range also forces max to be at least 1.
            require(it.minThreshold in 1..it.maxLawyers && it.maxLawyers <= 255)
        }

    /**
     * Revision 7 gives "r-7" with the quote characters kept in the string.
     */
    fun etag(revision: Long): String = "\"r-$revision\""

    fun caseInput(caseId: String, draft: CaseDraft): ByteArray = buildJsonObject {
        put("case_id", caseId)
        put("code", draft.code)
        put("manager_person_id", draft.managerPersonId)
        putJsonObject("policy") { policyFields(draft) }
    }.toString().encodeToByteArray()

    fun policyInput(draft: CaseDraft): ByteArray = buildJsonObject {
        policyFields(draft)
    }.toString().encodeToByteArray()

    /**
     * A null argument leaves its key out, so two nulls give the body {}.
     */
    fun casePatch(code: String?, managerPersonId: String?): ByteArray = buildJsonObject {
        code?.let { put("code", it) }
        managerPersonId?.let { put("manager_person_id", it) }
    }.toString().encodeToByteArray()

    fun globalInput(minThreshold: Int, maxLawyers: Int): ByteArray = buildJsonObject {
        put("min_threshold", minThreshold)
        put("max_lawyers", maxLawyers)
    }.toString().encodeToByteArray()

    /**
     * caseInput nests these fields under policy and policyInput puts them at top level, so both
     * carry the same keys.
     */
    private fun JsonObjectBuilder.policyFields(draft: CaseDraft) {
        put("client_person_id", draft.clientPersonId)
        putJsonArray("lawyer_person_ids") {
            draft.lawyerPersonIds.forEach { add(JsonPrimitive(it)) }
        }
        put("threshold", draft.threshold)
        put("sharing_mode", draft.sharingMode)
    }
}
