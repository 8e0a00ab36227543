/*
 * Maps rows that hold a NAME, a QUERY and a USER_KEY string plus a boolean ACTIVE flag, all
 * non-null. QQuickFilterFavorite and QQuickFilterShare carry integer FILTER_ID columns of the same
 * type as this ID.
 */
package galravio.calendar.model.querydsl;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QQuickFilter extends EnhancedRelationalPathBase<QQuickFilter> {

    public final NumberPath<Integer> ID = this.createIntegerCol("ID").asPrimaryKey().build();
    public final StringPath NAME = this.createStringCol("NAME").notNull().build();
    /**
     * QUERY is stored as a plain non-null string, so whatever text is written here is read back
     * unchanged and is never parsed by this mapping.
     */
    public final StringPath QUERY = this.createStringCol("QUERY").notNull().build();
    public final StringPath USER_KEY = this.createStringCol("USER_KEY").notNull().build();
    public final BooleanPath ACTIVE = this.createBooleanCol("ACTIVE").notNull().build();

    public QQuickFilter() {
        super(QQuickFilter.class, "AO_CD67B0_QUICK_FILTER");
    }
}
