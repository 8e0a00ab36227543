package galravio.calendar.dto.conditions;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Short form of a calendar color condition sent with a user's calendar: only its id, name and
 * color, without the rule itself.
 */
@XmlRootElement
public class CustomColorDto {
    @XmlElement
    private Integer id;
    @XmlElement
    private String name;
    @XmlElement
    private String color;

    /**
     * No-arg constructor for JSON and JAXB binding, which then fill the fields through the
     * setters.
     */
    public CustomColorDto() {
    }

    public CustomColorDto(Integer id, String name, String color) {
        this.id = id;
        this.name = name;
        this.color = color;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
