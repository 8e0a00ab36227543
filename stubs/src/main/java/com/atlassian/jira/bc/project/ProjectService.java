// Stand-in for Jira's ProjectService API: only the members the plug-in calls.
package com.atlassian.jira.bc.project;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

public interface ProjectService {

    /** The project as the user may see it; an invalid result when it is missing or hidden. */
    GetProjectResult getProjectById(ApplicationUser user, Long id);

    /** A project, or the errors that kept the call from getting one. */
    class GetProjectResult {

        private final Project project;
        private final ErrorCollection errorCollection;

        /** errorCollection may be null when there are no errors. */
        public GetProjectResult(Project project, ErrorCollection errorCollection) {
            this.project = project;
            this.errorCollection = errorCollection;
        }

        public Project get() {
            return project;
        }

        public Project getProject() {
            return project;
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }

        public boolean isValid() {
            return project != null && (errorCollection == null || !errorCollection.hasAnyErrors());
        }
    }
}
