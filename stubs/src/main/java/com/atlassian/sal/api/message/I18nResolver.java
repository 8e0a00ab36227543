// Stand-in for SAL's I18nResolver API: only the members the plug-in calls.
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface I18nResolver {
    /** The translated text for the key (the key itself when it has none). */
    String getText(String key);

    /** The translated text with {0}, {1}... replaced by the arguments. */
    String getText(String key, Serializable... arguments);
}
