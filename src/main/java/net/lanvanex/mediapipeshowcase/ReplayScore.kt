/*
 * Scores detected event times against reference times: each reference, taken in ascending order,
 * claims at most one still-unused detection, and whatever detections are left over count as extra.
 */
package net.lanvanex.mediapipeshowcase

/** Greedy match between detections and references within ±250ms. Extra means uncovered detections. */
internal data class ReplayScore(val matched: Int, val missed: Int, val extra: Int, val offsetsMs: List<Long>) {
    companion object {
        const val TOLERANCE_MS = 250L

        fun compare(events: List<Long>, references: List<Long>): ReplayScore {
            val remaining = events.sorted().toMutableList()
            val offsets = ArrayList<Long>()
            for (reference in references.sorted()) {
                // Because the remaining list stays sorted, only the earliest candidate at or after
                // the lower bound can be in range. Example: events [900, 1100], reference 1000
                // picks 900 (offset −100), and 1100 is left as extra.
                val index = remaining.indexOfFirst { it >= reference - TOLERANCE_MS }
                if (index >= 0 && remaining[index] <= reference + TOLERANCE_MS) {
                    offsets.add(remaining.removeAt(index) - reference)
                }
            }
            // Missed is the number of references that found no detection.
            return ReplayScore(offsets.size, references.size - offsets.size, remaining.size, offsets)
        }
    }
}
