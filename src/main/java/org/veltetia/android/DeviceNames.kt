/*
 * Picks a trimmed friendly name, else the trimmed model; e.g. friendly "  " and model "Pixel 7"
 * give "Pixel 7".
 */
package org.veltetia.android

import android.content.Context
import android.provider.Settings

/**
 * Human-facing label for this device: the OS friendly name when set,
 * otherwise the model, cut to 80 characters, or "Android" when both are blank.
 */
object DeviceNames {
    fun defaultLabel(
        friendly: String?,
        model: String?,
    ): String {
        val base = friendly?.trim()?.takeIf { it.isNotEmpty() } ?: (model ?: "").trim()
        return base.take(80).ifBlank { "Android" }
    }
}

/**
 * The device's name as set in the OS settings, or null when it is not available.
 */
fun friendlyName(context: Context): String? = Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
