/*
 * Turns a list of trace steps into the rows of a trail and makes the small decisions the trail
 * needs. These cover when to scroll, which single row is open, the badge count and label, the
 * field summaries and copy text, and how segments are packed into strips. The scroll checks
 * followTarget and stayAtEnd compare the row keys produced here with the keys currently on screen.
 * toggleOpen and retainOpen carry one open step id across taps and trace updates. stripRows packs
 * segments into strips itself and then asks TraceFormat for the cell widths.
 */
package org.veltetia.android

import org.veltetia.core.Segment
import org.veltetia.core.TraceField
import org.veltetia.core.TraceFlow
import org.veltetia.core.TraceFormat
import org.veltetia.core.TraceStep

/** Counts past this show as "99+" instead of a growing number. */
private const val BADGE_MAX = 99

/** Number of fields summarized in a collapsed row. */
private const val SUMMARY_FIELDS = 2

/** Pure decisions behind the trace trail's rows. */
internal object TraceRows {
    /**
     * The trail broken into phase groups: a heading row is emitted whenever a step's flow differs
     * from the previous step's.
     */
    fun rows(steps: List<TraceStep>): List<TraceRow> {
        val out = mutableListOf<TraceRow>()
        var previousFlow: TraceFlow? = null
        for (step in steps) {
            // previousFlow starts as null, so the first step with a non-null flow always gets a
            // heading. A flow that comes back later gets a new heading: the flows A, A, B, A give
            // Heading A, two items, Heading B, one item, Heading A, one item.
            if (step.flow != previousFlow) {
                // The heading carries the id of the first step in its group.
                out.add(TraceRow.Heading(step.flow, step.id))
            }
            out.add(TraceRow.Item(step))
            previousFlow = step.flow
        }
        return out
    }

    /**
     * Index the trail should scroll to after it changes, or null. `previousLastKey` is the key of the
     * last row before the change; the trail follows only when the last row changed and the previous
     * last row was visible (or there was none).
     */
    fun followTarget(previousLastKey: String?, visibleKeys: Collection<String>, rows: List<TraceRow>): Int? {
        // An empty trail never scrolls.
        val lastIndex = rows.lastOrNull()?.let { rows.lastIndex } ?: return null
        // If the last key is unchanged, nothing was added at the end, so there is no reason to
        // move.
        if (rows.last().key == previousLastKey) return null
        // A trail whose previous end was scrolled out of view is left where it is.
        if (previousLastKey != null && previousLastKey !in visibleKeys) return null
        return lastIndex
    }

    /** Keeps the trail on its last row while that row is visible. */
    fun stayAtEnd(visibleKeys: Collection<String>, rows: List<TraceRow>): Int? {
        val last = rows.lastOrNull() ?: return null
        // Unlike followTarget, this returns the last index even when the last row has not changed.
        return if (last.key in visibleKeys) rows.lastIndex else null
    }

    /** How far a row extends below the window's bottom edge, never negative. */
    fun hiddenBelow(top: Int, height: Int, windowHeight: Int): Int =
        (top + height - windowHeight).coerceAtLeast(0)

    /** Opening at most one row at a time: tapping the open row closes it, tapping another replaces it. */
    fun toggleOpen(open: Long?, tapped: Long): Long? = if (open == tapped) null else tapped

    /** The open row is kept only while a step with its id is still reported. */
    fun retainOpen(open: Long?, steps: List<TraceStep>): Long? =
        open?.takeIf { id -> steps.any { it.id == id } }

    /**
     * The badge shows the step count only while tracing is enabled and the sheet is closed;
     * otherwise it is 0.
     */
    fun badgeCount(enabled: Boolean, sheetOpen: Boolean, steps: Int): Int =
        if (enabled && !sheetOpen) steps else 0

    /**
     * A count of 99 shows as "99", and 100 shows as "99+".
     */
    fun badgeLabel(count: Int): String = if (count > BADGE_MAX) "$BADGE_MAX+" else count.toString()

    /** A row's collapsed field summaries: the first fields' names with their compact values. */
    fun summaries(step: TraceStep): List<Pair<String, String>> =
        step.fields.take(SUMMARY_FIELDS).map { it.name to TraceFormat.summary(it) }

    /** Hex of a byte field, with an ellipsis when the value is truncated. */
    fun hexText(field: TraceField.Bytes): String = TraceFormat.hex(field.value) + if (field.truncated) " …" else ""

    /** Plain hex to copy for a byte or digest field; null for truncated bytes and for other fields. */
    fun copyable(field: TraceField): String? = when (field) {
        is TraceField.Bytes -> if (field.truncated) null else TraceFormat.plainHex(field.value)
        is TraceField.Digest -> TraceFormat.plainHex(field.value)
        else -> null
    }

    /**
     * Lays a layout's segments onto strip rows. Segments fill a strip greedily until the largest
     * minimum width times the cell count would exceed [total]; a single oversized segment then gets a
     * strip of its own. Each strip's widths come from [TraceFormat.stripWidths]; secret segments get
     * the secret tone and the rest alternate across the whole layout.
     */
    fun stripRows(
        layout: TraceField.Layout,
        total: Int,
        minimumFor: (Segment) -> Int
    ): List<List<StripCell>> {
        val strips = mutableListOf<List<Segment>>()
        var current = mutableListOf<Segment>()
        var width = 0
        for (segment in layout.segments) {
            // The clamp keeps a single segment from asking for more than the whole width.
            val basis = minimumFor(segment).coerceIn(0, total)
            // A strip is sized as its largest minimum times its cell count. With total 100 and
            // minimums 30, 30, 40, the check is 30×2=60 and then 40×3=120, so the third segment
            // starts a new strip.
            val candidate = maxOf(width, basis)
            // Because of the isNotEmpty guard, every segment lands in some strip, even one whose
            // minimum alone fills total.
            if (current.isNotEmpty() && candidate * (current.size + 1) > total) {
                strips.add(current)
                current = mutableListOf()
                width = 0
            }
            current.add(segment)
            width = maxOf(width, basis)
        }
        // The last partly filled strip is only kept because of this flush after the loop.
        if (current.isNotEmpty()) strips.add(current)
        // The counter is shared by all strips, so the alternation carries on across strip breaks.
        var plainIndex = 0
        return strips.map { strip ->
            val minimum = strip.maxOf { minimumFor(it).coerceIn(0, total) }
            val widths = TraceFormat.stripWidths(TraceField.Layout(layout.name, strip), total, minimum)
            // zip stops at the shorter list, so a strip gets no more cells than there are widths.
            strip.zip(widths) { segment, cellWidth ->
                val tone =
                    when {
                        // Secret segments are checked first, so they never advance plainIndex and do
                        // not break the alternation of the others.
                        segment.secret -> StripTone.SECRET
                        plainIndex++ % 2 == 0 -> StripTone.FIRST
                        else -> StripTone.SECOND
                    }
                StripCell(segment, cellWidth, tone)
            }
        }
    }
}
