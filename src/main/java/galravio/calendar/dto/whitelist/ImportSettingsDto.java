/*
 * Bundles an import switch, a whitelist switch and the list of whitelist items as a mutable JAXB
 * bean.
 */
package galravio.calendar.dto.whitelist;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ImportSettingsDto {
    /**
     * These are primitive booleans, so an unset flag reads as false rather than null; items, by
     * contrast, stays null until it is set, and the list is stored by reference.
     */
    @XmlElement
    private boolean enabled;
    @XmlElement
    private boolean whitelistEnabled;
    @XmlElement
    private List<WhitelistItemDto> items;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isWhitelistEnabled() {
        return whitelistEnabled;
    }

    public List<WhitelistItemDto> getItems() {
        return items;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setWhitelistEnabled(boolean whitelistEnabled) {
        this.whitelistEnabled = whitelistEnabled;
    }

    public void setItems(List<WhitelistItemDto> items) {
        this.items = items;
    }
}
