package galravio.calendar.dto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Wraps one value as a JSON object with a single "value" property, for request bodies and
 * responses that carry a lone flag, number or set. The value is null when the client sends none.
 */
@XmlRootElement
public class SingleValueDto<T> {
    @XmlElement
    private T value;

    /**
     * No-arg constructor for JSON and JAXB binding, which then fill the value through the setter.
     */
    public SingleValueDto() {
    }

    public SingleValueDto(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
