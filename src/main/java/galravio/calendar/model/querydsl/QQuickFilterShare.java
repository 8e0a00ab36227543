/*
 * Maps rows that pair an integer FILTER_ID with a non-null string held in the column named GROUP.
 */
package galravio.calendar.model.querydsl;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QQuickFilterShare extends EnhancedRelationalPathBase<QQuickFilterShare> {

    public final NumberPath<Integer> ID = this.createIntegerCol("ID").asPrimaryKey().build();
    public final NumberPath<Integer> FILTER_ID = this.createIntegerCol("FILTER_ID").notNull().build();
    /**
     * GROUP is an SQL keyword, so any hand-written SQL against this table must quote this column
     * name.
     */
    public final StringPath GROUP = this.createStringCol("GROUP").notNull().build();

    public QQuickFilterShare() {
        super(QQuickFilterShare.class, "AO_CD67B0_QFS");
    }
}
