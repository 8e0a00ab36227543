// Stand-in for Crowd's Group API: only the members the plug-in calls.
package com.atlassian.crowd.embedded.api;

public interface Group {
    String getName();
}
