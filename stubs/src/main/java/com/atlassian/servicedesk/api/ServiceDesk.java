// Stand-in for Jira Service Management's ServiceDesk: a service desk (the plug-in only counts them).
package com.atlassian.servicedesk.api;

public interface ServiceDesk {
}
