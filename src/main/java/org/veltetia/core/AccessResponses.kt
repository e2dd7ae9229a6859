/*
 * Turns an access-request JSON record into an AccessItem and checks it against the binary signed
 * request carried in the same record. item reads the fields and limits state and intent to fixed
 * sets. It then decodes the signed request, checks its prefix and profile through requestProfile,
 * and requires the request id, document id, version, requester, expiry and creation time inside
 * those bytes to equal the JSON values. Any missing, malformed or mismatched value throws
 * IllegalArgumentException from require.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject

object AccessResponses {
    /**
     * Returns the profile byte only if every other prefix byte equals SIGNED_REQUEST_PREFIX and
     * the total length is valid for that profile; a wire shorter than the prefix fails before any
     * byte is compared.
     */
    fun requestProfile(wire: ByteArray): Int {
        require(wire.size >= SIGNED_REQUEST_PREFIX.size)
        // Byte 13 carries the signature profile and is not part of the fixed prefix.
        for (i in SIGNED_REQUEST_PREFIX.indices) {
            if (i == 13) continue
            require(wire[i] == SIGNED_REQUEST_PREFIX[i])
        }
        val profile = wire[13].toInt()
        require(SignatureProfiles.accessRequestSizeValid(profile, wire.size))
        return profile
    }

    fun item(json: JsonObject): AccessItem {
        val result = AccessItem(
            id = json.id("request_id"),
            documentId = json.id("document_id"),
            version = json.revision("version"),
            requesterPersonId = json.id("requester_person_id"),
            requesterDeviceId = json.id("requester_device_id"),
            state = json.text("state"),
            expiresAt = json.number("expires_at"),
            intent = json.text("intent"),
            decisions = json.items("decisions").map {
                AccessDecisionItem(it.id("person_id"), it.id("device_id"), it.text("decision"))
            },
        )
        require(result.state in listOf("pending", "completed", "canceled", "expired"))
        require(result.intent in listOf("open", "rotate"))
        val signedRequest = Encoding.base64(json.text("signed_request"), SignatureProfiles.ACCESS_REQUEST_V2_BYTES)
        // Called only for its checks; the returned profile is not used.
        requestProfile(signedRequest)
        // The fields embedded in the signed request must match the JSON fields.
        require(Encoding.hex(signedRequest.copyOfRange(15, 31)) == result.documentId)
        require(Encoding.int64(signedRequest, 31) == result.version)
        require(Encoding.hex(signedRequest.copyOfRange(89, 105)) == result.requesterPersonId)
        require(Encoding.hex(signedRequest.copyOfRange(105, 121)) == result.requesterDeviceId)
        require(Encoding.hex(signedRequest.copyOfRange(185, 201)) == result.id)
        require(Encoding.int64(signedRequest, 241) == result.expiresAt)
        // created_at is compared with the signed bytes but is not kept in the result.
        require(Encoding.int64(signedRequest, 233) == json.number("created_at"))
        return result
    }
}
