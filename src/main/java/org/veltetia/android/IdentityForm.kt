/*
 * Builds the profile creation form. Each input lives in saveable state, so it survives
 * configuration changes. Text fields, a two-option scheme chooser and purpose chips write into
 * that state. Pressing the button builds a ProfileConfig from the current values and validates it,
 * then hands it to create. The scheme starts unset and must be picked first. The previous-device
 * field is shown and sent only for the "replace" purpose.
 */
package org.veltetia.android

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.veltetia.core.Encoding
import org.veltetia.core.ProfileConfig
import org.veltetia.core.SignatureProfiles

/** Formulario de alta del perfil, con controles táctiles del propósito. */
@Composable
internal fun ProfileForm(enabled: Boolean, create: (ProfileConfig) -> Unit) {
    var apiUrl by rememberSaveable { mutableStateOf("") }
    var caUrl by rememberSaveable { mutableStateOf("") }
    var trustRootDerB64u by rememberSaveable { mutableStateOf("") }
    var serviceId by rememberSaveable { mutableStateOf("") }
    var userId by rememberSaveable { mutableStateOf("") }
    // Nombre por defecto a partir del nombre descriptivo del dispositivo y el modelo.
    val context = LocalContext.current
    var deviceLabel by rememberSaveable {
        // The default label is computed only when no saved value exists, so a name the user has
        // typed is restored rather than overwritten.
        mutableStateOf(DeviceNames.defaultLabel(friendlyName(context), Build.MODEL))
    }
    var enrollmentIntent by rememberSaveable { mutableStateOf("initial") }
    var previousDeviceId by rememberSaveable { mutableStateOf("") }
    // Esquema de firma: requerido, sin valor por defecto.
    var signatureScheme by rememberSaveable { mutableStateOf<Int?>(null) }
    // The device id has no input field; it is computed once and then restored from saved state.
    val deviceId = rememberSaveable { Encoding.action() }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    // The scheme check runs before any construction, so a missing scheme shows its own message and
    // nothing is built. The error is cleared only after validate returns, so a previous message
    // stays until a valid config is produced.
    fun submit() {
        val scheme = signatureScheme
        if (scheme == null) {
            error = "Elija el esquema de firma indicado en la configuración."
            return
        }
        try {
            // The previous device id is trimmed and passed only when the purpose is "replace"; for
            // any other purpose null is sent, even if text was typed earlier.
            val config = ProfileConfig(
                apiUrl, caUrl, trustRootDerB64u, serviceId, userId,
                deviceId, "android", deviceLabel, enrollmentIntent,
                if (enrollmentIntent == "replace") previousDeviceId.trim() else null,
                scheme
            )
            config.validate()
            error = null
            create(config)
        } catch (e: Exception) {
            // Any exception from construction, validate or create ends here with the same generic
            // message, and create's result is not retried.
            error = "Revise las direcciones HTTPS, la raíz y los identificadores proporcionados."
        }
    }
    ProfileField(
        "Dirección HTTPS de la API",
        apiUrl, enabled
    ) { apiUrl = it }
    ProfileField(
        "Dirección HTTPS de la CA",
        caUrl, enabled
    ) { caUrl = it }
    // The trust root is allowed to wrap across up to four lines.
    ProfileField(
        "Raíz de confianza (DER base64url)",
        trustRootDerB64u, enabled,
        singleLine = false
    ) {
        trustRootDerB64u = it
    }
    ProfileField("Identificador del servicio", serviceId, enabled) { serviceId = it }
    ProfileField("Identificador de persona", userId, enabled) { userId = it }
    ProfileField("Nombre del dispositivo", deviceLabel, enabled) { deviceLabel = it }
    SchemeChoice(signatureScheme, enabled) { signatureScheme = it }
    // Propósito como controles táctiles, no menú desplegable nativo.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Each option is a code/label pair; a chip is selected when its code equals the current
        // purpose, and tapping it stores that code.
        EnrollmentPurposes.options.forEach { (code, label) ->
            OptionChip(label, null, enrollmentIntent == code, enabled) { enrollmentIntent = code }
        }
    }
    // Switching away hides the field but keeps its value in state, and submit then ignores it.
    if (enrollmentIntent == "replace") {
        ProfileField("Dispositivo Android anterior que sustituye", previousDeviceId, enabled) {
            previousDeviceId = it
        }
    }
    // "recover" only adds this notice; it adds no input.
    if (enrollmentIntent == "recover") {
        MetaLine(SdocIcons.admin, "Requiere autorización del administrador")
    }
    error?.let { InlineError(it) }
    Button(::submit, Modifier.fillMaxWidth(), enabled = enabled) {
        ButtonContent(SdocIcons.shieldLock, EnrollmentPurposes.action(enrollmentIntent))
    }
}

/**
 * Esquema de firma con dos opciones táctiles, sin menú desplegable nativo y sin valor por defecto.
 * Cada esquema se presenta con su etiqueta de [SignatureProfiles].
 */
@Composable
private fun SchemeChoice(scheme: Int?, enabled: Boolean, choose: (Int) -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Only the two known schemes are offered. While the scheme is null, neither chip is selected.
        listOf(SignatureProfiles.ECDSA_SECP256K1, SignatureProfiles.RSA_PSS_3072).forEach { code ->
            OptionChip(
                SignatureProfiles.label(code),
                SdocIcons.key,
                scheme == code,
                enabled
            ) { choose(code) }
        }
    }
}

/**
 * Campo de texto del formulario con su etiqueta [label]. [change] recibe el texto nuevo. En una
 * sola línea por defecto; si no, hasta cuatro líneas.
 */
@Composable
private fun ProfileField(
    label: String,
    value: String,
    enabled: Boolean,
    singleLine: Boolean = true,
    change: (String) -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = change,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = singleLine,
        maxLines = if (singleLine) 1 else 4,
        label = { Text(label) }
    )
}
