/*
 * The host's part of a phone that the JDK under Robolectric lacks, installed by the host class and
 * the tests before the app runs: the Android Keystore stand-in, HTTP PATCH (Android's
 * HttpURLConnection accepts it, the JDK's refuses it in setRequestMethod), and trust in the
 * stand-in server's certificate through the javax.net.ssl trust-store settings.
 */
package org.veltetia.stubs.android

import java.io.File
import java.net.HttpURLConnection

object HostPlatform {
    fun install(trustStore: File? = null, trustStorePassword: String = "changeit") {
        AndroidKeyStoreStandIn.install()
        allowPatch()
        if (trustStore != null) {
            System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }
    }

    /** The JDK checks the method against a fixed list; TRACE, which the app never sends, gives way to PATCH. */
    private fun allowPatch() {
        val field = HttpURLConnection::class.java.getDeclaredField("methods")
        field.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        val methods = field.get(null) as Array<String>
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
    }
}
