/*
 * Turns an Invitation into a one-line link and back. encode validates the invitation, writes
 * compact JSON, base64s it and adds the v1 prefix. decode reverses those steps, with size checks
 * before each one, strict key and type checks and a final validate, so both directions enforce the
 * same rules. Every failure is a ClientProblem with a fixed message.
 */
package org.veltetia.core

import java.nio.charset.CharacterCodingException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

// Invitación — codificación del enlace de alta.
//
// Límites:
//   JSON <= 1536 B · texto <= 2048 caracteres · nombre <= 80 cp · exactamente v1 y las claves conocidas
object InvitationCodec {

    /**
     * Prefijo exacto de la versión 1. Otra versión se rechaza sin intentar interpretarla.
     */
    const val PREFIX = "sdoc://alta?v=1&d="

    /** Prefijo común a cualquier versión de invitación. */
    private const val SCHEME_PREFIX = "sdoc://alta?v="

    /**
     * Counts the bytes of the UTF-8 JSON, and decode also passes this bound to the base64 decoder.
     */
    const val JSON_MAX_BYTES = 1536
    const val TEXT_MAX_CHARS = 2048
    const val NAME_MAX_CODE_POINTS = 80

    /**
     * Codifica solo invitaciones válidas que caben en los límites de JSON y de texto.
     */
    fun encode(invitation: Invitation): String {
        invitation.validate()
        val json = buildJsonObject {
            put("api", invitation.api)
            put("ca", invitation.ca)
            put("service", invitation.service)
            put("person", invitation.person)
            put("scheme", invitation.scheme)
            put("root", invitation.root)
            invitation.name?.let { put("name", it) } // omitido si no hay nombre
        }
        val bytes = json.toString().encodeToByteArray() // formato compacto
        if (bytes.size > JSON_MAX_BYTES) throw ClientProblem("Invitación demasiado larga.")
        val encoded = PREFIX + Encoding.base64(bytes)
        // At 4 base64 characters per 3 bytes, 1536 JSON bytes give about 2048 characters, and the
        // 18-character prefix pushes past that, so near the top this check fails first.
        if (encoded.length > TEXT_MAX_CHARS) throw ClientProblem("Invitación demasiado larga.")
        return encoded
    }

    fun decode(text: String): Invitation {
        // Only space, tab, CR and LF are trimmed, so any other whitespace makes the prefix or
        // base64 checks fail.
        val trimmed = text.trim { it == ' ' || it == '\t' || it == '\n' || it == '\r' }

        // Texto demasiado largo: se rechaza antes de decodificar.
        if (trimmed.length > TEXT_MAX_CHARS) throw ClientProblem("Invitación demasiado larga.")

        // The general prefix is tested first so that a foreign text and an unsupported version get
        // different messages.
        if (!trimmed.startsWith(SCHEME_PREFIX)) throw ClientProblem("No es una invitación de Secure Documents.")

        // Otra versión: se rechaza sin intentar interpretarla.
        if (!trimmed.startsWith(PREFIX)) throw ClientProblem("Versión de invitación no admitida.")

        val payload = trimmed.removePrefix(PREFIX)
        if (payload.length > TEXT_MAX_CHARS) throw ClientProblem("Invitación demasiado larga.")

        val raw = damaged {
            Encoding.base64(payload, JSON_MAX_BYTES)
        }
        // Invalid UTF-8 throws instead of being replaced, and valid JSON that is not an object
        // maps to null and ends with the same damaged message.
        val fields = damaged {
            ProfileJson.json.parseToJsonElement(
                raw.decodeToString(throwOnInvalidSequence = true)
            ) as? JsonObject
        } ?: throw ClientProblem("Invitación dañada.")

        // Falta una clave obligatoria: la presencia importa, no solo el valor.
        if (!fields.keys.containsAll(REQUIRED)) throw ClientProblem("Faltan datos en la invitación.")

        // Un campo desconocido se rechaza.
        if (!ALLOWED.containsAll(fields.keys)) {
            throw ClientProblem("La invitación trae datos desconocidos.")
        }

        // Both key checks have passed by here, so the getValue lookups inside string and integer
        // cannot miss.
        return Invitation(
            api = fields.string("api"),
            ca = fields.string("ca"),
            service = fields.string("service"),
            person = fields.string("person"),
            scheme = fields.integer("scheme"),
            root = fields.string("root"),
            name = if ("name" in fields) fields.string("name") else null
        ).also { it.validate() }
    }

