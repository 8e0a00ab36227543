// Stand-in for Jira's VersionService API: only the members the plug-in calls.
package com.atlassian.jira.bc.project.version;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Collection;

public interface VersionService {

    VersionsResult getVersionsByProject(ApplicationUser user, Project project);

    /** A project's versions, or the errors that kept the call from getting them. */
    class VersionsResult {

        private final Collection<Version> versions;
        private final ErrorCollection errorCollection;

        /** errorCollection may be null when there are no errors. */
        public VersionsResult(Collection<Version> versions, ErrorCollection errorCollection) {
            this.versions = versions;
            this.errorCollection = errorCollection;
        }

        public Collection<Version> getVersions() {
            return versions;
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }

        public boolean isValid() {
            return errorCollection == null || !errorCollection.hasAnyErrors();
        }
    }
}
