/*
 * The app's icon set under one set of names. Icons that material-icons-core holds come from it;
 * the rest are plain placeholders, each one solid simple shape on the 24-unit grid.
 */
package org.veltetia.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

object SdocIcons {
    val checkCircle: ImageVector get() = Icons.Outlined.CheckCircle
    val checkCircleFilled: ImageVector get() = Icons.Filled.CheckCircle
    val close: ImageVector get() = Icons.Filled.Close
    val lock: ImageVector get() = Icons.Outlined.Lock
    val lockFilled: ImageVector get() = Icons.Filled.Lock
    val person: ImageVector get() = Icons.Outlined.Person
    val refresh: ImageVector get() = Icons.Filled.Refresh
    val info: ImageVector get() = Icons.Outlined.Info
    val warning: ImageVector get() = Icons.Outlined.Warning
    val warningFilled: ImageVector get() = Icons.Filled.Warning
    val login: ImageVector get() = Icons.AutoMirrored.Filled.ExitToApp
    val inbox: ImageVector get() = Icons.Outlined.MailOutline
    val admin: ImageVector get() = Icons.Outlined.Settings
    val verified: ImageVector get() = Icons.Outlined.CheckCircle
    val verifiedFilled: ImageVector get() = Icons.Filled.CheckCircle
    val sign: ImageVector get() = Icons.Outlined.Edit
    val share: ImageVector get() = Icons.Outlined.Share
    val delete: ImageVector get() = Icons.Outlined.Delete
    val expandLess: ImageVector get() = Icons.Filled.KeyboardArrowUp
    val expandMore: ImageVector get() = Icons.Filled.KeyboardArrowDown

    // Placeholders: one solid shape each.
    val key: ImageVector by lazy { solid("Key") { circle(8f, 12f, 5f) } }
    val lockOpen: ImageVector by lazy { solid("LockOpen") { rect(5f, 11f, 19f, 21f) } }
    val unlock: ImageVector get() = lockOpen
    val shield: ImageVector by lazy { solid("Shield") { shieldShape() } }
    val shieldLock: ImageVector get() = shield
    val shieldLockFilled: ImageVector get() = shield
    val personAdd: ImageVector by lazy { solid("PersonAdd") { circle(10f, 9f, 5f) } }
    val group: ImageVector by lazy { solid("Group") { rect(3f, 13f, 21f, 19f) } }
    val device: ImageVector by lazy { solid("Device") { rect(7f, 2f, 17f, 22f) } }
    val computer: ImageVector by lazy { solid("Computer") { rect(2f, 5f, 22f, 17f) } }
    val folder: ImageVector by lazy { solid("Folder") { rect(2f, 6f, 22f, 20f) } }
    val document: ImageVector by lazy { solid("Document") { rect(5f, 2f, 19f, 22f) } }
    val download: ImageVector by lazy { solid("Download") { polygon(4f, 6f, 20f, 6f, 12f, 20f) } }
    val upload: ImageVector by lazy { solid("Upload") { polygon(4f, 18f, 20f, 18f, 12f, 4f) } }
    val errorFilled: ImageVector by lazy { solid("Error") { circle(12f, 12f, 10f) } }
    val cancelFilled: ImageVector get() = errorFilled
    val schedule: ImageVector by lazy { solid("Schedule") { circle(12f, 12f, 9f) } }
    val timer: ImageVector by lazy { solid("Timer") { circle(12f, 13f, 8f) } }
    val link: ImageVector by lazy { solid("Link") { rect(2f, 9f, 22f, 15f) } }
    val fingerprint: ImageVector by lazy { solid("Fingerprint") { polygon(12f, 2f, 21f, 12f, 12f, 22f, 3f, 12f) } }
    val copy: ImageVector by lazy { solid("Copy") { rect(6f, 4f, 18f, 20f) } }
    val paste: ImageVector by lazy { solid("Paste") { rect(5f, 3f, 19f, 21f) } }
    val qrScanner: ImageVector by lazy { solid("QrScanner") { rect(3f, 3f, 21f, 21f) } }
    val cloud: ImageVector by lazy { solid("Cloud") { rect(2f, 10f, 22f, 18f) } }
    val block: ImageVector by lazy { solid("Block") { circle(12f, 12f, 10f) } }
}

/** A 24dp icon filled with one path; Icon tints it. */
private fun solid(name: String, shape: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .path(fill = SolidColor(Color.Black), pathBuilder = shape)
        .build()

private fun PathBuilder.circle(cx: Float, cy: Float, r: Float) {
    moveTo(cx - r, cy)
    arcTo(r, r, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = cx + r, y1 = cy)
    arcTo(r, r, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = cx - r, y1 = cy)
    close()
}

private fun PathBuilder.rect(left: Float, top: Float, right: Float, bottom: Float) {
    moveTo(left, top)
    lineTo(right, top)
    lineTo(right, bottom)
    lineTo(left, bottom)
    close()
}

/** A closed polygon through the given x, y pairs. */
private fun PathBuilder.polygon(vararg points: Float) {
    moveTo(points[0], points[1])
    for (i in 2 until points.size step 2) lineTo(points[i], points[i + 1])
    close()
}

private fun PathBuilder.shieldShape() {
    moveTo(12f, 2f)
    lineTo(20f, 5f)
    lineTo(20f, 11f)
    curveTo(20f, 16f, 16.5f, 20.5f, 12f, 22f)
    curveTo(7.5f, 20.5f, 4f, 16f, 4f, 11f)
    lineTo(4f, 5f)
    close()
}
