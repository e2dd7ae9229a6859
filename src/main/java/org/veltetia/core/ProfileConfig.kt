/*
 * Defines a serializable profile and its checks. httpsRoot accepts only an https URI that has a
 * host and no user info, query, fragment or path beyond "/". validate applies that test to both
 * URLs, passes the identifiers and root to Encoding with size arguments, restricts the class and
 * purpose values, and checks the label length and the signature scheme. validate throws on the
 * first failed rule.
 */
package org.veltetia.core

import java.net.URI
import java.net.URISyntaxException
import kotlinx.serialization.Serializable

const val HTTPS_ROOT_MESSAGE = "La dirección debe ser una raíz HTTPS sin credenciales ni parámetros."

fun httpsRoot(url: String): Boolean {
    val uri = try {
        URI(url)
    } catch (_: URISyntaxException) {
        // A string that fails to parse returns false instead of throwing.
        return false
    }
    return uri.scheme == "https" &&
        !uri.host.isNullOrBlank() &&
        uri.userInfo == null &&
        uri.query == null &&
        uri.fragment == null &&
        (uri.path == "" || uri.path == "/")
}

@Serializable
data class ProfileConfig(
    val apiUrl: String,
    val caUrl: String,
    val rootDer: String,
    val serviceId: String,
    val personId: String,
    val deviceId: String,
    val deviceClass: String,
    val label: String,
    val enrollmentPurpose: String = "initial",
    val replacesDeviceId: String? = null,
    val signatureScheme: Int = 1
) {
    fun validate() {
        listOf(apiUrl, caUrl).forEach { require(httpsRoot(it)) { HTTPS_ROOT_MESSAGE } }
        Encoding.hex(serviceId, 32)
        Encoding.hex(personId, 16)
        Encoding.hex(deviceId, 16)
        require(Encoding.base64(rootDer, 4096).isNotEmpty()) { "Falta la raíz confiable." }
        require(deviceClass in setOf("desktop", "android"))
        require(enrollmentPurpose in setOf("initial", "link", "replace", "recover"))
        // A replaced device id must be present exactly when the purpose is "replace", so purpose
        // "link" with one set fails.
        require((enrollmentPurpose == "replace") == (replacesDeviceId != null))
        replacesDeviceId?.let {
            require(it != deviceId)
            Encoding.hex(it, 16)
        }
        // Counts code points rather than UTF-16 units, so a surrogate-pair character counts once
        // toward the 1..80 range.
        label.codePointCount(0, label.length).let { require(it in 1..80) }
        require(SignatureProfiles.valid(signatureScheme)) { "Esquema de firma desconocido." }
    }
}
