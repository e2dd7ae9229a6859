/*
 * Declares two file-private constants: a fixed byte prefix and an integer offset.
 */
package org.veltetia.core

private const val REQUEST_PROFILE_OFFSET = 13
private val SIGNED_REQUEST_PREFIX = byteArrayOf(
    0x53, 0x44, 0x41, 0x52,
    0x01, 0x02, 0x00, 0x00,
    0x20, 0x00,
    0x01, 0x00,
    0x02,
    0x01, 0x01,
)
