@file:JvmName("DeviceNamesKt")

package org.veltetia.android

import android.content.Context
import android.provider.Settings

/**
 * The device's name as set in the OS settings, or null when it is not available.
 */
fun friendlyName(context: Context): String? = Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
