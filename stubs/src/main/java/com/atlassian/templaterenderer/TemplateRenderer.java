// Stand-in for atlassian-template-renderer's TemplateRenderer API: only the members the plug-in calls.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {
    /** Renders the template (a class-path resource name) with the context into the writer. */
    void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;
}
