/*
 * Maps rows that hold a USER_KEY string and two non-null long values, exposed under Java names
 * that differ from their column names.
 */
package galravio.calendar.model.querydsl;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QReminderConfiguration extends EnhancedRelationalPathBase<QReminderConfiguration> {

    public final NumberPath<Integer> ID = this.createIntegerCol("ID").asPrimaryKey().build();
    public final StringPath USER_KEY = this.createStringCol("USER_KEY").notNull().build();
    /**
     * The Java field names TIMED_OFFSET and ALL_DAY_OFFSET map to the columns T_NOT_O and A_NOT_O,
     * so QueryDSL code uses these fields, while raw SQL must use the column names.
     */
    public final NumberPath<Long> TIMED_OFFSET = this.createLongCol("T_NOT_O").notNull().build();
    public final NumberPath<Long> ALL_DAY_OFFSET = this.createLongCol("A_NOT_O").notNull().build();

    public QReminderConfiguration() {
        super(QReminderConfiguration.class, "AO_CD67B0_REM_CONF");
    }
}
