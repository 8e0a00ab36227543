/*
 * Maps a table of two integer columns, a primary key and a non-null CALENDAR_ID, so QueryDSL
 * queries can select these rows or join them by calendar id.
 */
package galravio.calendar.model.querydsl;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.NumberPath;

public class QCalendarColorCondition extends EnhancedRelationalPathBase<QCalendarColorCondition> {

    public final NumberPath<Integer> ID = this.createIntegerCol("ID").asPrimaryKey().build();
    public final NumberPath<Integer> CALENDAR_ID = this.createIntegerCol("CALENDAR_ID").notNull().build();

    public QCalendarColorCondition() {
        super(QCalendarColorCondition.class, "AO_CD67B0_CAL_COL_CON");
    }
}
