/*
 * Maps rows that reference an integer CALENDAR_ID and carry a non-null boolean DELETED flag.
 */
package galravio.calendar.model.querydsl;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.NumberPath;

public class QEventType extends EnhancedRelationalPathBase<QEventType> {

    public final NumberPath<Integer> ID = this.createIntegerCol("ID").asPrimaryKey().build();
    public final NumberPath<Integer> CALENDAR_ID = this.createIntegerCol("CALENDAR_ID").notNull().build();
    /**
     * DELETED is non-null, so a query that leaves out deleted rows can test DELETED.isFalse() with
     * no null case.
     */
    public final BooleanPath DELETED = this.createBooleanCol("DELETED").notNull().build();

    public QEventType() {
        super(QEventType.class, "AO_CD67B0_EVENT_TYPE");
    }
}
