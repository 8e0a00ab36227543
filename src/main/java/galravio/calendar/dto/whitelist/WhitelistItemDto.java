/*
 * Holds one whitelist entry as a mutable JAXB bean: an Integer id, an expression string and a
 * WhitelistItem.Type. Any field can be null, and the expression is stored as given with no parsing
 * or checks.
 */
package galravio.calendar.dto.whitelist;

import galravio.calendar.model.WhitelistItem;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class WhitelistItemDto {

    @XmlElement
    private Integer id;
    @XmlElement
    private String expression;
    @XmlElement
    private WhitelistItem.Type type;

    public Integer getId() {
        return id;
    }

    public String getExpression() {
        return expression;
    }

    public WhitelistItem.Type getType() {
        return type;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public void setType(WhitelistItem.Type type) {
        this.type = type;
    }
}
