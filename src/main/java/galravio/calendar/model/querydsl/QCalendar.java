/*
 * Describes the calendar table for QueryDSL queries as one typed path per column, each made by a
 * pocketknife column builder, with the table name passed to the base class. Several other tables
 * in this package carry an integer CALENDAR_ID column of the same type as this ID.
 */
package galravio.calendar.model.querydsl;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QCalendar extends EnhancedRelationalPathBase<QCalendar> {

    public final NumberPath<Integer> ID = this.createIntegerCol("ID").asPrimaryKey().build();
    public final StringPath NAME = this.createStringCol("NAME").notNull().build();
    public final StringPath COLOR = this.createStringCol("COLOR").notNull().build();
    public final StringPath TYPE = this.createStringCol("TYPE").notNull().build();
    public final StringPath EVENT_MANAGER_ROLE = this.createStringCol("EVENT_MANAGER_ROLE").notNull().build();
    /**
     * Unlike NAME through EVENT_MANAGER_ROLE, EVENTS_ENABLED is built without notNull(), so query
     * results may hold null for it.
     */
    public final BooleanPath EVENTS_ENABLED = this.createBooleanCol("EVENTS_ENABLED").build();

    public QCalendar() {
        // Java runs field initializers after this super call, so every column builder above runs
        // once the table name is set.
        super(QCalendar.class, "AO_CD67B0_CALENDAR");
    }
}
