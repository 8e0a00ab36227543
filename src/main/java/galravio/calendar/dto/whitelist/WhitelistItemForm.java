/*
 * Carries the expression and WhitelistItem.Type for a whitelist entry, without an id, as a mutable
 * JAXB bean; both fields stay null until set and are stored unchecked.
 */
package galravio.calendar.dto.whitelist;

import galravio.calendar.model.WhitelistItem;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class WhitelistItemForm {
    @XmlElement
    private String expression;
    @XmlElement
    private WhitelistItem.Type type;

    public String getExpression() {
        return expression;
    }

    public WhitelistItem.Type getType() {
        return type;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public void setType(WhitelistItem.Type type) {
        this.type = type;
    }
}
