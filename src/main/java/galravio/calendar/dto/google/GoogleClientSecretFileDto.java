/*
 * Matches the outer client secret JSON, whose web object holds the credential fields. Other
 * top-level keys are ignored when reading.
 */
package galravio.calendar.dto.google;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GoogleClientSecretFileDto {
    private GoogleClientSecretDto web;

    public GoogleClientSecretDto getWeb() {
        return web;
    }

    public void setWeb(GoogleClientSecretDto web) {
        this.web = web;
    }
}
