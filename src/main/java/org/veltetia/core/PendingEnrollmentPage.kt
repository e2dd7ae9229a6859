/*
 * Holds a list of pending enrollments together with an optional next value.
 */
package org.veltetia.core

data class PendingEnrollmentPage(val items: List<PendingEnrollment>, val next: String?)
