package galravio.calendar.model.querydsl;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * Maps rows that pair an integer CALENDAR_ID with a USER_KEY string, both non-null, so queries can
 * select rows by either value.
 */
public class QReminderSubscription extends EnhancedRelationalPathBase<QReminderSubscription> {

    public final NumberPath<Integer> ID = this.createIntegerCol("ID").asPrimaryKey().build();
    public final NumberPath<Integer> CALENDAR_ID = this.createIntegerCol("CALENDAR_ID").notNull().build();
    public final StringPath USER_KEY = this.createStringCol("USER_KEY").notNull().build();

    public QReminderSubscription() {
        // The table name passed here differs from the class name, so a search by table name must
        // use this string.
        super(QReminderSubscription.class, "AO_CD67B0_REM_SUB");
    }
}
