/*
 * Maps rows that pair an integer CALENDAR_ID with a USER_KEY string, both non-null, keyed by an
 * integer ID.
 */
package galravio.calendar.model.querydsl;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QUserCalendar extends EnhancedRelationalPathBase<QUserCalendar> {

    public final NumberPath<Integer> ID = this.createIntegerCol("ID").asPrimaryKey().build();
    public final NumberPath<Integer> CALENDAR_ID = this.createIntegerCol("CALENDAR_ID").notNull().build();
    public final StringPath USER_KEY = this.createStringCol("USER_KEY").notNull().build();

    public QUserCalendar() {
        // Java runs the column initializers above only after this super call has set the table
        // name.
        super(QUserCalendar.class, "AO_CD67B0_USER_CALENDAR");
    }
}
