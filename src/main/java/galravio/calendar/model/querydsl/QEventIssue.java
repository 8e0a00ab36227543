/*
 * Maps rows that pair an integer EVENT_ID with an ISSUE_ID, both non-null, for QueryDSL lookups in
 * either direction.
 */
package galravio.calendar.model.querydsl;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QEventIssue extends EnhancedRelationalPathBase<QEventIssue> {

    public final NumberPath<Integer> ID = this.createIntegerCol("ID").asPrimaryKey().build();
    public final NumberPath<Integer> EVENT_ID = this.createIntegerCol("EVENT_ID").notNull().build();
    /**
     * ISSUE_ID is a StringPath rather than a NumberPath, so comparisons against it take string
     * values and a numeric id must be converted first.
     */
    public final StringPath ISSUE_ID = this.createStringCol("ISSUE_ID").notNull().build();

    public QEventIssue() {
        super(QEventIssue.class, "AO_CD67B0_EVENT_ISSUE");
    }
}
