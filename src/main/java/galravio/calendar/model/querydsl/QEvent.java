/*
 * Describes the event table as ten typed QueryDSL paths: integer keys, long date values, boolean
 * flags and recurrence columns. Only CALENDAR_ID, START_DATE and DELETED are built with notNull(),
 * and ID is the primary key, so the other six may read back as null.
 */
package galravio.calendar.model.querydsl;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QEvent extends EnhancedRelationalPathBase<QEvent> {

    public final NumberPath<Integer> ID = this.createIntegerCol("ID").asPrimaryKey().build();
    public final NumberPath<Integer> CALENDAR_ID = this.createIntegerCol("CALENDAR_ID").notNull().build();
    public final NumberPath<Long> START_DATE = this.createLongCol("START_DATE").notNull().build();
    /**
     * END_DATE has no notNull(), unlike START_DATE, so a query over a date range must allow it to
     * be null.
     */
    public final NumberPath<Long> END_DATE = this.createLongCol("END_DATE").build();
    public final BooleanPath ALL_DAY = this.createBooleanCol("ALL_DAY").build();
    public final BooleanPath DELETED = this.createBooleanCol("DELETED").notNull().build();
    /**
     * PARENT_ID has the same Integer type as ID, and PARENT_OCCURRENCE the same Long type as the
     * date columns; both are nullable.
     */
    public final NumberPath<Integer> PARENT_ID = this.createIntegerCol("PARENT_ID").build();
    public final NumberPath<Long> PARENT_OCCURRENCE = this.createLongCol("PARENT_OCCURRENCE").build();
    public final StringPath REC_TYPE = this.createStringCol("REC_TYPE").build();
    public final NumberPath<Long> REC_CALC_END_DATE = this.createLongCol("REC_CALC_END_DATE").build();

    public QEvent() {
        super(QEvent.class, "AO_CD67B0_EVENT");
    }
}
