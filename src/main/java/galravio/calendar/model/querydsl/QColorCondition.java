/*
 * Maps rows that hold a NAME and a USER_KEY string together with a boolean ACTIVE flag, all
 * non-null, and exposes each column as a typed QueryDSL path.
 */
package galravio.calendar.model.querydsl;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QColorCondition extends EnhancedRelationalPathBase<QColorCondition> {

    public final NumberPath<Integer> ID = this.createIntegerCol("ID").asPrimaryKey().build();
    public final StringPath NAME = this.createStringCol("NAME").notNull().build();
    public final StringPath USER_KEY = this.createStringCol("USER_KEY").notNull().build();
    /**
     * ACTIVE is built with notNull(), so a filter such as ACTIVE.isTrue() needs no separate null
     * case.
     */
    public final BooleanPath ACTIVE = this.createBooleanCol("ACTIVE").notNull().build();

    public QColorCondition() {
        super(QColorCondition.class, "AO_CD67B0_COLOR_CONDITION");
    }
}
