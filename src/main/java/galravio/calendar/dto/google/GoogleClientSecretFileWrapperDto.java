/*
 * Wraps the client secret file content as a single string element for XML binding, so the whole
 * file travels as one value.
 */
package galravio.calendar.dto.google;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class GoogleClientSecretFileWrapperDto {
    @XmlElement
    private String clientSecrets;

    public String getClientSecrets() {
        return clientSecrets;
    }

    public void setClientSecrets(String clientSecrets) {
        this.clientSecrets = clientSecrets;
    }
}
