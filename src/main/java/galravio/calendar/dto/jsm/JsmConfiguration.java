/*
 * Holds two flags, menu and panel, set once in the constructor and exposed as XML elements. It has
 * no no-argument constructor, which JAXB needs to unmarshal, so it can only be written out.
 */
package galravio.calendar.dto.jsm;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class JsmConfiguration {
    @XmlElement
    private final boolean menu;
    @XmlElement
    private final boolean panel;

    public JsmConfiguration(boolean menu, boolean panel) {
        this.menu = menu;
        this.panel = panel;
    }

    public boolean isMenu() {
        return menu;
    }

    public boolean isPanel() {
        return panel;
    }
}
