/*
 * Maps rows that pair an integer CALENDAR_ID with three non-null strings: PERMISSION_TYPE,
 * ENTITY_KEY and ROLE. Every column is either the primary key or built with notNull(), so no value
 * should read back as null.
 */
package galravio.calendar.model.querydsl;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QCalendarPermission extends EnhancedRelationalPathBase<QCalendarPermission> {

    public final NumberPath<Integer> ID = this.createIntegerCol("ID").asPrimaryKey().build();
    public final NumberPath<Integer> CALENDAR_ID = this.createIntegerCol("CALENDAR_ID").notNull().build();
    public final StringPath PERMISSION_TYPE = this.createStringCol("PERMISSION_TYPE").notNull().build();
    public final StringPath ENTITY_KEY = this.createStringCol("ENTITY_KEY").notNull().build();
    public final StringPath ROLE = this.createStringCol("ROLE").notNull().build();

    public QCalendarPermission() {
        // The table name here differs from the class name, so a search by table name must use this
        // string.
        super(QCalendarPermission.class, "AO_CD67B0_SHARE");
    }
}
