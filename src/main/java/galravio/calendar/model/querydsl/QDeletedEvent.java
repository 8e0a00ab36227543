/*
 * Maps rows that reference an integer EVENT_ID and may carry a long OCCURRENCE value.
 */
package galravio.calendar.model.querydsl;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.NumberPath;

public class QDeletedEvent extends EnhancedRelationalPathBase<QDeletedEvent> {

    public final NumberPath<Integer> ID = this.createIntegerCol("ID").asPrimaryKey().build();
    public final NumberPath<Integer> EVENT_ID = this.createIntegerCol("EVENT_ID").notNull().build();
    /**
     * OCCURRENCE is built without notNull(), so a row may hold null here; its Long type matches
     * QEvent's long columns such as PARENT_OCCURRENCE.
     */
    public final NumberPath<Long> OCCURRENCE = this.createLongCol("OCCURRENCE").build();

    public QDeletedEvent() {
        super(QDeletedEvent.class, "AO_CD67B0_DELETED_EVENT");
    }
}
