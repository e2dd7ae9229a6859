/*
 * The colour of a cell in a byte strip: secret segments get their own tone, the others alternate
 * between FIRST and SECOND.
 */
package org.veltetia.android

enum class StripTone { FIRST, SECOND, SECRET }
