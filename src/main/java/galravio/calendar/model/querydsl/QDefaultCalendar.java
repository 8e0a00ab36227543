/*
 * Maps rows that link an integer CALENDAR_ID to a GROUP_NAME string and carry a boolean ALWAYS_ADD
 * flag. All three are non-null, so every row names both a calendar id and a group.
 */
package galravio.calendar.model.querydsl;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QDefaultCalendar extends EnhancedRelationalPathBase<QDefaultCalendar> {

    public final NumberPath<Integer> ID = this.createIntegerCol("ID").asPrimaryKey().build();
    public final NumberPath<Integer> CALENDAR_ID = this.createIntegerCol("CALENDAR_ID").notNull().build();
    public final StringPath GROUP_NAME = this.createStringCol("GROUP_NAME").notNull().build();
    /**
     * Because ALWAYS_ADD is non-null, each row is either true or false here and never unset.
     */
    public final BooleanPath ALWAYS_ADD = this.createBooleanCol("ALWAYS_ADD").notNull().build();

    public QDefaultCalendar() {
        super(QDefaultCalendar.class, "AO_CD67B0_DEFAULT_CALENDAR");
    }
}
