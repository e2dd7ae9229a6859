/*
 * Checks InvitationCodec both ways. An Invitation encodes to an sdoc link and decodes back equal.
 * Bad links and bad fields fail with a ClientProblem, and the tests compare its Spanish message
 * exactly.
 */
package org.veltetia.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class InvitationCodecTest {
    /**
     * The identifiers are hex strings of 64, 32 and 64 characters.
     */
    private val invitation = Invitation(
        api = "https://api.example.test",
        ca = "https://ca.example.test",
        service = "ab".repeat(32),
        person = "cd".repeat(16),
        scheme = 1,
        root = "1a2b3c4d5e6f7081".repeat(4),
        name = "Ana Pérez",
    )

    @Test
    fun linkRoundTripsAndShowsTheRootFingerprint() {
        val link = InvitationCodec.encode(invitation)
        assertEquals(true, link.startsWith("sdoc://alta?v=1&d="))
        // Surrounding spaces and a newline are tolerated on decode.
        assertEquals(invitation, InvitationCodec.decode("  $link\n"))
        // The root repeats one 16-digit block, so the expected fingerprint is that block
        // upper-cased in groups of four joined by middle dots.
        assertEquals("1A2B·3C4D·5E6F·7081", invitation.fingerprint())
    }

    @Test
    fun foreignTextsOtherVersionsAndDamagedPayloadsAreRefusedWithTheirMessages() {
        fun message(text: String) = assertThrows(ClientProblem::class.java) { InvitationCodec.decode(text) }.message
        assertEquals("No es una invitación de Secure Documents.", message("https://example.test"))
        assertEquals("Versión de invitación no admitida.", message("sdoc://alta?v=2&d=AAAA"))
        // The payload is not valid base64.
        assertEquals("Invitación dañada.", message("sdoc://alta?v=1&d=%%%"))
        // Valid base64 of JSON with only the api field: decoding succeeds, but the fields are
        // incomplete.
        val missing = InvitationCodec.PREFIX + Encoding.base64("""{"api":"https://a.test"}""".encodeToByteArray())
        assertEquals("Faltan datos en la invitación.", message(missing))
    }

    @Test
    fun invalidFieldsAreRefusedBeforeEncoding() {
        fun message(bad: Invitation) = assertThrows(ClientProblem::class.java) { InvitationCodec.encode(bad) }.message
        // Only an HTTPS root is accepted.
        assertEquals("La dirección debe ser una raíz HTTPS sin credenciales ni parámetros.", message(invitation.copy(api = "http://api.example.test")))
        // The person identifier is too short.
        assertEquals("Identificador no válido en la invitación.", message(invitation.copy(person = "cd")))
        assertEquals("Esquema de firma desconocido.", message(invitation.copy(scheme = 99)))
    }
}