    /**
     * Huella corta: los primeros 8 bytes de `root`, hex en grupos de 4, en mayúsculas, separados por
     * `·`.
     */
    fun fingerprint(root: ByteArray): String {
        require(root.size == 32) { "La huella necesita 32 bytes." }
        val hex = Encoding.hex(root.copyOf(FINGERPRINT_BYTES)).uppercase()
        // For example, 8 bytes give 16 hex digits, grouped as 1A2B·3C4D·5E6F·7081.
        return hex.chunked(4).joinToString(FINGERPRINT_SEPARATOR)
    }

    /** Huella desde el campo `root` en hex de 32 bytes. */
    fun fingerprint(rootHex: String): String = fingerprint(Encoding.hex(rootHex, 32))

    /** Separador de grupos de la huella. */
    private const val FINGERPRINT_SEPARATOR = "·"

    /** Bytes de la raíz que muestra la huella. */
    private const val FINGERPRINT_BYTES = 8

    /**
     * Accepts 1 to 80 non-blank code points with no ISO control character and no lone surrogate.
     * codePoints() joins a valid pair into one code point, so emoji pass.
     */
    internal fun validName(name: String): Boolean {
        if (name.isBlank() || name.codePointCount(0, name.length) !in 1..NAME_MAX_CODE_POINTS) return false

        // Sin caracteres de control ni sustitutos sueltos.
        return name.codePoints().noneMatch { codePoint ->
            Character.isISOControl(codePoint) || Character.getType(codePoint) == Character.SURROGATE.toInt()
        }
    }

    /** Para interfaces alcanza con apartar espacios laterales y recortar a 80 puntos Unicode. */
    internal fun displayName(name: String?): String? {
        val trimmed = name?.trim() ?: return null
        val bounded = if (trimmed.codePointCount(0, trimmed.length) > NAME_MAX_CODE_POINTS) {
            // offsetByCodePoints keeps surrogate pairs whole, so an 85-code-point name keeps its
            // first 80 and then loses any trailing spaces. A name of only spaces trims to empty
            // and ends as null.
            trimmed.substring(0, trimmed.offsetByCodePoints(0, NAME_MAX_CODE_POINTS)).trimEnd()
        } else {
            trimmed
        }
        return bounded.takeIf { validName(it) }
    }

    /** Llaves obligatorias de una invitación v1. */
    private val REQUIRED = setOf("api", "ca", "service", "person", "scheme", "root")

    /** Llaves admitidas: las obligatorias y el nombre opcional. */
    private val ALLOWED = REQUIRED + "name"

    /** Errores de forma se entregan como entrada dañada, sin exponer el mensaje del parser. */
    private fun <T> damaged(block: () -> T): T = try {
        // ClientProblem is rethrown first, so a message raised inside the block survives even if
        // it would also match a later clause.
        block()
    } catch (problem: ClientProblem) {
        throw problem
    } catch (_: SerializationException) {
        throw ClientProblem("Invitación dañada.")
    } catch (_: CharacterCodingException) {
        throw ClientProblem("Invitación dañada.")
    } catch (_: IllegalArgumentException) {
        throw ClientProblem("Invitación dañada.")
    }

    /** Un campo que no es primitivo es entrada dañada. */
    private fun JsonObject.primitive(key: String): JsonPrimitive =
        getValue(key) as? JsonPrimitive ?: throw ClientProblem("Invitación dañada.")

    private fun JsonObject.string(key: String): String {
        val value = primitive(key)
        // Only JSON strings pass, so a number or JSON null under a text key is damaged input, and
        // that includes "name": null.
        return (if (value.isString) value.content else null)
            ?: throw ClientProblem("Invitación dañada.")
    }

    private fun JsonObject.integer(key: String): Int {
        val value = primitive(key)
        // A quoted "2" is refused, and intOrNull gives null for fractions or for values outside
        // Int.
        return (if (!value.isString) value.intOrNull else null)
            ?: throw ClientProblem("Invitación dañada.")
    }
}
