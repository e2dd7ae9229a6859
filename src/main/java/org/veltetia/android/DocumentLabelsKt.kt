/*
 * Shared 24-hour, day-first pattern that DocumentLabels.date formats with.
 */
@file:JvmName("DocumentLabelsKt")

package org.veltetia.android

import java.time.format.DateTimeFormatter

internal val dateFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
