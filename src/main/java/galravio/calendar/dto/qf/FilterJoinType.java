package galravio.calendar.dto.qf;

/**
 * Enum for defining join types for quickfilters
 */
public enum FilterJoinType {
    /**
     * Only these two join types exist; callers never see another value.
     */
    AND, OR
}
