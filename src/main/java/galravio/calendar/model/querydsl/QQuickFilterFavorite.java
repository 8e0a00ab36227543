/*
 * Maps rows that tie an integer FILTER_ID to a USER_KEY string and carry a boolean ACTIVE flag,
 * all three non-null.
 */
package galravio.calendar.model.querydsl;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QQuickFilterFavorite extends EnhancedRelationalPathBase<QQuickFilterFavorite> {

    public final NumberPath<Integer> ID = this.createIntegerCol("ID").asPrimaryKey().build();
    /**
     * FILTER_ID has the same Integer type as QQuickFilter.ID, so the two paths can be compared
     * directly in a join condition.
     */
    public final NumberPath<Integer> FILTER_ID = this.createIntegerCol("FILTER_ID").notNull().build();
    public final StringPath USER_KEY = this.createStringCol("USER_KEY").notNull().build();
    public final BooleanPath ACTIVE = this.createBooleanCol("ACTIVE").notNull().build();

    public QQuickFilterFavorite() {
        super(QQuickFilterFavorite.class, "AO_CD67B0_QFF");
    }
}
