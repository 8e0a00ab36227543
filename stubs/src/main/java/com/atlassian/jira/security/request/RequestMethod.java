// Stand-in for Jira's RequestMethod: the HTTP methods a web action names in @SupportedMethods.
package com.atlassian.jira.security.request;

public enum RequestMethod {
    GET
}
