/*
 * Maps rows, keyed by an integer ID, that pair a non-null CALENDAR_ID with a non-null USER_KEY
 * string.
 */
package galravio.calendar.model.querydsl;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QExportSecret extends EnhancedRelationalPathBase<QExportSecret> {

    public final NumberPath<Integer> ID = this.createIntegerCol("ID").asPrimaryKey().build();
    public final NumberPath<Integer> CALENDAR_ID = this.createIntegerCol("CALENDAR_ID").notNull().build();
    public final StringPath USER_KEY = this.createStringCol("USER_KEY").notNull().build();

    public QExportSecret() {
        // Java runs the column initializers above only after this super call has set the table
        // name.
        super(QExportSecret.class, "AO_CD67B0_EXPORT_SECRET");
    }
}
