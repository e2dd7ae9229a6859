/*
 * Names the visual status of a badge, icon or notice. StatusParts maps each kind to its icon and
 * to its colours from StatusColors.
 */
package org.veltetia.android

enum class StatusKind { VERIFIED, PENDING, NOTICE, WARNING, ALARM, FAILED, NEUTRAL }
