/*
 * The host's part of a phone that the JDK under Robolectric lacks, installed by the host class and
 * the tests before the app runs: the Android Keystore stand-in, the app's ownership of the files it
 * creates (PhoneFilesStandIn), HTTP PATCH (Android's HttpURLConnection accepts it, the JDK's
 * refuses it in setRequestMethod). Trust in the stand-in server's certificate comes from
 * StandInServer.trust (the javax.net.ssl trust-store settings).
 */
package org.veltetia.stubs.android

import java.net.HttpURLConnection

object HostPlatform {
    fun install() {
        AndroidKeyStoreStandIn.install()
        PhoneFilesStandIn.install()
        allowPatch()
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
