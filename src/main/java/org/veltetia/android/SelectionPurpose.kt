/*
 * Tags a file selection as made either for QUERY or for OPEN.
 */
package org.veltetia.android

internal enum class SelectionPurpose { QUERY, OPEN }
