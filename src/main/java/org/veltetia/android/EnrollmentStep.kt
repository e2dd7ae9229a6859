package org.veltetia.android

/** Paso visible del enrolamiento. */
enum class EnrollmentStep { REQUEST, RESTART, WAIT }
