// Stand-in for Jira's I18nHelper API: only the members the plug-in calls.
package com.atlassian.jira.util;

public interface I18nHelper {
    /** The translated text for the key (the key itself when it has none). */
    String getText(String key);
}
