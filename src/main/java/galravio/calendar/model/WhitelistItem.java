/*
 * Stores a required expression tagged with one of four Type kinds.
 */
package galravio.calendar.model;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;

public interface WhitelistItem extends Entity {
    @NotNull
    String getExpression();

    void setExpression(String value);

    @NotNull
    Type getType();

    void setType(Type value);

    /**
     * Nested, so the kind is referenced as WhitelistItem.Type.
     */
    enum Type {
        DOMAIN_NAME, EXACT_URL, REGEXP, WILDCARD
    }
}
