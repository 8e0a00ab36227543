// Part of the stand-in host: SAL's I18nResolver and Jira's I18nHelper over the plug-in's i18n
// bundle (the <resource type="i18n"> of its descriptor). A key the bundle lacks is returned as is.
package host;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class HostI18n implements I18nResolver, I18nHelper {
    private final ResourceBundle bundle;

    public HostI18n(String bundleName) {
        this.bundle = ResourceBundle.getBundle(bundleName);
    }

    @Override
    public String getText(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    @Override
    public String getText(String key, Serializable... arguments) {
        return MessageFormat.format(getText(key), (Object[]) arguments);
    }
}
