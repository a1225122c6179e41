package net.tornetro.sdk.utils;

/**
 * Range of positions with inclusive ends. An end of -1 means the range is open and runs to the end
 * of the resource.
 */
public class RangeSection {
    public long start;
    public long end;

    public enum RangeRelation {
        FULLY_CONTAINED,
        ENDS_WITH,
        STARTS_WITH,
        CONTAINS,
        ENDS_BEFORE,
        STARTS_AFTER
    }

    public RangeSection(long start, long end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Classifies request against this range. For this = 100..199: 120..150 is FULLY_CONTAINED,
     * 50..150 is ENDS_WITH, 150..250 is STARTS_WITH, 50..250 or 50..-1 is CONTAINS, 0..40 is
     * ENDS_BEFORE, 300..400 is STARTS_AFTER.
     */
    public RangeRelation relationTo(RangeSection request) {
        if (request.start >= start && isEndAtOrBefore(request.end, end)) {
            return RangeRelation.FULLY_CONTAINED;
        } else if (request.start < start && isEndAtOrBefore(request.end, end)) {
            // A request ending exactly at start still overlaps, so 50..100 is ENDS_WITH.
            if (request.end >= start || request.end == -1) {
                return RangeRelation.ENDS_WITH;
            }
        } else if (request.start >= start && isEndBefore(end, request.end)) {
            if (request.start <= end || end == -1) {
                return RangeRelation.STARTS_WITH;
            }
        } else if (request.start < start && isEndBefore(end, request.end)) {
            return RangeRelation.CONTAINS;
        }

        // Reached only when the request shares no position with this range.
        if (request.end < start && request.end != -1) {
            return RangeRelation.ENDS_BEFORE;
        } else {
            return RangeRelation.STARTS_AFTER;
        }
    }

    /**
     * Returns true if the end position represented by {@code aEnd} is before or equal to the end position
     * represented by {@code bEnd}.
     *
     * We are using {@code -1} to represent the end of the range, so we also need to handle that.
     *
     * @param aEnd The ending index of a range being checked.
     * @param bEnd The ending index of a range to check against.
     * @return {@code true} if {@code aEnd} is before or equal to {@code bEnd}.
     */
    private boolean isEndAtOrBefore(long aEnd, long bEnd) {
        return bEnd == -1 || (aEnd != -1 && aEnd <= bEnd);
    }

    /**
     * Returns true if the end position represented by {@code aEnd} is strictly before the end position
     * represented by {@code bEnd}.
     *
     * We are using {@code -1} to represent the end of the range, so we also need to handle that.
     *
     * @param aEnd The ending index of a range being checked.
     * @param bEnd The ending index of a range to check against.
     * @return {@code true} if {@code aEnd} is before {@code bEnd}.
     */
    private boolean isEndBefore(long aEnd, long bEnd) {
        return (bEnd == -1 && aEnd != -1) || (aEnd != -1 && aEnd < bEnd);
    }

    @Override
    public String toString() {
        return "RangeSection{" +
                "start=" + start +
                ", end=" + end +
                '}';
    }
}
