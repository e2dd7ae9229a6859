/*
 * Reads text from the system clipboard.
 */
package org.veltetia.android

import android.content.ClipboardManager
import android.content.Context

/** The clipboard's first item as text, or "" when it holds none. */
fun clipboardText(context: Context): String {
    val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return ""
    val clip = clipboard.primaryClip ?: return ""
    if (clip.itemCount == 0) return ""
    return clip.getItemAt(0).coerceToText(context)?.toString() ?: ""
}
