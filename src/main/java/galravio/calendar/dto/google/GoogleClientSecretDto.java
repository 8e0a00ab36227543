/*
 * Maps Google OAuth client secret JSON keys to properties by their snake_case names, ignoring
 * unknown keys when reading. masked() rewrites the client id and secret in place. Only their first
 * eight characters stay visible, and the rest is replaced with asterisks.
 */
package galravio.calendar.dto.google;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GoogleClientSecretDto {
    @JsonProperty("client_id")
    private String clientId;
    @JsonProperty("project_id")
    private String projectId;
    @JsonProperty("auth_uri")
    private String authUri;
    /**
     * The JSON key token_uri fills the field named tokenUrl.
     */
    @JsonProperty("token_uri")
    private String tokenUrl;
    @JsonProperty("auth_provider_x509_cert_url")
    private String certUrl;
    @JsonProperty("client_secret")
    private String clientSecret;

    /**
     * Mutates this object and returns it, so the unmasked values are gone afterwards. For a
     * 20-character id, the result is its first 8 characters followed by 12 asterisks. A value of 8
     * characters or fewer comes back unchanged, because substring returns it whole and leftPad
     * with a size at or below zero returns the empty string.
     */
    public GoogleClientSecretDto masked() {
        if (clientId != null) {
            clientId = StringUtils.substring(clientId, 0, 8)
                    + StringUtils.leftPad("", clientId.length() - 8, "*");
        }
        if (clientSecret != null) {
            clientSecret = StringUtils.substring(clientSecret, 0, 8)
                    + StringUtils.leftPad("", clientSecret.length() - 8, "*");
        }
        return this;
    }

    public String getClientId() {
        return clientId;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getAuthUri() {
        return authUri;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public String getCertUrl() {
        return certUrl;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setAuthUri(String authUri) {
        this.authUri = authUri;
    }

    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    public void setCertUrl(String certUrl) {
        this.certUrl = certUrl;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
