package galravio.calendar.dto.migration.calendar;

import galravio.calendar.model.ColorCondition;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Migration snapshot of a color condition. Standalone user conditions carry the owner's key in
 * userId and their active flag; conditions nested in a calendar leave both null.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class MigrationColorCondition {
    private long serverId;
    private String userId;
    private String name;
    private String field;
    private String operator;
    private String value;
    private String color;
    private Boolean active;

    /**
     * Copies a user's condition field for field, keeping its source ID. userId holds the user key
     * until the migration maps it to the destination account.
     */
    public static MigrationColorCondition create(ColorCondition colorCondition) {
        return new MigrationColorCondition(
                colorCondition.getID(),
                colorCondition.getUserKey(),
                colorCondition.getName(),
                colorCondition.getField(),
                colorCondition.getOperator(),
                colorCondition.getValue(),
                colorCondition.getColor(),
                colorCondition.getActive()
        );
    }
}
