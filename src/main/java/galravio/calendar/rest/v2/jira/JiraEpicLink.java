package galravio.calendar.rest.v2.jira;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The epic an issue belongs to: the epic issue's id, key and summary, plus the epic name and
 * color from the Jira Software epic fields. Name and color are null when the epic has none.
 */
@XmlRootElement
public class JiraEpicLink {
    @XmlElement
    private Long id;
    @XmlElement
    private String key;
    @XmlElement
    private String summary;
    @XmlElement
    private String name;
    @XmlElement
    private Color color;

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getSummary() {
        return summary;
    }

    public String getName() {
        return name;
    }

    public Color getColor() {
        return color;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * Epic color as a palette key such as color_4, sent as an object so clients read color.key.
     */
    @XmlRootElement
    public static class Color {
        @XmlElement
        private String key;

        /**
         * No-arg constructor for JSON and JAXB binding, which then fill the key through the
         * setter.
         */
        public Color() {
        }

        public Color(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }
    }
}
