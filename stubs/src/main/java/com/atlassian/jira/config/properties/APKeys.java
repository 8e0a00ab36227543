// Stand-in for Jira's APKeys (application property keys): only the members the plug-in reads.
package com.atlassian.jira.config.properties;

public interface APKeys {

    String JIRA_BASEURL = "jira.baseurl";
}
